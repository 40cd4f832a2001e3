/*
 * Runs the long-connection TCP server in this JVM and sends two messages with a heartbeat between
 * them on one connection, each ended by the newline delimiter. Each message must be acked with OK
 * and a delimiter, and the heartbeat echoed back. Only the two messages may reach the handler, in
 * the order sent.
 */
package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.server.tcp.IpuTcpLongConnectServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static com.ai.ipu.collect.server.IntakeTestSupport.LOOPBACK;
import static com.ai.ipu.collect.server.IntakeTestSupport.freePort;
import static com.ai.ipu.collect.server.IntakeTestSupport.message;
import static com.ai.ipu.collect.server.IntakeTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LongTcpIntakeTest {
    private static int port;

    @BeforeClass
    public static void start() throws IOException {
        port = freePort();
        IpuTcpLongConnectServer.getInstance(port).start();
    }

    @AfterClass
    public static void stop() {
        IpuTcpLongConnectServer.getInstance(port).shutdown();
    }

    @Test
    public void framesAreDealtAndAckedAndTheHeartbeatIsEchoedNotDealt() throws Exception {
        RecordingMessageDeal.DEALT.clear();
        String first = message("order-4");
        String second = message("order-5");
        try (Socket socket = new Socket(LOOPBACK, port)) {
            socket.setSoTimeout(5000);
            // All three frames go out in one write, so the server has to split them on the
            // delimiter rather than take one frame per read.
            socket.getOutputStream().write((first + "\nheartbeat\n" + second + "\n").getBytes(StandardCharsets.UTF_8));
            String replies = "OK\nheartbeat\nOK\n";
            // Exactly the length of the three replies is read, because the connection stays open
            // and reading to end of stream would block until the 5 s timeout.
            assertEquals(replies, read(socket.getInputStream(), replies.length()));
        }
        assertEquals("order-4 " + first, RecordingMessageDeal.next());
        assertEquals("order-5 " + second, RecordingMessageDeal.next());
        assertNull(RecordingMessageDeal.nothingMore());
    }
}
