/*
 * Stand-in for the main-class holder of the com.ai.ipu.basic library, which is not available here.
 */
package com.ai.ipu.basic.util;

public final class MainUtil {
    private static volatile Class<?> mainClass;

    private MainUtil() {
    }

    public static void saveMainClass(Class<?> clazz) {
        mainClass = clazz;
    }

    public static Class<?> takeMainClass() {
        return mainClass;
    }
}
