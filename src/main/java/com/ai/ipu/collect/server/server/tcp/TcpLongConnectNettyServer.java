/*
 * Runs the long-connection TCP server on one port. Each channel's pipeline holds a reader-idle
 * timer, a frame splitter on the configured delimiter and a LongConnectHandler. Idle events from
 * the timer and frames from the splitter both reach the handler, which counts missed heartbeats
 * and processes data. start creates the event loop groups and blocks until bound. shutdown
 * releases any group that start created.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.charset.StandardCharsets;

/**
 * Netty解析协议数据服务
 **/
class TcpLongConnectNettyServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpLongConnectNettyServer.class);

    /**
     * Read when the class loads. Its UTF-8 bytes separate incoming frames, and LongConnectHandler
     * appends the same text to its replies.
     */
    private static final String TCP_DELIMITER = CommonConfig.getTcpDelimiter();

    /**
     * Seconds without any read before LongConnectHandler is told of one missed heartbeat.
     */
    private static final int READER_IDLE_SECONDS = 30;

    private final int port;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    TcpLongConnectNettyServer(int tcpLongConnectPort) {
        this.port = tcpLongConnectPort;
    }

    @Override
    public void start() throws Exception {
        // One boss thread accepts connections. The worker group uses Netty's default thread count.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap serverBootstrap = new ServerBootstrap();

        // SO_KEEPALIVE turns on OS keepalive probes for each client socket. TCP_NODELAY turns off
        // Nagle batching so short acks and heartbeat echoes go out at once.
        serverBootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) {
                        // A writer idle time and an all idle time of 0 disable those checks. Only
                        // read silence produces the IdleStateEvents that LongConnectHandler
                        // counts.
                        ch.pipeline().addLast(new IdleStateHandler(READER_IDLE_SECONDS, 0, 0));
                        // 按配置的分隔符切分frame，防止粘包
                        ch.pipeline().addLast(new DelimiterBasedFrameDecoder(CommonConfig.getMaxFrameLength(), Unpooled.copiedBuffer(TCP_DELIMITER.getBytes(StandardCharsets.UTF_8))));

                        // Receives frames with the delimiter removed. With a delimiter of "\n",
                        // input "a\nb\n" arrives as "a" and then "b". A run longer than the max
                        // frame length with no delimiter raises an exception that reaches the
                        // handler's exceptionCaught.
                        ch.pipeline().addLast(new LongConnectHandler());
                    }
                });

        // sync blocks until the port is bound and rethrows a bind failure to
        // IpuTcpLongConnectServer.start.
        ChannelFuture channelFuture = serverBootstrap.bind(port).sync();
        if (channelFuture.isSuccess()) {
            LOGGER.info("TCP长连接服务启动成功， 端口号为：" + port);
        } else {
            LOGGER.error("TCP长连接服务启动失败， 端口号为：" + port + ", 请查看日志！");
        }

    }

    @Override
    public void shutdown() {
        // Both groups stay null if start was never called, and shutdownGracefully does not wait
        // for the threads to stop.
        if (null != bossGroup)
            bossGroup.shutdownGracefully();
        if (null != workerGroup)
            workerGroup.shutdownGracefully();
    }

    public int getPort() {
        return port;
    }
}
