/*
 * Formats dates under Locale.US, so the digits stay ASCII whatever the device language is. A new
 * SimpleDateFormat is built for each call, so no formatter is shared between threads.
 */
package com.dalretec.miaodou.sdk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {
    /** 前 8 位是 yyyyMMdd，钥匙有效期按它比较 */
    public static final String myPattern = "yyyyMMddHHmmss";
    public static final String datePattern2 = "yyyy-MM-dd HH:mm:ss";

    public static String getDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String getFormatTimeString(long millis, String pattern) {
        // millis is epoch time, shown in the default time zone. With myPattern the result is
        // always 14 digits.
        return getDate(new Date(millis), pattern);
    }
}
