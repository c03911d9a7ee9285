/*
 * Encrypts text with AES/ECB/PKCS5Padding into Base64 and reverses the process; any failure is
 * printed and swallowed, and null is returned instead.
 */
package com.dalretec.miaodou.sdk.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptTool {
	
	public static String encryptAES(String content, String key)
	{
		try {
			// The key string's default-charset bytes are used unchanged, so they must be 16, 24 or
			// 32 bytes long, or init throws and null is returned.
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
		    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		    byte[] byteContent = cipher.doFinal(content.getBytes("utf-8"));
		    return Base64Util.encodeBASE64(byteContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return null;
	}
	/**
	 * 得到解密后的内容
	 * 
	 * @param keyBytes
	 * @param encryptedContent
	 */
	public static String getDecryptedContent(byte[] keyBytes , String encryptedContent) {
		// Input that AppUtil.isEmpty rejects comes back unchanged, without any decoding.
		if (AppUtil.isEmpty(encryptedContent))
			return encryptedContent;

		// 先解base64
		byte[] encData = Base64Util.decodeBASE64(encryptedContent);

		try {
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			 Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			 cipher.init(Cipher.DECRYPT_MODE, key);
			 cipher.getBlockSize();
			 byte[] original = cipher.doFinal(encData);
			 // The plaintext is decoded with the platform default charset.
			 return new String(original);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
	}
}
