/*
 * Maps action names to their attribute sets, which are read from the classpath file
 * message-action.xml. loadConfig() gives AbstractConfig one attribute map per action, keyed by the
 * action's name attribute. The static getters go through a lazily created single instance and read
 * one attribute through getAttrValue.
 */
package com.ai.ipu.collect.server.message;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.util.Constant;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.push.server.config.AbstractConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置文件加载类
 */
public class MessageActionConfig extends AbstractConfig {

    private static final String CONFIG_FILE = "message-action.xml";
    private static final String ROOT_PATH = "actions";
    private static final String ACTION_NODE = "action";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_CLASS = "class";
    private static final String ATTR_ISFLUSH = "isflush";

    /**
     * Created on first use by getInstance; there is no locking, so concurrent first calls may each
     * build an instance.
     */
    private static MessageActionConfig instance;

    private MessageActionConfig() throws Exception {
    }

    protected static MessageActionConfig getInstance() throws Exception {
        if (instance == null) {
            instance = new MessageActionConfig();
        }
        return instance;
    }

    /**
     * 获取class。
     *
     * @param name 配置主键
     * @return string
     * @throws Exception 异常
     */
    public static String getClass(String name) throws Exception {
        return getInstance().getAttrValue(name, ATTR_CLASS);
    }

    /**
     * 获取是否刷新操作
     *
     * @param name 配置主键
     * @return boolean
     * @throws Exception 异常
     */
    public static boolean isFlush(String name) throws Exception {
        String isFlush = getInstance().getAttrValue(name, ATTR_ISFLUSH);
        // A missing or empty isflush counts as true; any other value is true only if it parses as
        // "true" ignoring case, so "yes" gives false.
        return StringUtil.isEmpty(isFlush) || Boolean.parseBoolean(isFlush);
    }

    @Override
    protected Map<String, ?> loadConfig() throws Exception {
        // The file is loaded through the class loader, so the name is resolved from the classpath
        // root.
        Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(CONFIG_FILE));
        Map<String, Object> originData = dh.getAll();

        // The list under "actions" holds one map per action element, and its attributes sit under
        // the "action_attr" key.
        List<Map<String, Object>> datas = (List<Map<String, Object>>) originData.get(ROOT_PATH);

        Map<String, Object> datasMap = new HashMap<>(Constant.INITIAL_CAPACITY);

        for (Map<String, Object> data : datas) {
            Map<String, Object> attrsMap = (Map<String, Object>) data.get(ACTION_NODE + "_attr");
            // Each action is keyed by its name attribute; when two actions share a name, the later
            // one replaces the earlier.
            datasMap.put((String) attrsMap.get(ATTR_NAME), attrsMap);// attr这个key值是固定的，里面存就是每条配置
        }

        return datasMap;
    }
}
