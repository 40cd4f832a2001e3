/*
 * Runs the HTTP entry point on one port. Each accepted connection gets a pipeline that decodes
 * requests, aggregates them into one full request, encodes and compresses responses, and hands
 * each request to its own HttpRequestHandler. start creates both event loop groups and blocks
 * until the port is bound. shutdown releases any group that start created.
 */
package com.ai.ipu.collect.server.server.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

/**
 * NettyHttp接口服务
 **/
class NettyHttpServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(NettyHttpServer.class);

    private final int httpPort;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    NettyHttpServer(int httpPort) {
        this.httpPort = httpPort;
    }

    @Override
    public void start() throws Exception {
        // One boss thread accepts connections. The worker group uses Netty's default thread count
        // for socket I/O.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap();

        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {

                    @Override
                    public void initChannel(SocketChannel ch) {

                        ChannelPipeline p = ch.pipeline();
                        p.addLast(new HttpRequestDecoder());
                        // Merges a request's parts into a FullHttpRequest, which
                        // HttpRequestHandler needs. It must follow the decoder, and bodies longer
                        // than the configured frame length are not passed on.
                        p.addLast(new HttpObjectAggregator(CommonConfig.getMaxFrameLength()));
                        p.addLast(new HttpResponseEncoder());
                        // Placed before the handler so that responses it writes pass back through
                        // the compressor, which encodes them according to the request's
                        // Accept-Encoding.
                        p.addLast(new HttpContentCompressor());
                        // A new handler per channel, because each handler keeps the request it is
                        // working on in a field.
                        p.addLast(new HttpRequestHandler());
                    }
                });
        // sync blocks the caller until binding finishes and rethrows a bind failure, which
        // IpuHttpServer.start catches.
        ChannelFuture channelFuture = bootstrap.bind(httpPort).sync();
        if (channelFuture.isSuccess()) {
            LOGGER.info("HTTP服务启动成功， 端口号为：" + httpPort);
        } else {
            LOGGER.error("HTTP服务启动失败， 端口号为：" + httpPort + ", 请查看日志！");
        }

    }

    @Override
    public void shutdown() {
        // shutdownGracefully returns without waiting for the threads to stop.
        if (null != bossGroup)
            bossGroup.shutdownGracefully();
        if (null != workerGroup)
            workerGroup.shutdownGracefully();
    }

    public int getHttpPort() {
        return httpPort;
    }
}
