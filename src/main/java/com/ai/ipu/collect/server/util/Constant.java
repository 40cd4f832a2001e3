/*
 * Holds shared constants: a port-check pattern, configuration key names, a default topic key, the
 * HTTP path and data key, numeric sizes and split patterns. SPLIT_STRING escapes the pipe because
 * String.split takes a regex, so "a|b".split(SPLIT_STRING) gives "a" and "b", while an unescaped
 * "|" would split between every character.
 */
package com.ai.ipu.collect.server.util;

import java.util.regex.Pattern;

/**
 * 常量
 */
public class Constant {

	/**
	 * Private constructor keeps the class from being instantiated; every member is static.
	 */
	private Constant() {

	}

	/** 端口校验的正则 */
	public static final Pattern PORT_REGEX = Pattern.compile("^[0-9]|[1-9]\\d{1,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5]$");

	/** 默认topic的key。 */
	public static final String OMNIPOTENT = "Omnipotent";

	/** 数字的2 */
	public static final int NUM_2 = 2;
	
	/** 二进制的1024 */
	public static final int BINARY_1024 = 1024;
	
	public static final int INITIAL_CAPACITY = 16;

	/** http 协议对应的地址 */
	public static final String URL = "/ipu/protocol";

	/** http 数据的key。 */
	public static final String DATA_KEY = "data";

	/** 配置文件中的通用配置文件 */
	public static final String COMMON_CONFIG = "common";
	
	/** 配置文件中的kafka配置文件 */
	public static final String KAFKA_CONFIG = "kafka";

	/** 配置文件中kafka的producer类型的key */
	public static final String PRODUCER_TYPE = "producer.type";

	/** 配置文件中配置的缓存大小 */
	public static final String RCV_BUF_ALLOCATOR = "rcv.buf.allocator";

	/** 配置文件中topic的key */
	public static final String TOPIC = "topic";

	/** 配置中tcp是否发送心跳消息 */
	public static final String TCP_HEART_BEAT = "tcp.heart.beat";

	/** 配置中tcp消息的分隔符号 */
	public static final String TCP_DELIMITER = "tcp.delimiter";

	/** 配置中备用topic的key */
	public static final String TOPIC_BAK = "topic.bak";

	public static final String BASE64_FLAG = "base64.flag";

	public static final String TRUE = "true";

	/**
	 * Key names for MQTT settings; these constants are the lookup strings, not the settings'
	 * values.
	 */
	public static final String MQTT_NEED_VALID = "mqtt.need.valid";
	public static final String MQTT_USER_NAME = "mqtt.user.name";
	public static final String MQTT_PASSWORD = "mqtt.password";

	/**
	 * 竖线的分隔
	 */
	public static final String SPLIT_STRING = "\\|";

	/**
	 * 横线的分隔
	 */
	public static final String SPLIT_DASH = "-";

	/**
	 * Key names for the verify configuration file and the maximum frame length.
	 */
	public static final String IPU_VERIFY_CONF_FILE = "ipu.verify.conf.file";

	public static final String MAX_FRAME_LENGTH = "max.frame.length";

	/** 应答消息的配置 */
	public static final String ACK_MESSAGE = "ack.message";

	/** 消息体中获取Topic的key */
	public static final String MESSAGE_KEY_WORD = "message.key.word";
	
	
	
	
}
