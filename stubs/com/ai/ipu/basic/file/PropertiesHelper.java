/*
 * Stand-in for the properties reader of the com.ai.ipu.basic library, which is not available
 * here: loads a properties file from the classpath as UTF-8.
 */
package com.ai.ipu.basic.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesHelper {
    private final Properties properties = new Properties();

    public PropertiesHelper(String name) throws IOException {
        InputStream in = PropertiesHelper.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(name + " is not on the classpath");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
    }

    public Object get(String key) {
        return properties.getProperty(key);
    }

    public Map<String, Object> getProMap() {
        Map<String, Object> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }
}
