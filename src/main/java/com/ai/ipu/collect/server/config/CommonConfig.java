/*
 * Loads common.properties once, when the class is first used, and serves typed settings from it
 * through static getters. The static block splits the "topic" value into an array and keeps every
 * other entry in an unmodifiable map. If loading fails, the IOException is wrapped in an
 * IllegalStateException and the class cannot be used. Most getters return the raw string or null.
 * A few apply defaults or parse and scale the value.
 */
package com.ai.ipu.collect.server.config;

import com.ai.ipu.basic.file.PropertiesHelper;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.util.Constant;
import com.ai.ipu.collect.server.util.MessageUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * 配置文件加载类
 */
public final class CommonConfig {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(CommonConfig.class);
    private static Map<String, Object> propertyMap;
    private static String[] topics;

    static {
        try {
            PropertiesHelper config = new PropertiesHelper("common.properties");
            String topic = (String) config.get("topic");
            // The pipe is escaped because split takes a regex; "orders|logs" gives
            // ["orders","logs"], and a missing topic key makes class initialization fail.
            topics = topic.split("\\|");
            // The unmodifiable view keeps callers of getPropertyMap from changing the shared
            // settings.
            propertyMap = Collections.unmodifiableMap(config.getProMap());
        } catch (IOException e) {
            LOGGER.error("common自定义配置文件未定义", e);
            throw new IllegalStateException("common自定义配置文件未定义", e);
        }
    }

    private CommonConfig() {
    }

    public static String getProducerType() {
        return (String) propertyMap.get("producer.type");
    }

    public static String[] getTopics() {
        // Returns a copy so callers cannot alter the shared topic array.
        return CommonConfig.topics.clone();
    }

    public static int getRcvBufAllocator() {
        // Integer.parseInt fails with NumberFormatException when the key is missing or not a
        // number.
        return Integer.parseInt((String) propertyMap.get("rcv.buf.allocator"));
    }

    public static String getTcpHeartBeat() {
        return (String) propertyMap.get("tcp.heart.beat");
    }

    public static String getTcpDelimiter() {
        return (String) propertyMap.get("tcp.delimiter");
    }

    public static String getTopicBak() {
        return (String) propertyMap.get("topic.bak");
    }

    public static String getMessageKeyWord() {
        String messageKeyWord = (String) propertyMap.get("message.key.word");
        if (messageKeyWord == null) {
            // "topic" is the JSON field name MessageDealManager reads when the key is not
            // configured.
            return "topic";
        }
        return messageKeyWord;
    }

    public static boolean hasBase64Flag() {
        // Only a case-insensitive "true" enables the flag; a missing or other value gives false.
        return "true".equalsIgnoreCase((String) propertyMap.get("base64.flag"));
    }

    public static boolean hasMqttNeedValid() {
        return "true".equalsIgnoreCase((String) propertyMap.get("mqtt.need.valid"));
    }

    public static String getMqttUserName() {
        return (String) propertyMap.get("mqtt.user.name");
    }

    public static String getMqttPassword() {
        return (String) propertyMap.get("mqtt.password");
    }

    public static String getIpuVerifyConfFile() {
        return (String) propertyMap.get("ipu.verify.conf.file");
    }

    public static int getMaxFrameLength() {
        String maxFrameLength = (String) propertyMap.get("max.frame.length");
        if (maxFrameLength == null) {
            // A missing key gives BINARY_1024 squared, the same as a configured value of 1.
            return Constant.BINARY_1024 * Constant.BINARY_1024;
        }
        // The configured number is scaled twice by BINARY_1024; a value of 2 gives twice the
        // default.
        return Integer.parseInt(maxFrameLength) * Constant.BINARY_1024 * Constant.BINARY_1024;
    }

    public static String getAckMessage() {
        String ackMessage = (String) propertyMap.get("ack.message");
        if (ackMessage == null) {
            // An empty string stands for "no ack"; configured text is passed through
            // MessageUtil.getEncodeContent before use.
            return "";
        }
        return MessageUtil.getEncodeContent(ackMessage);
    }

    public static Map<String, Object> getPropertyMap() {
        return propertyMap;
    }
}
