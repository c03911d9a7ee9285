/*
 * Static helpers for the key protocol: a random four-hex-digit token, an AES key string derived
 * natively from a server SSID, an expiry test on a key's time, byte-array joining and slicing, and
 * a native database key. The two native methods need their library loaded before getAESKeyForNew
 * or getDBKey is called.
 */
package com.dalretec.miaodou.sdk.core.protocol;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.DateUtil;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.security.SecureRandom;
import java.util.Date;

public class MDNativeKeyUtil {
    public final static String TAG = "KeyUtil";

    public final static String zeroString = "0000000000000000000000000000000000000000000000000";

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getFourChars() {
        // nextInt(0xFFFF) returns 0 to 65534, so the token runs from "0000" to "FFFE" and always
        // has four upper-case hex digits.
        int i = RANDOM.nextInt(0xFFFF);
        return String.format("%04X", i);
    }

    public static String getAESKeyForNew(String serverSSID) {
        // An SSID that is empty or shorter than eight characters gives null without calling native
        // code.
        if (!AppUtil.isNotEmpty(serverSSID) || serverSSID.length() < 8) {
            return null;
        }

        byte[] bytes = getNativeAesKeyForNew(serverSSID);
        // The native bytes are turned into a String with the default charset before hex encoding.
        return NativeCryptUtil.toHex(new String(bytes));
    }

    /**
     * 判断是否过期
     *
     * @param key
     * @return true 已过期、false 未过期
     */
    public static boolean isDelay(MDVirtualKey key) {
        // Compares, as numbers, the first eight characters of the current date (formatted with
        // DateUtil.myPattern) with the first eight of key.time. The result is true only when now
        // is strictly greater. key.time must be non-null because its length is read before the
        // emptiness check. Both slices must be digits, or Long.parseLong throws.
        String now = DateUtil.getDate(new Date(System.currentTimeMillis()),
                DateUtil.myPattern).substring(0, 8);
        String keyDate = key.time;
        if (key.time.length() > 8) {
            keyDate = key.time.substring(0, 8);
        }
        if (AppUtil.isNotEmpty(key.time) && Long.parseLong(now) > Long.parseLong(keyDate)) {
            return true;
        }
        return false;
    }

    public static byte[] byteArraysCat(byte[]... buffer) {
        byte[] result = null;
        int index = 0;
        int totalSize = 0;
        // Null or empty input gives null. Null arrays are skipped, so ({1,2}, null, {3}) gives
        // {1,2,3}, and all-null input gives an empty array.
        if (buffer != null && buffer.length > 0) {
            for (byte[] b : buffer) {
                if (b != null) {
                    totalSize += b.length;
                }
            }

            result = new byte[totalSize];
            for (byte[] b : buffer) {
                if (b == null) {
                    continue;
                }
                System.arraycopy(b, 0, result, index, b.length);
                index += b.length;
            }
        }
        return result;
    }

    /**
     * 合并数组
     *
     * @param byte1
     * @param byte2
     * @return
     */
    public static byte[] add(byte[] byte1, byte[] byte2) {
        // A null first array returns the second array itself, not a copy. When byte1 is non-null,
        // byte2 must be non-null as well.
        if (byte1 == null) return byte2;
        byte[] byte3 = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, byte3, 0, byte1.length);
        System.arraycopy(byte2, 0, byte3, byte1.length, byte2.length);
        return byte3;
    }

    /**
     * 截取数组
     *
     * @param src
     * @param begin
     * @param count
     * @return
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs;
        try {
            // Copies count bytes starting at begin, so ({a,b,c,d}, 1, 2) gives {b,c}. A negative
            // count or a range past the end is caught and gives null.
            bs = new byte[count];
            System.arraycopy(src, begin, bs, 0, begin + count - begin);
            return bs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取数据库key
     * @param serverName
     * @return
     */
    public static int getDBKey(String serverName) {
        // The native char is widened to an int.
        return getNativeDBKey(serverName);
    }


    private static native byte[] getNativeAesKeyForNew(String ServerName);

    private static native char getNativeDBKey(String ServerName);

}
