/*
 * Stand-in for the instance factory of the com.ai.ipu.basic library, which is not available here.
 */
package com.ai.ipu.basic.instance;

public final class InstanceManager {

    private InstanceManager() {
    }

    public static <T> T createBean(Class<T> clazz) throws Exception {
        return clazz.getDeclaredConstructor().newInstance();
    }
}
