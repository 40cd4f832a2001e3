/*
 * Stand-in for the logger interface of the com.ai.ipu.basic library, which is not available here:
 * only the members this project calls.
 */
package com.ai.ipu.basic.log;

public interface ILogger {
    void info(String message);

    void debug(String message);

    void error(String message);

    void error(String message, Throwable cause);
}
