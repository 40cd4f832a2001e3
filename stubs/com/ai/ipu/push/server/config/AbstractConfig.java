/*
 * Stand-in for the config base class of the com.ai.ipu.push.server library, which is not
 * available here: loads the entries once and reads attributes of an entry by its name.
 */
package com.ai.ipu.push.server.config;

import java.util.Map;

public abstract class AbstractConfig {
    private final Map<String, ?> config;

    protected AbstractConfig() throws Exception {
        config = loadConfig();
    }

    protected abstract Map<String, ?> loadConfig() throws Exception;

    /**
     * The attribute of the entry with that name, or null when there is no such entry or attribute.
     */
    public String getAttrValue(String name, String attr) {
        Object entry = config.get(name);
        Object value = entry instanceof Map ? ((Map<?, ?>) entry).get(attr) : null;
        return value == null ? null : value.toString();
    }
}
