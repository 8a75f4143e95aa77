/*
 * Gives the current Unix time in whole seconds, truncated from milliseconds.
 */
package com.cytatia.util;

public class DateUtils {

    /**
     * 当前时间，10 位秒数
     */
    public static String getCurrentTimeTen() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
