/*
 * Encrypts and decrypts with AES in ECB mode without padding, after turning a seed string into a
 * 16-byte key, and converts between byte arrays and uppercase hex. The String overloads hex-encode
 * the ciphertext on the way out and hex-decode it on the way in, while the byte[] overloads pass
 * bytes straight through. No padding is applied, so the input length must be a multiple of 16
 * bytes or doFinal throws.
 */
package com.dalretec.miaodou.sdk.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密类
 */
public class AesCrypto {

	public static String encrypt(String seed, String cleartext) throws Exception {
		// The seed's bytes in the platform default charset become the key; seed "abc" gives 61 62
		// 63 followed by thirteen zero bytes.
		byte[] rawKey = seed.getBytes();
		byte[] result = aesEncrypt(rawKey, cleartext.getBytes());
		return toHex(result);
	}
	public static byte[] encrypt(String seed, byte[] cleartext) throws Exception {
		byte[] rawKey = seed.getBytes();
		return aesEncrypt(rawKey, cleartext);
	}

	public static String decrypt(String seed, String encrypted)
			throws Exception {
		byte[] rawKey =  seed.getBytes();
		byte[] enc = toByte(encrypted);
		byte[] result = aesDecrypt(rawKey, enc);
		return new String(result);
	}
	public static byte[] decrypt(String seed, byte[] encrypted)
			throws Exception {
		byte[] rawKey =  seed.getBytes();
		return aesDecrypt(rawKey, encrypted);
	}
	private static byte[] aesEncrypt(byte[] keyBytes, byte[] clear) throws Exception {
		// key is cut or zero-padded to 16 bytes
		byte[] paddedKey= new byte[16];
		for(int i=0;i<16;i++){
			if(i>=keyBytes.length){
				paddedKey[i]=0;
			}else{
				paddedKey[i]=keyBytes[i];
			}
		}
		SecretKeySpec skeySpec = new SecretKeySpec(paddedKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(clear);
	}

	private static byte[] aesDecrypt(byte[] keyBytes, byte[] encrypted) throws Exception {
		// Same cut-or-pad rule as aesEncrypt, so a seed decrypts what it encrypted.
		byte[] paddedKey= new byte[16];
		for(int i=0;i<16;i++){
			if(i>=keyBytes.length){
				paddedKey[i]=0;
			}else{
				paddedKey[i]=keyBytes[i];
			}
		}

		SecretKeySpec skeySpec = new SecretKeySpec(paddedKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		
		return cipher.doFinal(encrypted);
	}


	public static String toHex(String txt) {
		return toHex(txt.getBytes());
	}

	public static String fromHex(String hex) {
		return new String(toByte(hex));
	}

	public static byte[] toByte(String hexString) {
		// Each pair of characters becomes one byte and an odd trailing character is ignored, so
		// "0AF" yields the single byte 0x0A.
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
		for (int i = 0; i < buf.length; i++) {
			appendHexByte(result, buf[i]);
		}
		return result.toString();
	}

	private final static String HEX = "0123456789ABCDEF";
	private static void appendHexByte(StringBuffer buf, byte b) {
		// Masking after the shift handles negative bytes, so -1 (0xFF) becomes "FF" rather than a
		// sign-extended value.
		buf.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}
}
