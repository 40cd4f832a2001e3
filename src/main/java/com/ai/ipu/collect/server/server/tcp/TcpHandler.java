package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.MessageDealManager;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;

/**
 * 解析Netty传过来的数据
 **/
class TcpHandler extends ChannelInboundHandlerAdapter {

    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();

    /**
     * Gathers this connection's incoming bytes, one buffer per channel.
     */
    private final ByteBuf buffer = Unpooled.buffer();

    /**
     * Set once the input passes max frame length; from then on all input is dropped.
     */
    private boolean tooLongFrame;

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // At the end of each read batch the bytes gathered so far are decoded and dealt with as
        // one message. They stay in the buffer until they are dealt with, so a message that fails
        // to parse is completed by a later batch.
        if (tooLongFrame) {
            return;
        }
        byte[] content = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), content);
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
        MessageDealManager.dealMessage(strContentDecode);
        buffer.clear();

        // 回复消息
        if (!"".equals(ACK_MESSAGE)) {
            // The channel is closed after the ack is written. With an empty ack it stays open.
            ctx.writeAndFlush(Unpooled.buffer(4).writeBytes(ACK_MESSAGE.getBytes(StandardCharsets.UTF_8))).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf byteBufTemp = (ByteBuf) msg;
        if (tooLongFrame) {
            ReferenceCountUtil.release(byteBufTemp);
            return;
        }
        // The long cast keeps the sum from overflowing int. With 10 bytes buffered, 5 incoming and
        // a max of 12, 15 > 12, so the connection closes and nothing is dealt with.
        if ((long) buffer.readableBytes() + byteBufTemp.readableBytes() > CommonConfig.getMaxFrameLength()) {
            tooLongFrame = true;
            ReferenceCountUtil.release(byteBufTemp);
            ReferenceCountUtil.release(buffer);
            ctx.close();
            return;
        }
        // Bytes are copied and msg released at once, so only buffer holds the data.
        byte[] content = new byte[byteBufTemp.readableBytes()];
        byteBufTemp.readBytes(content);
        ReferenceCountUtil.release(byteBufTemp);
        buffer.writeBytes(content);
    }


}
