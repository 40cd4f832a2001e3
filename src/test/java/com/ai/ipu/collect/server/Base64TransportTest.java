package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.example.CollectServerExample;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import static com.ai.ipu.collect.server.IntakeTestSupport.freePort;
import static com.ai.ipu.collect.server.IntakeTestSupport.message;
import static com.ai.ipu.collect.server.IntakeTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the example in a JVM of its own, whose common.properties is the shipped one with
 * base64.flag=true.
 */
public class Base64TransportTest {

    private static String output(File log) throws Exception {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test(timeout = 30000)
    public void dataIsDecodedBeforeDealingAndTheAckGoesOutEncoded() throws Exception {
        File settings = Files.createTempDirectory("base64").toFile();
        Properties properties = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/common.properties")) {
            properties.load(in);
        }
        properties.setProperty("base64.flag", "true");
        try (OutputStream out = new FileOutputStream(new File(settings, "common.properties"))) {
            properties.store(out, null);
        }
        File log = new File(settings, "out.log");
        int httpPort = freePort();
        Process example = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                settings + File.pathSeparator + System.getProperty("java.class.path"),
                CollectServerExample.class.getName(), String.valueOf(httpPort), String.valueOf(freePort()),
                String.valueOf(freePort()), String.valueOf(freePort()))
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            String message = message("base64-1");
            String data = Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8));
            URL url = new URL("http://127.0.0.1:" + httpPort + "/ipu/protocol?data=" + URLEncoder.encode(data, "UTF-8"));
            while (!output(log).contains("HTTP服务启动成功")) {
                assertTrue(output(log), example.isAlive());
                Thread.sleep(200);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("T0s=", read(connection.getInputStream(), Integer.MAX_VALUE));
            assertTrue(output(log), output(log).contains("key: base64-1, message: " + message));
        } finally {
            example.destroy();
            example.waitFor();
        }
    }
}
