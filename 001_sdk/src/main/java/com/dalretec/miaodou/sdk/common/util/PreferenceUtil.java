/*
 * Reads and writes single string values in the application's default SharedPreferences.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * SharedPreferences 工具类
 */
public class PreferenceUtil {

    public static String getPrefString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void setPrefString(Context context, String key, String value) {
        // commit writes to disk on the calling thread before it returns, and its success result is
        // discarded.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
