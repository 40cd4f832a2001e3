/*
 * Sends each incoming JSON message to a handler chosen by its routing key. The key is read from
 * the JSON field named by CommonConfig.getMessageKeyWord(). Only the part before the first dash is
 * looked up in MessageActionConfig to find a handler class name. A name that is configured gets
 * one shared instance per class, cached in a concurrent map. With no class configured, the message
 * goes to a replaceable default handler.
 */
package com.ai.ipu.collect.server.message;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.push.server.util.PushServerException;
import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Action解析消息处理类。
 */
public class MessageDealManager {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MessageDealManager.class);
    private static final String SPLIT_DASH = "-";
    /**
     * Fixed at class initialization, so later changes to the configuration do not change which
     * field is read.
     */
    private static final String MESSAGE_KEY_WORD = CommonConfig.getMessageKeyWord();
    private static final Map<String, IMessageDeal> INSTANCES = new ConcurrentHashMap<>();
    private static IMessageDeal DEFAULT_MESSAGE_DEAL;

    private MessageDealManager() {
        // Throwing here blocks instantiation even through reflection; every member is static.
        throw new PushServerException("MessageDealManager无法被实例化");
    }

    /**
     * 创建消息扩展处理对象
     *
     * @param className 类名
     * @return 处理对象
     * @throws Exception 异常
     */
    private static IMessageDeal createMessageDeal(String className) throws Exception {
        IMessageDeal messageDeal = INSTANCES.get(className);
        if (messageDeal == null) {
            // 同一类名只创建一次，需要加锁
            synchronized (INSTANCES) {
                // The second check inside the lock stops two threads that both missed the cache
                // from creating the same class twice.
                if (INSTANCES.get(className) == null) {
                    Class<?> clazz = Class.forName(className);
                    messageDeal = (IMessageDeal) InstanceManager.createBean(clazz);
                    INSTANCES.put(className, messageDeal);
                }
            }
        }
        // Reading the map again returns the instance stored by whichever thread created it, not
        // just the local variable.
        return INSTANCES.get(className);
    }

    /**
     * 创建默认消息处理对象
     *
     * @return 默认消息处理对象
     */
    private static IMessageDeal getDefaultMessageDeal() {
        if (DEFAULT_MESSAGE_DEAL == null) {
            // Lazily creates the logging-only default unless setDefaultMessageDeal supplied
            // another; this check has no locking.
            DEFAULT_MESSAGE_DEAL = new DefaultMessageDeal();
        }
        return DEFAULT_MESSAGE_DEAL;
    }

    /**
     * 设置默认的消息处理类接口
     *
     * @param defaultMessageDeal 默认消息处理类接口
     */
    public static void setDefaultMessageDeal(IMessageDeal defaultMessageDeal) {
        DEFAULT_MESSAGE_DEAL = defaultMessageDeal;
    }

    public static void dealMessage(String message) {
        // Parsing happens before the try block of the overload below, so malformed JSON throws to
        // the caller, while a missing field gives a null key.
        String topic = JSON.parseObject(message).getString(MESSAGE_KEY_WORD);
        dealMessage(topic, message);
    }

    /**
     * 对接受的源消息的简单处理
     *
     * @param key 源信息的key
     * @param message 源信息的message
     */
    private static void dealMessage(String key, String message) {
        try {
            String className;
            if (key != null && key.contains(SPLIT_DASH)) {
                // Only the prefix is looked up: a key "order-created" uses the "order" action, and
                // a key without a dash is looked up whole.
                className = MessageActionConfig.getClass(key.substring(0, key.indexOf(SPLIT_DASH)));
            } else {
                className = MessageActionConfig.getClass(key);
            }

            // A key with no configured class, or an empty class attribute, falls back to the
            // default handler.
            if (className == null || "".equals(className)) {
                getDefaultMessageDeal().dealMessage(key, message);
            } else {
                IMessageDeal messageDeal = createMessageDeal(className);
                if (messageDeal != null) {
                    messageDeal.dealMessage(key, message);
                }
            }
        } catch (Exception e) {
            // Lookup, loading and handler errors are logged here and not rethrown, so a failing
            // message does not stop the caller.
            LOGGER.error("Message定制化异常", e);
        }
    }
}
