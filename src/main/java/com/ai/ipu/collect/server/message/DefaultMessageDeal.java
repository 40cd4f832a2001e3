package com.ai.ipu.collect.server.message;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

/**
 * 默认 信息具体处理逻辑
 */
class DefaultMessageDeal implements IMessageDeal {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(DefaultMessageDeal.class);

    /**
     * 具体处理方法。
     *
     * @param key    源信息的key
     * @param message 源信息的message
     */
    @Override
    public void dealMessage(String key, String message) {
        // Logs the key and the full message at info level and does nothing else.
        LOGGER.info("key: " + key + ", message: " + message);
    }

    /**
     * 日志的处理逻辑等。
     *
     * @param key    日志的key
     * @param message 需要记录的日志信息
     */
    @Override
    public void dealLog(String key, String message) {
        // Ignores both arguments and logs a fixed line only.
        LOGGER.info("日志处理方法。。。");
    }
}
