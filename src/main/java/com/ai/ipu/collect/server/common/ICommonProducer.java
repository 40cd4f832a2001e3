/*
 * Declares a producer that sends a string value to a named topic.
 */
package com.ai.ipu.collect.server.common;

public interface ICommonProducer {
    void sendMessage(String topic, String value);
}
