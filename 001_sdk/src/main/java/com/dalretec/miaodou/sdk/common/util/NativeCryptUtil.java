/*
 * Wraps four native routines for symmetric encryption. The String and byte entry points turn the
 * seed into bytes and fit it to a 16-byte key in encryptRaw or decryptRaw. They then hand the key,
 * the data and the data length to nativeEncrypt or nativeDecrypt. The String encrypt returns
 * uppercase hex, and the String decrypt parses its argument as hex. encryptEncode and
 * decryptDecode pass both strings straight to native code without fitting the key.
 */
package com.dalretec.miaodou.sdk.common.util;

public class NativeCryptUtil {


    /**
     * 加密
     */
    public static String encrypt(String seed, String cleartext) throws Exception {

        byte[] rawKey = seed.getBytes();
        byte[] result = encryptRaw(rawKey, cleartext.getBytes());
        String str = toHex(result);
        // Hex output always has an even length, but it is padded with '0' characters to a multiple
        // of 16 characters. For example, 17 result bytes give 34 characters; 34 % 16 = 2, so 14
        // zeros are appended for 48. The 49-character pad string covers the 15 ever needed.
        if (str.length() % 16 != 0) {
            String s = "0000000000000000000000000000000000000000000000000";
            str = str
                    + s.substring(0, 16 - str.length() % 16);
        }
        return str;
    }

    public static byte[] encrypt(String seed, byte[] cleartext) throws Exception {

        byte[] rawKey = seed.getBytes();
        return encryptRaw(rawKey, cleartext);
    }

    public static String encryptEncode(String seed, String cleartext) {
        return nativeEncryptEncode(seed, cleartext);
    }

    /**
     * 解密
     */
    public static String decrypt(String seed, String encrypted) throws Exception {

        byte[] rawKey = seed.getBytes();
        byte[] enc = toByte(encrypted);
        byte[] result = decryptRaw(rawKey, enc);
        // The decrypted bytes are decoded with the platform default charset, the same one getBytes
        // uses for the seed and the cleartext.
        return new String(result);
    }

    public static byte[] decrypt(String seed, byte[] enc) throws Exception {

        byte[] rawKey = seed.getBytes();
        return decryptRaw(rawKey, enc);
    }

    public static String decryptDecode(String seed, String encrypted) {
        return nativeDecryptDecode(seed, encrypted);
    }

    private static byte[] encryptRaw(byte[] seed, byte[] cleartext)
            throws Exception {
        byte[] rawKey;
        // A null seed or null data returns null without calling native code. The key is cut or
        // zero-filled to exactly 16 bytes: a 3-byte seed gets 13 zero bytes after it, and a
        // 20-byte seed keeps only its first 16.
        if (seed != null && cleartext != null) {
            rawKey = new byte[16];
            for (int i = 0; i < 16; i++) { // 对密钥长度进行补0到16位,即16个字节
                if (i < seed.length) {
                    rawKey[i] = seed[i];
                } else {
                    rawKey[i] = 0;
                }
            }
            return nativeEncrypt(rawKey, cleartext, cleartext.length);
        }
        return null;
    }

    private static byte[] decryptRaw(byte[] seed, byte[] encrypted)
            throws Exception {
        byte[] rawKey;
        if (seed != null && encrypted != null) {
            rawKey = new byte[16];
            for (int i = 0; i < 16; i++) { // 对密钥长度进行补0到16位,即16个字节
                if (i < seed.length) {
                    rawKey[i] = seed[i];
                } else {
                    rawKey[i] = 0;
                }
            }
            return nativeDecrypt(rawKey, encrypted, encrypted.length);
        }
        return null;
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    public static byte[] toByte(String hexString) {
    	 // Reads two characters per byte, so an odd trailing character is ignored. Each pair is
    	 // parsed in base 16: "FF" gives 255, which byteValue wraps to -1. A pair that is not hex
    	 // throws NumberFormatException.
    	 int len = hexString.length() / 2;
         byte[] result = new byte[len];
         for (int i = 0; i < len; i++)
             result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
         return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (byte b : buf) {
            appendHex(result, b);
        }
        return result.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking with 0x0f after the shift drops the sign extension of negative bytes, so -1 maps
        // to "FF" rather than to a negative index.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    private static native byte[] nativeEncrypt(byte[] seed, byte[] clear, int clearLength);

    private static native byte[] nativeDecrypt(byte[] seed, byte[] cipher, int cipherLength);

    private static native String nativeEncryptEncode(String seed, String clear);

    private static native String nativeDecryptDecode(String seed, String cipher);

}
