/*
 * Wraps android.util.Base64 with NO_WRAP, so encoded strings come out as one line with no line
 * breaks.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.util.Base64;

/**
 * Base64 工具类
 */
public class Base64Util {

    public static String encodeBASE64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBASE64(String str) {
        return Base64.decode(str, Base64.NO_WRAP);
    }
}
