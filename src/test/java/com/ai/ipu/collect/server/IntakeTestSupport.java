package com.ai.ipu.collect.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Client-side helpers of the intake tests, which run against the shipped common.properties: ack
 * "OK", heartbeat "heartbeat", delimiter "\n".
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
}
