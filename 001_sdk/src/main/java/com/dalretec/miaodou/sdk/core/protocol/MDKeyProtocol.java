/*
 * Builds encrypted request frames for a virtual key and decodes the device's replies to them. Each
 * getRequestFor... method gets an AES key string from KeyUtil and passes it, with a new
 * four-character value, to a fresh NewKeyPacket, which produces the bytes for one frame type.
 * Replies go through getData. It passes the raw bytes, the key's server SSID, a two-character
 * frame type and, for open only, the data password to a native parser, and returns the decoded
 * text. The parse methods then read fixed character positions of that text. The first character
 * acts as a status, and "0" means success.
 */
package com.dalretec.miaodou.sdk.core.protocol;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.BlzxException;
import com.dalretec.miaodou.sdk.common.util.KeyUtil;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.common.util.Md5Util;
import com.dalretec.miaodou.sdk.core.api.NewKeyPacket;
import com.dalretec.miaodou.sdk.core.http.SocketClient;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

public class MDKeyProtocol {

	private static final String TAG = Logger.makeLogTag("KeyProtocol");

	private static MDKeyProtocol instance;

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static MDKeyProtocol getInstance() {
		if (instance == null) {
			instance = new MDKeyProtocol();
		}
		return instance;
	}

	private MDKeyProtocol() {
	}

	public byte[] getRequestForBind(String server_id, String server_name,
									String phone, String name, String address) {
		String AESKey = KeyUtil.getAESKeyForNew(server_id);
		return new NewKeyPacket(KeyUtil.getFourChars(), AESKey).getBindPacket(
				server_name, phone, name, address);
	}

	public byte[] getRequestForBindStatus(String server_id, int status) {
		String AESKey = KeyUtil.getAESKeyForNew(server_id);
		return new NewKeyPacket(KeyUtil.getFourChars(), AESKey)
				.getBindStatusPacket(status);
	}

	/**
	 * The encryption key comes from the server_id argument, while the packet fields come from the
	 * key object itself.
	 */
	public byte[] getRequestForAddTime(String server_id, MDVirtualKey key) {
		String AESKey = KeyUtil.getAESKeyForNew(server_id);
		return new NewKeyPacket(KeyUtil.getFourChars(), AESKey).getAddTimePacket(
				key.server_id, key.id2, key.time);
	}

	public byte[] getRequestForOpen(MDVirtualKey virtualKey) {
		// The open frame carries an MD5 digest of server_id followed by id2. Its AES key is
		// derived from server_ssid, not from a server id as in the bind and add-time requests.
		String data_encrypt = Md5Util.md5_encrypt(virtualKey.server_id + virtualKey.id2);
		String AESKey = KeyUtil.getAESKeyForNew(virtualKey.server_ssid);
		return new NewKeyPacket(KeyUtil.getFourChars(), AESKey).getOpenPacket(
				data_encrypt, virtualKey.id2, virtualKey.time,
				virtualKey.dataPassword);
	}

	/**
	 * 获取查询帧的协议
	 */
	public byte[] getRequestForAsk(MDVirtualKey virtualKey) {
		String AESKey = KeyUtil.getAESKeyForNew(virtualKey.server_ssid);
		return new NewKeyPacket(KeyUtil.getFourChars(), AESKey).getQueryPacket();
	}

	/**
	 * 获取断开连接帧的协议
	 */
	public byte[] getRequestForDisConnect(MDVirtualKey virtualKey) {
		String AESKey = KeyUtil.getAESKeyForNew(virtualKey.server_ssid);
		return new NewKeyPacket(KeyUtil.getFourChars(), AESKey).getDiscPacket();
	}

	@SuppressWarnings("unused")
	private SocketClient getSocketClient() {
		return new SocketClient("192.168.1.1", 3161);
	}

	/**
	 * Reads a "1F" reply. On status "0" it returns the eight characters at positions 9 to 16, the
	 * same slice that parseBind treats as the key's time.
	 */
	public String parseAddTime(byte[] responseResultTxt, String ssid) {
		String result = getData(responseResultTxt, ssid, "1F", "");
		if (AppUtil.isNotEmpty(result) && result.substring(0, 1).equals("0")) {
			return result.substring(9, 17);
		}
		return null;
	}

	/**
	 * Splits a bind reply into fields: one status character, an 8-character id, an 8-character
	 * time, a variable-length SSID part, a 32-character server id, an 8-character data password
	 * and a 32-character community.
	 */
	private MDVirtualKey parseBind(String result, String requestStatus, int bindStatus) {
		MDVirtualKey virtualKey = new MDVirtualKey();
		virtualKey.id = result.substring(1, 9).toUpperCase();
		virtualKey.time = result.substring(9, 17);

		// length of the ssid part between the time field and the server id
		int ssidLength = result.length() - 1 - 8 - 8 - 32 - 8 - 32;
		// For a 120-character result the SSID part is 120 - 89 = 31 characters at positions 17 to
		// 47. The server id then sits at 48 to 79, the password at 80 to 87, and the community is
		// the last 32 characters.
		String ssidPart = result.substring(17, 17 + ssidLength);
		String[] parts = ssidPart.split("_");
		// With four or more underscore-separated parts, the first three form the SSID, the fourth
		// is the address and an optional fifth is the name. An address of twelve X characters
		// becomes empty. With fewer parts, the whole part is the SSID.
		if (parts.length > 3) {
			virtualKey.server_ssid = parts[0] + "_" + parts[1] + "_" + parts[2];
			virtualKey.address = parts[3];
			if (virtualKey.address.equals("XXXXXXXXXXXX")) {
				virtualKey.address = "";
			}
			if (parts.length >= 5) {
				virtualKey.name = parts[4];
			}
		} else {
			virtualKey.server_ssid = ssidPart;
		}
		virtualKey.server_id = result.substring(17 + ssidLength, 17 + ssidLength + 32);
		virtualKey.dataPassword = result.substring(17 + ssidLength + 32, 17 + ssidLength + 32 + 8);
		virtualKey.id2 = virtualKey.getID2();
		virtualKey.community = result.substring(17 + ssidLength + 32 + 8);

		// The bind status picks the BLE chip type. Status 4 or 5 gives NRF and 6 or 7 gives CSR,
		// but only when requestStatus is "1"; otherwise the type is NONE. Status 8 or 9 always
		// gives CJ. Any other status leaves type unassigned here.
		if (bindStatus == 4 || bindStatus == 5) {
			if (AppUtil.isNotEmpty(requestStatus) && requestStatus.equals("1")) {
				virtualKey.type = MDVirtualKey.BLE_TYPE_NRF;
			} else {
				virtualKey.type = MDVirtualKey.BLE_TYPE_NONE;
			}
		} else if (bindStatus == 6 || bindStatus == 7) {
			if (AppUtil.isNotEmpty(requestStatus) && requestStatus.equals("1")) {
				virtualKey.type = MDVirtualKey.BLE_TYPE_CSR;
			} else {
				virtualKey.type = MDVirtualKey.BLE_TYPE_NONE;
			}
		} else if (bindStatus == 8 || bindStatus == 9) {
			virtualKey.type = MDVirtualKey.BLE_TYPE_CJ;
		}
		return virtualKey;
	}

	/**
	 * Returns the first character of an open reply whatever its value, so callers see the raw
	 * status. Returns null when decoding fails.
	 */
	public String parseOpen(byte[] responseResultTxt, MDVirtualKey virtualKey) {
		String result = getData(responseResultTxt, virtualKey.server_ssid,
				"1C", virtualKey.dataPassword);

		if (AppUtil.isNotEmpty(result)) {
			return result.substring(0, 1);
		}
		return null;
	}

	public String parseAsk(byte[] responseResultTxt, String ssid) {
		String result = getData(responseResultTxt, ssid, "1D",
				"");
		if (AppUtil.isNotEmpty(result) && result.substring(0, 1).equals("0")) {
			// On success, returns the single character that follows the status.
			return result.substring(1, 2);
		}
		return null;
	}

	public boolean parseDisconnect(byte[] responseResultTxt, MDVirtualKey virKey) {
		String result = getData(responseResultTxt, virKey.server_ssid,
				"1E", "");
		if (AppUtil.isNotEmpty(result) && result.substring(0, 1).equals("0")) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same check as the other parseAddTime. It writes the id (not upper-cased, unlike
	 * parseBind) and the time into the given key and returns that same object.
	 */
	public MDVirtualKey parseAddTime(byte[] responseResultTxt,
									 MDVirtualKey virtualKey, String ssid) {
		String result = getData(responseResultTxt, ssid, "1F", "");
		if (AppUtil.isNotEmpty(result) && result.substring(0, 1).equals("0")) {
			virtualKey.id = result.substring(1, 9);
			virtualKey.time = result.substring(9, 17);
			return virtualKey;
		}
		return null;
	}

	/**
	 * 获取蓝牙钥匙
	 *
	 * @return index (index of the key in MiaodouKeyAgent.keyList)
	 */
	public int getUsefulItem(String ssid, byte[] resultMsg) throws BlzxException {
		// index initial value
		int index = -1;

		// Compares the 32 characters at positions 2 to 33 of a "1D" query reply with each
		// server_id in MiaodouKeyAgent.keyList, and the first match wins. The result is -1 when
		// nothing matches, when the status is not "0", or when the reply cannot be decoded.
		String result = getData(resultMsg, ssid, "1D", "");
		if (AppUtil.isNotEmpty(result)) {

			for (int i = 0; i < MiaodouKeyAgent.keyList.size(); i++) {
				if (result.substring(0, 1).equals("0")
						&& MiaodouKeyAgent.keyList.get(i).server_id.equals(result.substring(2, 34))) {

					index = i;
					return index;
				}
			}


		}
		return index;
	}

	/**
	 * 判断钥匙的有效性
	 */
	public boolean getUsefulItem(MDVirtualKey key, String ssid, byte[] resultMsg) throws BlzxException {
		boolean result = false;
		String resultString = getData(resultMsg, ssid, "1D", "");
		// Applies the same test as the index version, but to one key only.
		if (AppUtil.isNotEmpty(resultString) && resultString.substring(0, 1).equals("0") && key.server_id.equals(resultString.substring(2, 34))) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns null for a null response and when the native parser returns null. Otherwise the
	 * bytes become a String in the platform default charset. The frame types used in this class
	 * are "1C" open, "1D" query, "1E" disconnect and "1F" add time.
	 */
	public String getData(byte[] response, String server_ssid, String frame_type, String data_password) {
		// 判断参数有效性
		if (response == null) {
			Logger.LOGE("KeyProtocol", "target device response null");
			return null;
		}

		// java 解析 接受到的数据
		byte[] Result = parseNativeOpenData(response, response.length, server_ssid, frame_type, data_password);

		// java 处理返回得到得字节数组
		if (Result != null) {
			String nativeParseOpenData = new String(Result);
			Logger.LOGD(TAG, "nativeParseOpenData = |" + nativeParseOpenData + "|");
			return nativeParseOpenData;
		} else {
			Logger.LOGE(TAG, "parse response error");
			return null;
		}
	}


	/**
	 * native解析方法
	 */
	private native byte[] parseNativeOpenData(byte[] byteArray, int length, String server_ssid, String frame_type, String data_password);
}
