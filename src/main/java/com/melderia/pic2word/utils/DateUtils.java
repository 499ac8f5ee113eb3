/*
 * Formats dates as a day, or a day with time, in the default time zone; null gives "".
 */
package com.melderia.pic2word.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期相关工具类
 */
public class DateUtils {
    public static String transDate2Str(Date date) {
        // A new SimpleDateFormat on each call means no formatter is shared between threads.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String transTime2Str(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
