/*
 * Starts the HTTP server in this JVM once for the class, on a free loopback port. It checks that
 * data given as a GET query parameter or as a POST JSON body reaches the routed handler and is
 * answered with the ack. Malformed or unsupported requests must get error statuses and reach no
 * handler. stop reaches the running server by calling getInstance again with the same port.
 */
package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.server.http.IpuHttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.ai.ipu.collect.server.IntakeTestSupport.LOOPBACK;
import static com.ai.ipu.collect.server.IntakeTestSupport.freePort;
import static com.ai.ipu.collect.server.IntakeTestSupport.message;
import static com.ai.ipu.collect.server.IntakeTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HttpIntakeTest {
    private static int port;
    private static String url;

    @BeforeClass
    public static void start() throws IOException {
        port = freePort();
        IpuHttpServer.getInstance(port).start();
        url = "http://127.0.0.1:" + port + "/ipu/protocol";
    }

    @AfterClass
    public static void stop() {
        IpuHttpServer.getInstance(port).shutdown();
    }

    /**
     * Gives "status body" for one request. Bodies of status 400 and up are read from the error
     * stream, since HttpURLConnection.getInputStream throws for them. With a null body no output
     * stream is opened, so a GET goes out without a body.
     */
    private static String request(String method, String target, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + read(in, Integer.MAX_VALUE);
        }
    }

    @Test
    public void getAndPostDealTheDataAndAnswerTheAck() throws Exception {
        RecordingMessageDeal.DEALT.clear();
        String message = message("order-1");
        // "200 OK" is status 200 with the ack OK as body. The handler key is the topic order-1.
        assertEquals("200 OK", request("GET", url + "?data=" + URLEncoder.encode(message, "UTF-8"), null));
        assertEquals("order-1 " + message, RecordingMessageDeal.next());
        // The message is itself JSON, so it is sent as a JSON string value with its quotes
        // escaped, as in {"data":"{\"topic\":...}"}.
        String body = "{\"data\":\"" + message.replace("\"", "\\\"") + "\"}";
        assertEquals("200 OK", request("POST", url, body));
        assertEquals("order-1 " + message, RecordingMessageDeal.next());
    }

    @Test
    public void missingDataBadJsonOtherPathMethodAndVersionAreRefused() throws Exception {
        RecordingMessageDeal.DEALT.clear();
        // Refusals still carry OK as body, so each expected string is the error status plus OK;
        // here the data parameter is missing altogether.
        assertEquals("400 OK", request("GET", url, null));
        // A truncated JSON body, then a data value that is not JSON, both give 400.
        assertEquals("400 OK", request("POST", url, "{\"data\":"));
        assertEquals("400 OK", request("GET", url + "?data=not-json", null));
        // A path below /ipu/protocol gives 404 even with valid data; a PUT gives 405.
        assertEquals("404 OK", request("GET", url + "/other?data=" + URLEncoder.encode(message("order-1"), "UTF-8"), null));
        assertEquals("405 OK", request("PUT", url, "{\"data\":\"{}\"}"));
        // HttpURLConnection sends HTTP/1.1, so a raw socket is needed to send an HTTP/1.0 request.
        // Only 12 bytes are read, the status line up to its code: "HTTP/1.1" is 8 bytes, plus a
        // space and 505.
        try (Socket socket = new Socket(LOOPBACK, port)) {
            socket.getOutputStream().write("GET /ipu/protocol?data=%7B%7D HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("HTTP/1.1 505", read(socket.getInputStream(), 12));
        }
        // None of the refused requests may reach the handler within half a second.
        assertNull(RecordingMessageDeal.nothingMore());
    }
}
