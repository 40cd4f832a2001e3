/*
 * Sets up a Netty UDP channel on the given port whose pipeline holds a DatagramMessageHandler, and
 * frees the event loop threads on shutdown. start() creates the event loop group that shutdown()
 * stops, and it returns once the bind completes rather than waiting for the channel to close.
 */
package com.ai.ipu.collect.server.server.udp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

class NettyUdpServer implements INettyServer {
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(NettyUdpServer.class);

	private EventLoopGroup eventLoopGroup;

	private final int udpPort;

	NettyUdpServer(int udpPort) {
		this.udpPort = udpPort;
	}

	@Override
	public void start() throws Exception {
		eventLoopGroup = new NioEventLoopGroup();
		Bootstrap bootstrap = new Bootstrap();
		// Each read uses a buffer of the fixed configured size; with NIO datagram channels, bytes
		// of a datagram beyond that size are dropped.
		bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
			.option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(CommonConfig.getRcvBufAllocator()))
			.handler(new ChannelInitializer<NioDatagramChannel>() {

				protected void initPipeline(NioDatagramChannel ch) {
					ch.pipeline().addLast(new DatagramMessageHandler());
				}

				@Override
				protected void initChannel(NioDatagramChannel channel) throws Exception {
					initPipeline(channel);
				}
			});

		// sync() blocks until the bind finishes and rethrows its failure cause, which start()
		// passes on to its caller.
		ChannelFuture channelFuture = bootstrap.bind(udpPort).sync();

		if (channelFuture.isSuccess()) {
			LOGGER.info("UDP服务启动成功， 端口号为：" + udpPort);
		} else {
			LOGGER.error("UDP服务启动失败， 端口号为：" + udpPort + ", 请查看日志！");
		}
	}

	@Override
	public void shutdown() {
		// Null only when start() was never called.
		if (this.eventLoopGroup != null) {
			this.eventLoopGroup.shutdownGracefully();
		}
	}

	public int getUdpPort() {
		return udpPort;
	}

}
