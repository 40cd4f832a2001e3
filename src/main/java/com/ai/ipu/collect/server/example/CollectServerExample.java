/*
 * Starts the HTTP, short-connection TCP, long-connection TCP and UDP servers, in that order, each
 * on the port its argument gives. With any argument count but four it prints the usage and starts
 * none.
 */
package com.ai.ipu.collect.server.example;

import com.ai.ipu.collect.server.server.http.IpuHttpServer;
import com.ai.ipu.collect.server.server.tcp.IpuTcpLongConnectServer;
import com.ai.ipu.collect.server.server.tcp.IpuTcpServer;
import com.ai.ipu.collect.server.server.udp.IpuUdpServer;

/**
 * 示例：启动四个服务，参数为 HTTP、TCP短连接、TCP长连接、UDP 的端口号
 */
public class CollectServerExample {

    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: CollectServerExample <http port> <tcp port> <tcp long port> <udp port>");
            return;
        }
        // A non-numeric argument makes Integer.parseInt throw NumberFormatException, which ends
        // main at that server.
        IpuHttpServer.getInstance(Integer.parseInt(args[0])).start();
        IpuTcpServer.getInstance(Integer.parseInt(args[1])).start();
        IpuTcpLongConnectServer.getInstance(Integer.parseInt(args[2])).start();
        IpuUdpServer.getInstance(Integer.parseInt(args[3])).start();
    }
}
