/*
 * Stand-in for the jar helper of the com.ai.ipu.basic library, which is not available here: tells
 * where a class was loaded from.
 */
package com.ai.ipu.basic.file.jar;

import java.io.File;

public final class JarUtil {

    private JarUtil() {
    }

    /**
     * The URL of the class's own .class resource, e.g. "jar:file:/x/app.jar!/a/B.class" inside a
     * jar.
     */
    public static String getJarPath(Class<?> clazz) {
        return String.valueOf(clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class"));
    }

    /**
     * The file name of the jar (or the directory) the class was loaded from.
     */
    public static String getJarName(Class<?> clazz) throws Exception {
        return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
    }
}
