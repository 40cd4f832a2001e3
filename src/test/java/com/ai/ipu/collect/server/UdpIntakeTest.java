/*
 * Starts the UDP server in this JVM on a free loopback port. From one socket it sends a non-JSON
 * datagram and then a JSON message. Only the JSON one may be dealt and acked, with the ack going
 * back to the sending socket.
 */
package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.server.udp.IpuUdpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import static com.ai.ipu.collect.server.IntakeTestSupport.LOOPBACK;
import static com.ai.ipu.collect.server.IntakeTestSupport.freePort;
import static com.ai.ipu.collect.server.IntakeTestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class UdpIntakeTest {
    private static int port;

    @BeforeClass
    public static void start() throws IOException {
        port = freePort();
        IpuUdpServer.getInstance(port).start();
    }

    @AfterClass
    public static void stop() {
        IpuUdpServer.getInstance(port).shutdown();
    }

    @Test
    public void datagramIsDealtAndAckedToItsSenderAndNonJsonIsNot() throws Exception {
        RecordingMessageDeal.DEALT.clear();
        String message = message("order-6");
        // Port 0 binds an ephemeral port, which becomes the source address the server replies to.
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            socket.setSoTimeout(5000);
            for (String data : new String[]{"not json", message}) {
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, port));
            }
            // A 64-byte buffer is ample for the OK ack; a longer datagram would be cut to fit.
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            socket.receive(reply);
            // getLength, not the buffer size, bounds the text, since the rest of the 64 bytes
            // stays zero.
            assertEquals("OK", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
            assertEquals("order-6 " + message, RecordingMessageDeal.next());
            assertNull(RecordingMessageDeal.nothingMore());
            // The shorter timeout ends the wait for a second ack, which must not come, after half
            // a second.
            socket.setSoTimeout(500);
            try {
                socket.receive(reply);
                fail("only the JSON datagram is acked");
            } catch (SocketTimeoutException expected) {
                // no second ack
            }
        }
    }
}
