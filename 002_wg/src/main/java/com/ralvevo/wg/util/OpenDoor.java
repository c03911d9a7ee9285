/*
 * Initialises the door SDK and loads the saved keys into it; callers must run init before the
 * open-door screen reads MiaodouKeyAgent.keyList.
 */
package com.ralvevo.wg.util;

import android.app.Activity;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名:OpenDoor
 * 说明:一键开门的SDK初始化，把登录时保存的钥匙交给SDK
 */
public class OpenDoor {
	/** 是否允许摇一摇开门(设置界面的开关) */
	public static boolean YYYOPENDOOR = true;

	/**
	 * 初始化SDK、蓝牙和摇一摇，把保存的钥匙(SPUtils "keys")做成虚拟钥匙放入keyList
	 */
	public static void init(Activity activity) {
		MiaodouKeyAgent.init(activity);
		MiaodouKeyAgent.registerBluetooth(activity);
		MiaodouKeyAgent.setNeedSensor(YYYOPENDOOR);
		List<MDVirtualKey> keys = new ArrayList<MDVirtualKey>();
		// Every key is made for this one saved user id.
		String yhid = SPUtils.get(activity, "yhid", "").toString();
		try {
			// "keys" holds a JSON array of objects with name, community and key; the default "[]"
			// gives an empty list.
			JSONArray array = new JSONArray(SPUtils.get(activity, "keys", "[]").toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject key = array.getJSONObject(i);
				keys.add(MiaodouKeyAgent.makeVirtualKey(activity, yhid,
						key.getString("name"), key.getString("community"),
						key.getString("key")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The list is replaced even when empty, so OpenDoorFragment then shows its no-key layout.
		MiaodouKeyAgent.keyList = keys;
	}
}
