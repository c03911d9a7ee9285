/*
 * A thin wrapper over android.util.Log. Tags get the "MD_" prefix, and messages pass through
 * String.valueOf, so a null message is logged as "null".
 */
package com.dalretec.miaodou.sdk.common.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class Logger {
    private static final String LOG_PREFIX = "MD_";

    public static String makeLogTag(String str) {
        return LOG_PREFIX + str;
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
