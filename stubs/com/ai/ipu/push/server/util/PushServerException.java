/*
 * Stand-in for the exception of the com.ai.ipu.push.server library, which is not available here.
 */
package com.ai.ipu.push.server.util;

public class PushServerException extends RuntimeException {
    public PushServerException(String message) {
        super(message);
    }
}
