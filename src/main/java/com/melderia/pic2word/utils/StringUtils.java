/*
 * String helpers: null-or-empty checks, mainland mobile number checks, compact random ids and
 * null-to-empty conversion.
 */
package com.melderia.pic2word.utils;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 字符串相关工具类
 */
public class StringUtils {
    // 大陆手机号：1开头的11位数字
    private static final Pattern MOBILE_NO = Pattern.compile("^1\\d{10}$");

    public static boolean isEmpty(String str) {
        // Whitespace is not empty: " " returns false.
        return str == null || str.length() == 0;
    }

    public static boolean isMobileNo(String mobile) {
        return mobile != null && MOBILE_NO.matcher(mobile).matches();
    }

    public static String getUuid() {
        // A random UUID without its four hyphens, 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getNullString(String str) {
        return str == null ? "" : str;
    }
}
