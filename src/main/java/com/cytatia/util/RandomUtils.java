/*
 * Makes random strings from SecureRandom: eight zero-padded digits, or a given number of letters
 * and digits.
 */
package com.cytatia.util;

import java.security.SecureRandom;

public class RandomUtils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 8 位随机数字（订单号）
     */
    public static String getEightRandom() {
        // nextInt(100000000) gives 0 to 99999999 and %08d pads it, so 42 becomes 00000042.
        return String.format("%08d", RANDOM.nextInt(100000000));
    }

    /**
     * A length of 0 or less gives an empty string.
     */
    public static String getRandomStringByLength(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
