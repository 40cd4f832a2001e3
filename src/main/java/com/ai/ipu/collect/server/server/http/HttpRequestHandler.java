/*
 * Accepts aggregated HTTP requests and turns each one into a single message for
 * MessageDealManager. channelRead0 rejects requests that failed to decode and answers an Expect:
 * 100-continue. handleRequest then checks for HTTP/1.1, the /ipu/protocol path and a GET or POST
 * method, reads the "data" value and passes its decoded form on. Every outcome ends in
 * sendResponse, which sends the status with the configured ack text and closes the connection
 * unless the request is keep-alive. The request field is set before handleRequest and sendResponse
 * read it, so it must be assigned before any response is sent.
 */
package com.ai.ipu.collect.server.server.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.MessageDealManager;
import com.ai.ipu.collect.server.util.MessageUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;

import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN;
import static io.netty.handler.codec.http.HttpHeaderNames.CONNECTION;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderValues.KEEP_ALIVE;
import static io.netty.handler.codec.http.HttpMethod.GET;
import static io.netty.handler.codec.http.HttpMethod.POST;
import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.CONTINUE;
import static io.netty.handler.codec.http.HttpResponseStatus.HTTP_VERSION_NOT_SUPPORTED;
import static io.netty.handler.codec.http.HttpResponseStatus.METHOD_NOT_ALLOWED;
import static io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static io.netty.handler.codec.http.HttpUtil.is100ContinueExpected;
import static io.netty.handler.codec.http.HttpUtil.isKeepAlive;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

/**
 * Http Server处理handler
 **/
class HttpRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(HttpRequestHandler.class);

    /**
     * Read once when the class loads. An empty string means responses are sent with no body.
     */
    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();

    /**
     * Compared against QueryStringDecoder.path(), which drops the query part, so
     * "/ipu/protocol?data=x" matches while "/ipu/protocol/" does not.
     */
    private final static String URL = "/ipu/protocol";

    private final static String DATA_KEY = "data";

    /**
     * The request now being handled, shared by channelRead0, handleRequest and sendResponse.
     * sendResponse reads its keep-alive flag.
     */
    private FullHttpRequest request;

    /**
     * The interim 100 Continue is only written here. It goes out with the next flush in
     * channelReadComplete or sendResponse.
     */
    private static void sendContinue(ChannelHandlerContext ctx) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, CONTINUE);
        ctx.write(response);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Responses are written with write, not writeAndFlush, so this flush is what sends
        // keep-alive replies at the end of each read batch.
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The connection is closed after any pipeline exception, so the client gets no HTTP
        // response.
        LOGGER.error("netty http server error", cause);
        ctx.close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {

        // SimpleChannelInboundHandler releases msg when this method returns, so its content must
        // be fully read before then, as handleRequest does.
        request = msg;
        // A request the decoder could not parse gets 400 before the version, path or method is
        // checked.
        if (!request.decoderResult().isSuccess()) {
            sendResponse(ctx, BAD_REQUEST);
            return;
        }

        // Processing continues after the 100 Continue, so the same request still gets its final
        // status.
        if (is100ContinueExpected(request)) {
            sendContinue(ctx);
        }

        handleRequest(ctx);
    }

    private void handleRequest(ChannelHandlerContext ctx) {
        QueryStringDecoder queryString = new QueryStringDecoder(request.uri());

        // Only HTTP/1.1 is accepted. An HTTP/1.0 request gets 505 even if every other check would
        // pass.
        if (!HTTP_1_1.equals(request.protocolVersion())) {
            sendResponse(ctx, HTTP_VERSION_NOT_SUPPORTED);
            return;
        }

        if (!URL.equals(queryString.path())) {
            sendResponse(ctx, NOT_FOUND);
            return;
        }

        LOGGER.debug("Request Method: " + request.method().name());
        // Methods other than GET and POST, such as PUT or OPTIONS, get 405.
        if (!GET.equals(request.method()) && !POST.equals(request.method())) {
            sendResponse(ctx, METHOD_NOT_ALLOWED);
            return;
        }

        String strContentEncode = null;
        try {
            // A GET without a data parameter leaves the value null and gets 400. A repeated
            // parameter uses its first value: "?data=a&data=b" yields "a".
            if (GET.equals(request.method()) && queryString.parameters().containsKey(DATA_KEY)) {
                strContentEncode = queryString.parameters().get(DATA_KEY).get(0);
            } else if (POST.equals(request.method())) {
                ByteBuf content = request.content();

                // A POST with an empty body also leaves the value null. A body such as
                // {"data":"abc"} yields "abc", and a body without a "data" key yields null.
                if (content.isReadable()) {
                    byte[] byteContent = new byte[content.readableBytes()];
                    content.readBytes(byteContent);
                    JSONObject jsonObject = JSON.parseObject(new String(byteContent, StandardCharsets.UTF_8));
                    strContentEncode = jsonObject.getString(DATA_KEY);
                }
            }

            if (null == strContentEncode) {
                // 未取到data内容
                sendResponse(ctx, BAD_REQUEST);
                return;
            }

            // A failure from JSON parsing, MessageUtil decoding or dealMessage falls to the catch
            // and becomes 400. The request gets 200 only when dealMessage returns normally.
            String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
            MessageDealManager.dealMessage(strContentDecode);
            sendResponse(ctx, OK);
        } catch (Exception e) {
            // The logged content is null when the failure happened before the data value was
            // extracted.
            LOGGER.error("Invalid Message。" + strContentEncode, e);
            sendResponse(ctx, BAD_REQUEST);
        }
    }

    private void sendResponse(ChannelHandlerContext ctx, HttpResponseStatus status) {
        FullHttpResponse response;
        // The body does not depend on the status, so a 404 or 400 carries the same ack text as a
        // 200.
        if (!"".equals(ACK_MESSAGE)) {
            response = new DefaultFullHttpResponse(HTTP_1_1, status,
                    Unpooled.copiedBuffer(ACK_MESSAGE, StandardCharsets.UTF_8));
        } else {
            response = new DefaultFullHttpResponse(HTTP_1_1, status);
        }
        // Content-Length, Connection and the CORS header are set only for keep-alive requests.
        // Other responses mark their end by closing the connection.
        if (isKeepAlive(request)) {
            response.headers().setInt(CONTENT_LENGTH, response.content().readableBytes());
            response.headers().set(CONNECTION, KEEP_ALIVE);
            // 跨域
            response.headers().set(ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        }
        ctx.write(response);

        if (!isKeepAlive(request)) {
            // For non-keep-alive requests, an empty buffer is flushed and the channel is closed
            // once that write completes, which also sends the response written above.
            ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }

    }
}
