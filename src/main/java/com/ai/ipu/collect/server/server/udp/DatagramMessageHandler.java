/*
 * Netty UDP handler that turns each incoming datagram into text, decodes it through MessageUtil,
 * passes it to MessageDealManager and may answer the sender with a fixed acknowledgement packet.
 */
package com.ai.ipu.collect.server.server.udp;

import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.MessageDealManager;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.nio.charset.StandardCharsets;

class DatagramMessageHandler extends SimpleChannelInboundHandler<DatagramPacket> {

	/**
	 * Read once when the class loads, so a later change to the configured acknowledgement does not
	 * reach this handler.
	 */
	private static final String ACK_MESSAGE = CommonConfig.getAckMessage();

	protected void handleMessage(ChannelHandlerContext ctx, DatagramPacket msg) {
		ByteBuf byteBuf = msg.content();
		// Copies every readable byte so the string covers the whole payload;
		// SimpleChannelInboundHandler releases the packet after channelRead0 returns.
		byte[] content = new byte[byteBuf.readableBytes()];
		byteBuf.readBytes(content);
		String strContentEncode = new String(content, StandardCharsets.UTF_8);
		String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
		
		MessageDealManager.dealMessage(strContentDecode);
		
		if (!"".equals(ACK_MESSAGE)) {
			// 向发送方回复应答消息
			ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(ACK_MESSAGE, StandardCharsets.UTF_8), msg.sender()));
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext context, DatagramPacket msg) throws Exception {
		handleMessage(context, msg);
	}
}
