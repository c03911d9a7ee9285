/*
 * Keeps the logged-in user's server response on the device and rebuilds an MDUser from it.
 * cacheMDUserInfo encrypts the whole JSON response with a per-install key kept in preferences and
 * stores the result. getUserInfo decrypts and parses that stored text on demand and holds the user
 * in a static cache. Both methods share the two preference entries and mCurrentUser, and each
 * successful save resets the cache so the next getUserInfo reads the new data.
 */
package com.dalretec.miaodou.sdk.core.model;

import android.content.Context;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.DateUtil;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.common.util.PreferenceUtil;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户实体类
 */
public class MDUser implements Serializable {
    // 此类的serialVersionUID值
    private static final long serialVersionUID = -9074516287065236255L;

    /**
     * Preference names for the encrypted user JSON and for the key that encrypts it; both methods
     * must use the same pair, or stored data cannot be read back.
     */
    private static final String PREFS_USER_INFO = "md_user_info";
    private static final String PREFS_USER_INFO_KEY = "md_user_info_key";
    /**
     * Cache read first by getUserInfo. Saving new info or null info clears it.
     */
    private static volatile MDUser mCurrentUser;

    // 用户Id
    private String userId;

    // 手机号
    private String phoneNumber;

    // 设备Token
    private String deviceToken;

    // 添加时间
    private String addTime;

    // 更新时间
    private String updateTime;

    // 用户Token
    private String userToken;

    public String getUserId() {
        return userId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getAddTime() {
        return addTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUserToken() {
        return userToken;
    }

    public static void cacheMDUserInfo(Context context, JSONObject userInfo) {
        if (userInfo == null) {
            // A null response logs the user out: the cache and the stored text are cleared, but
            // the key entry is kept for the next save to reuse.
            mCurrentUser = null;
            PreferenceUtil.setPrefString(context, PREFS_USER_INFO, "");
        } else {
            int errorCode = AppUtil.getJsonIntegerValue(AppUtil.getJsonObject(userInfo, "status"), "error_code", -1);
            // Only a response whose status.error_code is 0 is stored; a missing status reads as
            // -1, so a failed response leaves the previous user in place.
            if (errorCode == 0) {
                String key = PreferenceUtil.getPrefString(context, PREFS_USER_INFO_KEY, "");
                if (TextUtils.isEmpty(key)) {
                    // The key is built once, from four native-supplied chars plus the current
                    // date, and then persisted; later saves reuse it, so stored data stays
                    // decryptable.
                    key = MDNativeKeyUtil.getFourChars() + DateUtil.getDate(new Date(), DateUtil.datePattern2);
                    PreferenceUtil.setPrefString(context, PREFS_USER_INFO_KEY, key);
                }
                String value = NativeCryptUtil.encryptEncode(key, userInfo.toString());
                PreferenceUtil.setPrefString(context, PREFS_USER_INFO, value);
                mCurrentUser = null;
            }
        }
    }

    public static MDUser getUserInfo(Context context) {
        if (mCurrentUser != null) return mCurrentUser;

        String key = PreferenceUtil.getPrefString(context, PREFS_USER_INFO_KEY, "");
        String value = PreferenceUtil.getPrefString(context, PREFS_USER_INFO, "");

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            mCurrentUser = null;
            return mCurrentUser;
        }

        try {
            JSONObject userInfo = new JSONObject(NativeCryptUtil.decryptDecode(key, value));
            mCurrentUser = parseMDUser(userInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mCurrentUser;
    }

    // 解析MDUser对象
    private static MDUser parseMDUser(JSONObject userInfo) {
        int errorCode = AppUtil.getJsonIntegerValue(AppUtil.getJsonObject(userInfo, "status"), "error_code", -1);
        // cacheMDUserInfo stores only code-0 responses, so data it wrote passes this check; any
        // other code yields null.
        if (errorCode == 0) {
            // 解析用户信息
            JSONObject bizObj = AppUtil.getJsonObject(userInfo, "bizobj");
            MDUser user = new MDUser();
            user.userId = AppUtil.getJsonStringValue(bizObj, "user_id");
            user.phoneNumber = AppUtil.getJsonStringValue(bizObj, "mobile");
            // The device token is filled from the response's mac field.
            user.deviceToken = AppUtil.getJsonStringValue(bizObj, "mac");
            user.addTime = AppUtil.getJsonStringValue(bizObj, "add_time");
            user.updateTime = AppUtil.getJsonStringValue(bizObj, "upadte_time");
            user.userToken = AppUtil.getJsonStringValue(bizObj, "token");

            return user;
        } else {
            return null;
        }
    }
}
