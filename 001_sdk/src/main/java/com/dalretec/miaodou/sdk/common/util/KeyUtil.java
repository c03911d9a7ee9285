/*
 * Recognises device network and Bluetooth names, derives hex key strings from names, checks key
 * expiry and membership in MiaodouKeyAgent.keyList, and handles hex and byte arrays. Key
 * derivation picks fixed positions out of a name and hex-encodes them through AesCrypto.toHex. The
 * name checks test either a fixed layout or a substring, and some overloads also require a signal
 * level above -75.
 */
package com.dalretec.miaodou.sdk.common.util;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeyUtil {
    public static final String TAG = "KeyUtil";
    public static final String zeroString = "0000000000000000000000000000000000000000000000000";

    /**
     * 检测字符串 是否 手机号码
     */
    public static boolean isCellphone(String str) {
    	// The whole string must match: an eleven-digit number whose first three digits fall in the
    	// listed prefixes.
    	Pattern p = Pattern.compile("^((13[0-9])|(14[5,7])|(15[^4,\\D])|(17[0,6-8])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(str);

        if (m.matches()) {
            return true;
        }
        return false;
    }

    public static String getFourChars() {
        // Math.random() stays below 1, so the value runs from 0 to 65534 and is formatted as four
        // uppercase hex digits; 255 gives "00FF".
        double d = (Math.random() * 65535);
        return String.format("%04X", (int) d);
    }

    public static int getSSIDLength(String origin) {
        int len = 0;
        char[] chars = origin.toCharArray();
        // Characters from 19968 to 40891 count as three and all others as one, so "ab" plus one
        // such character gives 5.
        for (char c : chars) {
            if (isChineseChar(c)) {
                len += 3;
            } else {
                len++;
            }
        }
        return len;
    }

    private static boolean isChineseChar(char c) {
        if ((c >= 19968 && c <= 40891)) {
            return true;
        }
        return false;
    }

    public static String getAESKey(String ssid) {
        // The ssid needs at least 31 default-charset bytes, because offset 30 is read; the eight
        // picked bytes become a 16-character hex string.
        byte[] origin = ssid.getBytes();
        byte[] bs = new byte[8];
        bs[0] = origin[10];
        bs[1] = origin[2];
        bs[2] = origin[20];
        bs[3] = origin[30];
        bs[4] = origin[17];
        bs[5] = origin[24];
        bs[6] = origin[26];
        bs[7] = origin[19];
        return AesCrypto.toHex(bs);
    }
    public static String getAESKeyForNew(String servername) {
    	// Returns null for a name AppUtil.isNotEmpty rejects or one shorter than 8 characters.
    	if(AppUtil.isNotEmpty(servername)&&servername.length()>=8){
    		char[] reversed = new char[servername.length()];
    		char[] origin = new char[8];
    		for(int i=0;i<servername.length();i++){
    			reversed[i]=servername.charAt(servername.length()-i-1);
    		}
    		// Picks eight characters from the reversed name: "ABCDEFGH" reverses to "HGFEDCBA",
    		// yields "DFEHCABG", and its bytes hex-encode to "4446454843414247".
    		origin[0] = reversed[4];
            origin[1] = reversed[2];
            origin[2] = reversed[3];
            origin[3] = reversed[0];
            origin[4] = reversed[5];
            origin[5] = reversed[7];
            origin[6] = reversed[6];
            origin[7] = reversed[1];
            return AesCrypto.toHex(new String(origin));
    	}
    	
       return null;
    }
    public static boolean checkSSID(String ssid) {
        // A matching ssid is exactly 32 characters long, with '&' at index 3, '|' at index 8 and
        // '~' at index 15.
        if ((ssid.length() == 32) && (ssid.substring(3, 4).equals("&")) && (ssid.substring(8, 9).equals("|"))
                && (ssid.substring(15, 16).equals("~"))) {
            return true;
        }
        return false;
    }

    public static boolean checkSSID(String ssid, int level) {
        // Here the weighted length from getSSIDLength must be 32, while the real length must be at
        // least 16 so the substring checks cannot run past the end.
        if ((getSSIDLength(ssid) == 32) && ssid.length() >= 16 && (ssid.substring(3, 4).equals("&")) 
        		&& (ssid.substring(8, 9).equals("|"))
                && ssid.substring(15, 16).equals("~")
                && level > -75) {
            return true;
        }
        return false;
    }
    public static boolean checkNewSSID(String ssid) {
        // These substring checks are case-sensitive and return false for names AppUtil.isNotEmpty
        // rejects.
        if (AppUtil.isNotEmpty(ssid)&&(ssid.indexOf("SmartKey") != -1)) {
            return true;
        }
        return false;
    }
    public static boolean checkMiaodouSSID(String ssid) {
        if (AppUtil.isNotEmpty(ssid)&&(ssid.indexOf("MiaoDou") != -1)) {
            return true;
        }
        return false;
    }
    public static boolean checkMDSSID(String ssid) {
        if (AppUtil.isNotEmpty(ssid)&&(ssid.indexOf("MD") != -1)) {
            return true;
        }
        return false;
    }
    public static boolean checkMiaodouSSID(String ssid, int level) {
        if (AppUtil.isNotEmpty(ssid)&&(ssid.indexOf("MiaoDou") != -1)&& level > -75) {
            return true;
        }
        return false;
    }
    public static boolean checkNewSSID(String ssid, int level) {
        if (AppUtil.isNotEmpty(ssid)&&(ssid.indexOf("SmartKey") != -1)&& level > -75) {
            return true;
        }
        return false;
    }

    public static boolean checkBindDevice(String name) {
    	if(AppUtil.isNotEmpty(name)){
    		if(name.startsWith("SK_BLZX_")){
    			return true;
    		}
    	}
        return false;
    }
    public static boolean isBluetooth(String ssid) {
    	if(AppUtil.isNotEmpty(ssid)){
    		// split drops trailing empty parts, so "SK_BLZX_01" gives three parts and passes,
    		// while "A__" gives one part and fails.
    		String[] names = ssid.split("_");
    		if(names.length>2){
    			return true;
    		}
    	}
        return false;
    }

    public static boolean isDelay(MDVirtualKey virtualKey) {
        String systemTime = DateUtil.getDate(new Date(System.currentTimeMillis()), DateUtil.myPattern);
        // Only the first eight characters of the formatted current time and of virtualKey.time are
        // compared as numbers, and a shorter time is used whole; both must be digits there or
        // parseLong throws.
        systemTime = systemTime.substring(0, 8);
        String virtTime = virtualKey.time;
		if(virtualKey.time != null && virtualKey.time.length()>8){
			 virtTime = virtualKey.time.substring(0, 8);
		}
        // A time that AppUtil.isNotEmpty rejects never counts as delayed.
        if (AppUtil.isNotEmpty(virtualKey.time)) {
            
            if (Long.parseLong(systemTime) > Long.parseLong(virtTime)) {
                return true;
            }
        }
        return false;
    }

    public static boolean match(MDVirtualKey vk) {
        // Linear scan that returns true once any stored key with a non-empty server_id equals
        // vk.server_id; null entries are skipped.
        for (int i = 0; i < MiaodouKeyAgent.keyList.size(); i++) {
            MDVirtualKey tmpVirtualKey = MiaodouKeyAgent.keyList.get(i);
            if (tmpVirtualKey != null) {
                if(AppUtil.isNotEmpty(tmpVirtualKey.server_id)){
                	 if (tmpVirtualKey.server_id.equals(vk.server_id)) {
                		 return true;
                	 }
                }
            }
        }
        return false;
    }

    /**
     * byte[] 转 string
     * 
     * @param byteString
     * @return
     */
    public static String byte2hex(byte[] byteString) { // 一个字节的数，
        // 转成16进制字符串
        StringBuilder sb = new StringBuilder("");

        // Unlike AesCrypto.toHex, null or empty input gives null, and the digits are lowercase,
        // two per byte: 10 becomes "0a" and -1 becomes "ff".
        if (byteString == null || byteString.length <= 0)
            return null;

        for (int i = 0; i < byteString.length; i++) {
            int v = byteString[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * string 转 byte[]
     * 
     * @param hexString
     * @return
     */
    public static byte[] hex2byte(String hexString) {
        byte[] s = null;
        if (hexString == null || hexString.equals("")) {
            return s;
        }
        // Upper-casing lets lowercase digits map through hexCharToNibble; "0aff" gives bytes 0x0A
        // and 0xFF, and an odd trailing character is ignored.
        hexString = hexString.toUpperCase();
        int hexlen = hexString.length();
        int len = hexlen / 2;

        char[] hkey = hexString.toCharArray();
        s = new byte[len];
        for (int i = 0; i < len; i++) {
            int p = 2 * i;
            s[i] = (byte) (hexCharToNibble(hkey[p]) << 4 | hexCharToNibble(hkey[p + 1]));
        }
        return s;
    }

    private static byte hexCharToNibble(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static byte[] arraycat(byte[]... buffer) {
        if (null == buffer || buffer.length <= 0)
            return null;
        int length_byte = 0;
        // The first pass sizes the result and the second copies; null arrays are skipped in both,
        // so arraycat(a, null, b) equals a followed by b.
        for (int i = 0; i < buffer.length; i++) {
            if (null != buffer[i]) {
                length_byte += buffer[i].length;
            }
        }
        byte[] content_byte = new byte[length_byte];
        int destPos = 0;
        for (int i = 0; i < buffer.length; i++) {
            if (null == buffer[i]) {
                continue;
            }
            System.arraycopy(buffer[i], 0, content_byte, destPos, buffer[i].length);
            destPos += buffer[i].length;
        }
        return content_byte;
    }

    public static byte[] add(byte[] data1, byte[] data2) {
        // When data1 is null, data2 itself is returned, not a copy.
        if (data1 == null) {
            return data2;
        }
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    public static byte[] subBytes(byte[] src, int begin, int length) {
        // A negative length or a range past the end of src is caught, printed and turned into
        // null.
        try {
            byte[] bs = new byte[length];
            for (int i = begin; i < begin + length; i++)
                bs[i - begin] = src[i];
            return bs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getDBKey(String id) {
        // Returns how many bytes pad id up to the next multiple of 16, capped at 32: length 10
        // gives 6, 20 gives 12, and 16 gives 0.
        if (id.length() > 32) {
            // Longer ids are cut to 32 characters, so this branch always returns 0.
            id = id.substring(0, 32);
            return 32 - id.length();
        }

        int keylen = id.length();
        if (keylen % 16 == 0) {
            return 0;
        }
        if (keylen < 16) {
            return 16 - keylen;
        }

        return 32 - keylen;
    }
}
