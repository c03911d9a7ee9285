/*
 * Static helpers shared by the SDK: checks for null or empty strings, a sleep that keeps the
 * interrupt flag, JSON lookups that return null or a default instead of throwing, and a check of
 * the active network. The helpers keep no state, so they can be called from any thread.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用工具类：字符串判断、线程休眠、JSON 取值、网络状态
 */
public class AppUtil {

    public static boolean isEmpty(String str) {
        // Only null and length zero count as empty, so a string of spaces is not empty.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The catch clears the interrupt flag, so it is set again here for callers further up
            // the stack to see. The sleep may therefore end early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 取字符串值，对象为空或没有该字段时返回 null
     */
    public static String getJsonStringValue(JSONObject json, String name) {
        // A missing key gives null rather than an empty string. A non-string value comes back as
        // its text, for example 5 gives "5".
        return json == null ? null : json.optString(name, null);
    }

    /**
     * 取整数值，对象为空或没有该字段时返回 0
     */
    public static int getJsonIntegerValue(JSONObject json, String name) {
        return getJsonIntegerValue(json, name, 0);
    }

    public static int getJsonIntegerValue(JSONObject json, String name, int defaultValue) {
        // optInt also converts numeric strings, so "12" gives 12. A missing or non-numeric value
        // gives defaultValue.
        return json == null ? defaultValue : json.optInt(name, defaultValue);
    }

    public static JSONObject getJsonObject(JSONObject json, String name) {
        return json == null ? null : json.optJSONObject(name);
    }

    public static JSONObject getJsonObject(JSONArray array, int index) {
        // An index out of range, or an element that is not an object, gives null just as a null
        // array does.
        return array == null ? null : array.optJSONObject(index);
    }

    public static JSONArray getJsonArray(JSONObject json, String name) {
        return json == null ? null : json.optJSONArray(name);
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetwork(Context context) {
        // getSystemService may return null, so the manager is checked before it is asked for the
        // active network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Only a network that is actually connected counts, so a network that is still connecting
        // gives false.
        return info != null && info.isConnected();
    }
}
