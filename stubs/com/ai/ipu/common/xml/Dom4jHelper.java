/*
 * Stand-in for the XML reader of the com.ai.ipu.common library, which is not available here. It
 * parses with dom4j and gives {root name: [{child name + "_attr": {attribute: value}}, ...]}.
 */
package com.ai.ipu.common.xml;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dom4jHelper {
    private final Document document;

    public Dom4jHelper(InputStream in) throws Exception {
        document = SAXReader.createDefault().read(in);
    }

    public Map<String, Object> getAll() {
        Element root = document.getRootElement();
        List<Map<String, Object>> children = new ArrayList<>();
        for (Element child : root.elements()) {
            Map<String, Object> attrs = new HashMap<>();
            for (Attribute attribute : child.attributes()) {
                attrs.put(attribute.getName(), attribute.getValue());
            }
            children.add(Collections.<String, Object>singletonMap(child.getName() + "_attr", attrs));
        }
        return Collections.<String, Object>singletonMap(root.getName(), children);
    }
}
