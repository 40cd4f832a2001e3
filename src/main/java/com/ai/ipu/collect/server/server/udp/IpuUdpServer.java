package com.ai.ipu.collect.server.server.udp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

public class IpuUdpServer implements INettyServer {
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(IpuUdpServer.class);

	private NettyUdpServer nettyServer;

	private static IpuUdpServer ipuServer;

	private int serverPort;

	private IpuUdpServer() {

	}

	/**
	 * 获取服务实例
	 */
	public static IpuUdpServer getInstance(int serverPort) {
		// Only the first call builds the instance; later calls return it unchanged and ignore
		// their serverPort argument.
		if (ipuServer == null) {
			ipuServer = new IpuUdpServer();
			ipuServer.nettyServer = new NettyUdpServer(serverPort);
			ipuServer.serverPort = serverPort;
		}
		return ipuServer;
	}

	@Override
	public void start() {
		// Failures from init or bind are logged with the port; the server is shut down and the
		// failure rethrown, so callers of start() see it.
		try {
			com.ai.ipu.collect.server.a.LicenseChecker.init();
			nettyServer.start();
		} catch (Exception e) {
			LOGGER.error(serverPort + "启动异常", e);
			shutdown();
			throw new IllegalStateException(serverPort + "启动异常", e);
		}

	}

	@Override
	public void shutdown() {
		if (this.nettyServer != null) {
			this.nettyServer.shutdown();
		}
	}

}
