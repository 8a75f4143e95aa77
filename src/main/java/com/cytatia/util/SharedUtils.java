/*
 * Reads a map entry as a string, giving null for an absent key or a null value.
 */
package com.cytatia.util;

import java.util.Map;

public class SharedUtils {

    public static String getMapValue(Map<Object, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }
}
