package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.example.CollectServerExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;

/**
 * Helpers of the intake tests, which run against the shipped common.properties: ack "OK",
 * heartbeat "heartbeat", delimiter "\n"; startExample runs the example with other settings.
 */
final class IntakeTestSupport {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private IntakeTestSupport() {
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }

    static String message(String topic) {
        return "{\"topic\":\"" + topic + "\",\"value\":1}";
    }

    /** Reads until the peer closes, or only up to limit bytes. */
    static String read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while (out.size() < limit && (b = in.read()) != -1) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static String output(File log) throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Starts the example in a JVM of its own, whose common.properties is the shipped one as change
     * leaves it, and returns once its four servers are up. The JVM's output goes to log.
     */
    static Process startExample(Consumer<Properties> change, File log, int... ports) throws Exception {
        File settings = Files.createTempDirectory("settings").toFile();
        Properties properties = new Properties();
        try (InputStream in = IntakeTestSupport.class.getResourceAsStream("/common.properties")) {
            properties.load(in);
        }
        change.accept(properties);
        try (OutputStream out = new FileOutputStream(new File(settings, "common.properties"))) {
            properties.store(out, null);
        }
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", settings + File.pathSeparator + System.getProperty("java.class.path"), CollectServerExample.class.getName()));
        for (int port : ports) {
            command.add(String.valueOf(port));
        }
        Process example = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        awaitOutput(example, log, "UDP服务启动成功");
        return example;
    }

    /**
     * Waits until the example's log holds text, and fails at once should the example end first.
     */
    static void awaitOutput(Process example, File log, String text) throws Exception {
        while (!output(log).contains(text)) {
            assertTrue(output(log), example.isAlive());
            Thread.sleep(100);
        }
    }
}
