package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

/**
 * Tcp短连接服务，提供开启和关闭服务方法
 **/
public class IpuTcpServer implements INettyServer {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(IpuTcpServer.class);

    private static IpuTcpServer ipuServer;

    private TcpNettyServer nettyServer;

    private int serverPort;

    private IpuTcpServer() {
    }

    /**
     * Single shared instance. The port given on the first call is kept, and later ports are
     * ignored.
     */
    public static IpuTcpServer getInstance(int serverPort) {
        if (null == ipuServer) {
            ipuServer = new IpuTcpServer();
            ipuServer.nettyServer = new TcpNettyServer(serverPort);
            ipuServer.serverPort = serverPort;
        }
        return ipuServer;
    }

    @Override
    public void start() {
        // Exceptions from init or start are logged with the port, the server is shut down and the
        // exception is rethrown, so callers see a failed start.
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
