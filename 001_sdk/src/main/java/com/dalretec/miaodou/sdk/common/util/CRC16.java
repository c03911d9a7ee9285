/*
 * Computes a 16-bit checksum over the characters of a string and renders it as at least four
 * uppercase hex digits.
 */
package com.dalretec.miaodou.sdk.common.util;

public class CRC16 {
	
	/**
	 * Only the first len characters are read, so len must not exceed str.length(); both halves
	 * start at 0xFF, and each character is folded into them with shifts and masks.
	 */
	public static String getCRC16(String str,int len){
		char[] buffer = str.toCharArray();
		/** CRC16校验码 高8位 */
		char high = 0x00FF;
		/** CRC16校验码低8位 */
		char low = 0x00FF;
		/** 计算校验码 */
		for (int counter = 0; counter < len; counter++) {
			char mixed = (char) (high ^ buffer[counter]);
			char folded = (char) (mixed ^ (mixed >> 4));
			char swapped = (char) ((folded << 4) | (folded >> 4));
			high = (char) ((char) (low ^ (((swapped << 2) | (swapped >> 6)) & 0x1F)) ^ (swapped & 0xF0));
			low = (char) (folded ^ (((swapped << 1) | (swapped >> 7)) & 0xE0));
		}
		return parseCrcNumber(high << 8 | low);
	}
	
	public static String parseCrcNumber(int crc) {
		String hexString = Integer.toHexString(crc).toUpperCase();
		int len = hexString.length();
		// Left-pads short results with zeros, so 0xAB becomes "00AB"; longer strings are returned
		// unpadded.
		if (len < 4) {
			int complement = 4 - len;
			StringBuilder sBuilder = new StringBuilder();
			for (int i = 0; i < complement; i++) {
				sBuilder.append("0");
			}
			return sBuilder.toString() + hexString;
		}
		return hexString.toUpperCase();
	}

}
