package com.ai.ipu.collect.server.server.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

/**
 * HTTP服务，对外提供的入口类，提供开启和关闭服务方法
 **/
public class IpuHttpServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(IpuHttpServer.class);

    private static IpuHttpServer ipuServer;

    private NettyHttpServer nettyServer;

    private int serverPort;

    private IpuHttpServer() {
    }

    /**
     * Returns the one shared instance. serverPort is used only on the first call; later calls
     * return the existing server whatever port they pass.
     */
    public static IpuHttpServer getInstance(int serverPort) {
        if (null == ipuServer) {
            ipuServer = new IpuHttpServer();
            ipuServer.nettyServer = new NettyHttpServer(serverPort);
            ipuServer.serverPort = serverPort;
        }
        return ipuServer;
    }

    @Override
    public void start() {
        // A failure in init or in starting is logged with the port, the server is shut down and
        // the failure is rethrown to the caller.
        try {
            com.ai.ipu.collect.server.a.LicenseChecker.init();
            nettyServer.start();
        } catch (Exception e) {
            LOGGER.error(serverPort + "启动异常", e);
            shutdown();
            throw new IllegalStateException(serverPort + "启动异常", e);
        }
    }

    public void shutdown() {
        if (null != nettyServer) {
            nettyServer.shutdown();
        }
    }
}
