/*
 * Wraps TcpLongConnectNettyServer as one process-wide instance with start and shutdown. start runs
 * LicenseChecker.init, then the netty server, and tears down on failure.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

/**
 * TCP 长连接服务，提供开启和关闭服务方法
 **/
public class IpuTcpLongConnectServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(IpuTcpLongConnectServer.class);

    private static IpuTcpLongConnectServer ipuServer;

    private TcpLongConnectNettyServer nettyServer;

    private int serverPort;

    private IpuTcpLongConnectServer() {
    }

    /**
     * Only the first call's port is used. getInstance(9000) followed by getInstance(9001) returns
     * the server bound to 9000.
     */
    public static IpuTcpLongConnectServer getInstance(int serverPort) {
        if (null == ipuServer) {
            ipuServer = new IpuTcpLongConnectServer();
            ipuServer.nettyServer = new TcpLongConnectNettyServer(serverPort);
            ipuServer.serverPort = serverPort;
        }
        return ipuServer;
    }

    @Override
    public void start() {
        // Failures in init or start are logged with the port, the server is shut down and the
        // failure is rethrown to the caller.
        try {
            com.ai.ipu.collect.server.a.LicenseChecker.init();
            nettyServer.start();
        } catch (Exception e) {
            LOGGER.error(serverPort + "启动异常", e);
            // Releases any event loop groups that nettyServer.start created before it failed.
            shutdown();
            throw new IllegalStateException(serverPort + "启动异常", e);
        }
    }

    @Override
    public void shutdown() {
        if (null != nettyServer) {
            nettyServer.shutdown();
        }
    }
}
