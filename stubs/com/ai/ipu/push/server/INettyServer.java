/*
 * Stand-in for the server interface of the com.ai.ipu.push.server library, which is not available
 * here.
 */
package com.ai.ipu.push.server;

public interface INettyServer {
    void start() throws Exception;

    void shutdown();
}
