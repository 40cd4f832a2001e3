/*
 * Checks the short-connection TCP server. One message per connection is dealt and answered with
 * the ack, and then the server closes. Input over the frame limit is closed with nothing dealt.
 * The first two tests share a server started in this JVM for the class. The third runs an example
 * JVM without ack.message, where a message split over two writes is dealt once and the connection
 * still takes a next message.
 */
package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.server.tcp.IpuTcpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.ai.ipu.collect.server.IntakeTestSupport.LOOPBACK;
import static com.ai.ipu.collect.server.IntakeTestSupport.awaitOutput;
import static com.ai.ipu.collect.server.IntakeTestSupport.freePort;
import static com.ai.ipu.collect.server.IntakeTestSupport.message;
import static com.ai.ipu.collect.server.IntakeTestSupport.output;
import static com.ai.ipu.collect.server.IntakeTestSupport.read;
import static com.ai.ipu.collect.server.IntakeTestSupport.startExample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TcpIntakeTest {
    private static int port;

    @BeforeClass
    public static void start() throws IOException {
        port = freePort();
        IpuTcpServer.getInstance(port).start();
    }

    @AfterClass
    public static void stop() {
        IpuTcpServer.getInstance(port).shutdown();
    }

    @Test
    public void messageIsDealtAckedAndTheConnectionClosed() throws Exception {
        RecordingMessageDeal.DEALT.clear();
        String message = message("order-2");
        try (Socket socket = new Socket(LOOPBACK, port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
            // Reading to end of stream returns only because the server closes the connection after
            // writing the ack.
            assertEquals("OK", read(socket.getInputStream(), Integer.MAX_VALUE));
        }
        assertEquals("order-2 " + message, RecordingMessageDeal.next());
    }

    @Test
    public void inputOverMaxFrameLengthIsClosedWithNothingDealt() throws Exception {
        RecordingMessageDeal.DEALT.clear();
        // Valid JSON over the shipped limit of 1 MB.
        char[] pad = new char[1024 * 1024];
        Arrays.fill(pad, 'x');
        // 1,048,576 'x' characters, one byte each in UTF-8, plus the JSON around them put the
        // message just over 1024 * 1024 bytes.
        byte[] message = ("{\"topic\":\"order-3\",\"p\":\"" + new String(pad) + "\"}").getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket(LOOPBACK, port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(message);
            // An empty result means the server closed without writing any reply.
            assertEquals("", read(socket.getInputStream(), Integer.MAX_VALUE));
        } catch (SocketException closedWhileWriting) {
            // the server closed the connection while the input was still arriving
        }
        assertNull(RecordingMessageDeal.nothingMore());
    }

    @Test(timeout = 30000)
    public void withNoAckTheOpenConnectionDealsAMessageInTwoPartsOnceAndThenTheNext() throws Exception {
        File log = File.createTempFile("noack", ".log");
        int tcpPort = freePort();
        // ack.message is removed from the settings, so no ack is expected. The test instead
        // watches the log for each dealt message.
        Process example = startExample(properties -> properties.remove("ack.message"), log,
                freePort(), tcpPort, freePort(), freePort());
        try (Socket socket = new Socket(LOOPBACK, tcpPort)) {
            OutputStream out = socket.getOutputStream();
            byte[] first = message("first").getBytes(StandardCharsets.UTF_8);
            // Only the first 10 bytes of the JSON go out first, and the 300 ms pause lets them
            // arrive on their own. The server therefore sees an incomplete message before the
            // rest.
            out.write(first, 0, 10);
            Thread.sleep(300);
            out.write(first, 10, first.length - 10);
            // The log line "key: first," marks that the joined message was dealt.
            awaitOutput(example, log, "key: first,");
            out.write(message("second").getBytes(StandardCharsets.UTF_8));
            awaitOutput(example, log, "key: second,");
            String output = output(log);
            // indexOf equal to lastIndexOf means "key: first," occurs once, so the two halves were
            // not dealt twice. A missing text would also give -1 for both, but awaitOutput has
            // already seen it.
            assertEquals(output, output.indexOf("key: first,"), output.lastIndexOf("key: first,"));
        } finally {
            example.destroy();
            example.waitFor();
        }
    }
}
