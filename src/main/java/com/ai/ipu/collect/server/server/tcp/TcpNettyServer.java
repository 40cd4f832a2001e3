/*
 * Runs the short-connection TCP server on one port. Each channel's pipeline holds only a
 * TcpHandler, so it receives raw reads with no framing. start creates the event loop groups and
 * blocks until the port is bound. shutdown releases any group that start created.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * Netty解析协议数据服务
 **/
class TcpNettyServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpNettyServer.class);

    private final int port;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    TcpNettyServer(int tcpPort) {
        this.port = tcpPort;
    }

    @Override
    public void start() throws Exception {
        // One boss thread accepts connections. The worker group uses Netty's default thread count.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap serverBootstrap = new ServerBootstrap();

        // SO_KEEPALIVE turns on OS keepalive probes for accepted sockets. Unlike the
        // long-connection server, TCP_NODELAY is left at its default.
        serverBootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // A new TcpHandler per channel, because each one keeps its own byte buffer
                        // and too-long-frame flag for that connection.
                        ch.pipeline().addLast(new TcpHandler());
                    }
                });

        // sync blocks until the port is bound and rethrows a bind failure to IpuTcpServer.start.
        ChannelFuture channelFuture = serverBootstrap.bind(port).sync();
        if (channelFuture.isSuccess()) {
            LOGGER.info("TCP服务启动成功， 端口号为：" + port);
        } else {
            LOGGER.error("TCP服务启动失败， 端口号为：" + port + ", 请查看日志！");
        }

    }

    @Override
    public void shutdown() {
        // The null checks cover a shutdown before start, or after start failed before creating a
        // group.
        if (null != bossGroup) {
            bossGroup.shutdownGracefully();
        }
        if (null != workerGroup) {
            workerGroup.shutdownGracefully();
        }

    }

    public int getPort() {
        return port;
    }
}
