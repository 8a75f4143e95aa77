/*
 * Converts flat maps to and from the <xml> message form with dom4j, one child element per entry.
 */
package com.cytatia.util;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XMLParser {

    /**
     * map 转为 <xml><name>value</name>...</xml>
     */
    public static String converterPayParams(Map<Object, Object> map) {
        Element root = DocumentHelper.createElement("xml");
        // Uses String.valueOf, so a null value is written as the text null.
        map.forEach((name, value) -> root.addElement(name.toString()).setText(String.valueOf(value)));
        return root.asXML();
    }

    /**
     * 根节点 rootName 的每个子节点名对应其文本
     */
    public static Map<Object, Object> getMapFromXML(String xml, String rootName) throws DocumentException {
        Map<Object, Object> map = new HashMap<Object, Object>();
        // rootName is not checked, so the children of whatever root element are read. Only one
        // level is read, a repeated name keeps the last text, and an empty element gives an empty
        // string.
        for (Element element : DocumentHelper.parseText(xml).getRootElement().elements()) {
            map.put(element.getName(), element.getText());
        }
        return map;
    }
}
