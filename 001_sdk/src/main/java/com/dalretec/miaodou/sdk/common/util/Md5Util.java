/*
 * Hashes the UTF-8 bytes of a string with MD5 and turns the 16-byte digest into hex text through
 * AesCrypto.toHex.
 */
package com.dalretec.miaodou.sdk.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具类
 */
public class Md5Util {

    /**
     * @return 字符串 UTF-8 字节的 MD5，大写十六进制
     */
    public static String md5_encrypt(String str) {
        try {
            // str must not be null, because getBytes on null throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            return AesCrypto.toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is wrapped as an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
