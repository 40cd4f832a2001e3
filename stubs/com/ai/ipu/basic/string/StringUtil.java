/*
 * Stand-in for the string helper of the com.ai.ipu.basic library, which is not available here.
 */
package com.ai.ipu.basic.string;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
