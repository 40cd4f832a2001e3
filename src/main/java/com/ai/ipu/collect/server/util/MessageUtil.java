/*
 * Converts message text to and from Base64 when CommonConfig.hasBase64Flag() is set, checking the
 * flag on every call, and otherwise passes text through unchanged.
 */
package com.ai.ipu.collect.server.util;

import com.ai.ipu.collect.server.config.CommonConfig;
import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class MessageUtil {

	private MessageUtil(){
		
	}

	/**
	 * Reads the string field named by the configured message key word from the message's JSON,
	 * after the same optional Base64 decoding; bad Base64 or JSON throws.
	 */
	public static String getMessageKeyWord(String strContent) {

		if (CommonConfig.hasBase64Flag()) {
			String strValue = new String(Base64.getDecoder().decode(strContent), StandardCharsets.UTF_8);
			return JSON.parseObject(strValue).getString(CommonConfig.getMessageKeyWord());
		} else {
			return JSON.parseObject(strContent).getString(CommonConfig.getMessageKeyWord());
		}

	}

	public static String getDecodeContent(String strContentEncode) {
		String strContentDecode;
		if (CommonConfig.hasBase64Flag()) {
			strContentDecode = new String(Base64.getDecoder().decode(strContentEncode), StandardCharsets.UTF_8);

		} else {
			strContentDecode = strContentEncode;
		}
		return strContentDecode;
	}

	/**
	 * Inverse of getDecodeContent while the flag is set: "hi" encodes to "aGk=", which decodes
	 * back to "hi".
	 */
	public static String getEncodeContent(String strContent) {

		if (CommonConfig.hasBase64Flag()) {
			return new String(Base64.getEncoder().encode(strContent.getBytes(StandardCharsets.UTF_8)),StandardCharsets.UTF_8);
		} else {
			return strContent;
		}

	}
}
