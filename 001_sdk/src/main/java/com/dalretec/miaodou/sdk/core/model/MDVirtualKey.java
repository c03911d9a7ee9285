/*
 * Holds one virtual door key and builds key lists from a server response. parseKeyList maps each
 * entry of the bizobj array that belongs to the given user onto a new MDVirtualKey. getID2 asks
 * the native library for a derived id when id and time are well formed. getDBKey pads an id with
 * zeros the same way MDRecord.createRecord does before encrypting it.
 */
package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 虚拟钥匙解析类。
 *
 */
public class MDVirtualKey implements Serializable {
    public static final String TAG = "MDVirtualKey";

    // 此类的serialVersionUID值
    private static final long serialVersionUID = 8933115158454682238L;

    public static final int BLE_TYPE_NONE         = 0;
    public static final int BLE_TYPE_NRF          = 2;
    public static final int BLE_TYPE_CSR          = 3;
    public static final int BLE_TYPE_CJ           = 4;

    public String id;
    public String id2;
    public String time;             // 虚拟钥匙有效期
    public String address;          // 设备MAC地址
    public String name;
    public String server_id;
    public String server_ssid;
    public String open_password2;
    public String dataPassword;     // 数据密码
    public String userId;
    /**
     * parseKeyList never sets this field, community, userId, appKey or appPackage, so parsed keys
     * keep true here and null in those fields.
     */
    public boolean openNoPassword = true;   // true 表示免密码开锁，false表示密码开锁
    public String community;
    public int type;
    public boolean invalid = false;
    public String appKey;
    public String appPackage;
    public boolean isChecked;

    public static List<MDVirtualKey> parseKeyList(String userId, JSONObject param) {
        List<MDVirtualKey> keyList = new ArrayList<>();
        JSONArray bizObj = AppUtil.getJsonArray(param, "bizobj");

        for (int i=0; i!=bizObj.length(); ++i) {
            JSONObject keyItem = AppUtil.getJsonObject(bizObj, i);
            String resourceUserId = AppUtil.getJsonStringValue(keyItem, "user_id");
            // Entries for other users are skipped. Because userId is dereferenced here, a null
            // userId throws NullPointerException as soon as the array has an entry.
            if (userId.equals(resourceUserId)) {
                MDVirtualKey key = new MDVirtualKey();
                key.id = AppUtil.getJsonStringValue(keyItem, "serial_num");
                key.time = AppUtil.getJsonStringValue(keyItem, "validity");
                key.server_ssid = AppUtil.getJsonStringValue(keyItem, "ssid");
                key.server_id = AppUtil.getJsonStringValue(keyItem, "lock_validity");
                key.dataPassword = AppUtil.getJsonStringValue(keyItem, "private_key");
                key.id2 = AppUtil.getJsonStringValue(keyItem, "serial_nums");
                key.address = AppUtil.getJsonStringValue(keyItem, "mac");
                key.open_password2 = AppUtil.getJsonStringValue(keyItem, "open_pwd");
                key.name = AppUtil.getJsonStringValue(keyItem, "lock_name");
                key.type = AppUtil.getJsonIntegerValue(keyItem, "key_type");
                // A status of 1 marks the key invalid; any other value leaves it valid.
                key.invalid = AppUtil.getJsonIntegerValue(keyItem, "status")==1;
                keyList.add(key);
            }
        }

        return keyList;
    }

    private native byte[] getNativeID2(String id, String time);

    public String getID2() {
        // The native derivation runs only when id and time are both exactly 8 characters.
        // Otherwise, or when the native call returns null, the result is the empty string.
        // Returned bytes are decoded with the platform default charset.
        if (AppUtil.isNotEmpty(id) && id.length() == 8
                && AppUtil.isNotEmpty(time) && time.length() == 8) {
            byte[] bytes = getNativeID2(id, time);
            return bytes==null ? "" : new String(bytes);
        } else {
            return "";
        }
    }

    public static String getDBKey(String id) {
        String str = "0000000000000000000000000000000000000000000000000";
        // Must match the padding in MDRecord.createRecord. Unlike that method, an out-of-range
        // length here throws to the caller instead of yielding null.
        int length = MDNativeKeyUtil.getDBKey(id);
        return id + str.substring(0, length);
    }

}
