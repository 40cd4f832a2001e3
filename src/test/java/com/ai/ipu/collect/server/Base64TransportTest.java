/*
 * Checks the base64 transport end to end against an example JVM run with base64.flag=true. A
 * message is Base64-encoded and sent as the data parameter of a GET to the HTTP port. The reply
 * must be status 200 with the ack encoded, and the log must show the decoded message under its
 * topic.
 */
package com.ai.ipu.collect.server;

import org.junit.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static com.ai.ipu.collect.server.IntakeTestSupport.freePort;
import static com.ai.ipu.collect.server.IntakeTestSupport.message;
import static com.ai.ipu.collect.server.IntakeTestSupport.output;
import static com.ai.ipu.collect.server.IntakeTestSupport.read;
import static com.ai.ipu.collect.server.IntakeTestSupport.startExample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the example in a JVM of its own, whose common.properties is the shipped one with
 * base64.flag=true.
 */
public class Base64TransportTest {

    @Test(timeout = 30000)
    public void dataIsDecodedBeforeDealingAndTheAckGoesOutEncoded() throws Exception {
        File log = File.createTempFile("base64", ".log");
        int httpPort = freePort();
        // Only the HTTP port is used, but all four get free ports because the example starts every
        // server and startExample waits for the UDP one.
        Process example = startExample(properties -> properties.setProperty("base64.flag", "true"), log,
                httpPort, freePort(), freePort(), freePort());
        try {
            String message = message("base64-1");
            String data = Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8));
            // URLEncoder is needed because Base64 output may hold '+', '/' and '='; a bare '+' in
            // a query string would be read as a space.
            URL url = new URL("http://127.0.0.1:" + httpPort + "/ipu/protocol?data=" + URLEncoder.encode(data, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            assertEquals(200, connection.getResponseCode());
            // T0s= is the ack OK encoded: 'O' 0x4F and 'K' 0x4B give the 6-bit groups 010011,
            // 110100 and 1011 padded to 101100, that is T, 0 and s, plus one '=' of padding.
            assertEquals("T0s=", read(connection.getInputStream(), Integer.MAX_VALUE));
            // The log line "key: base64-1, message: <plain JSON>" shows the handler got the
            // decoded text, not the Base64.
            assertTrue(output(log), output(log).contains("key: base64-1, message: " + message));
        } finally {
            // Destroying and then waiting ends the example JVM even when an assertion failed, so
            // its ports and log are released before the next test.
            example.destroy();
            example.waitFor();
        }
    }
}
