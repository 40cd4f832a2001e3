package com.ai.ipu.collect.server.message;

/**
 * 对处理流程中其他接口的扩展
 */
public interface IMessageDeal {
    /**
     * 客户请求进行处理时用重定义的方法
     *
     * @param key    消息的key
     * @param message 消息内容
     */
    void dealMessage(String key, String message);

    /**
     * 日志的处理逻辑等。
     *
     * @param key    日志的key
     * @param message 需要记录的日志信息
     */
    void dealLog(String key, String message);
}
