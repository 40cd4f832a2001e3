/*
 * Handles frames on long-lived TCP connections, with the delimiter already removed. A frame equal
 * to the heartbeat text resets the missed-heartbeat counter and is echoed back. Any other frame is
 * decoded, passed to MessageDealManager and answered with the ack text. Reader-idle events raise
 * the counter, and the idle event after MAX_LOSS_COUNT misses closes the channel.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.MessageDealManager;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;

/**
 * 解析Netty传过来的数据
 **/
class LongConnectHandler extends ChannelInboundHandlerAdapter {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(LongConnectHandler.class);

    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();

    /**
     * With the 30-second reader idle time, silent periods at 30, 60 and 90 seconds raise the
     * counter to 3, and the next idle event, at about 120 seconds, closes the channel.
     */
    private static final int MAX_LOSS_COUNT = 3;

    /**
     * One handler instance exists per connection, so the count is per client. Only heartbeat
     * frames reset it, not data frames.
     */
    private int counter;

    private static final String TCP_HEART_BEAT = CommonConfig.getTcpHeartBeat();

    private static final String TCP_DELIMITER = CommonConfig.getTcpDelimiter();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf byteBuf = null;
        try {
            byteBuf = (ByteBuf) msg;
            byte[] content = new byte[byteBuf.readableBytes()];
            byteBuf.readBytes(content);
            // The whole frame must equal the heartbeat text exactly. Any other content, including
            // the heartbeat with extra spaces, is treated as data.
            String strContentEncode = new String(content, StandardCharsets.UTF_8);
            if (strContentEncode.equals(TCP_HEART_BEAT)) {
                counter = 0;
                LOGGER.debug("收到心跳包: " + strContentEncode);
                // The delimiter is appended so the client can split the echo from later replies.
                ctx.channel().writeAndFlush(Unpooled.copiedBuffer((TCP_HEART_BEAT + TCP_DELIMITER).getBytes(StandardCharsets.UTF_8)));
            } else {
                // An exception here goes to exceptionCaught, which only logs it. The connection
                // stays open and the finally block still releases the buffer.
                String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
                MessageDealManager.dealMessage(strContentDecode);

                // 回复消息
                if (!"".equals(ACK_MESSAGE)) {
                    // The buffer starts at 4 bytes and grows as writeBytes needs, so ack text of
                    // any length fits.
                    ctx.channel().writeAndFlush(Unpooled.buffer(4).writeBytes((ACK_MESSAGE + TCP_DELIMITER).getBytes(StandardCharsets.UTF_8)));
                }
            }
        } finally {
            // This handler is last in the pipeline and does not pass msg on, so it must release
            // the frame itself.
            ReferenceCountUtil.release(byteBuf);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        LOGGER.info(">>接入新客户端");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        LOGGER.info("<<客户端连接断开");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.error("服务端捕获到异常。", cause);
    }

    /*
     * 收到空闲事件时累计丢失的心跳次数，达到上限则断开连接
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            if (counter >= MAX_LOSS_COUNT) {
                // Waits for the close to complete before logging.
                ctx.channel().close().sync();
                LOGGER.error("已与Client断开连接");
            } else {
                counter++;
                LOGGER.info("丢失了第 " + counter + " 个心跳包");
            }
        }
    }

}
