/*
 * Builds an open-door record from a virtual key. createRecord copies the key's address, name,
 * community and app fields and stamps both time fields with the current clock. It stores an
 * encrypted form of the zero-padded key id, encrypted with the key's server_id. It returns null
 * for a null key or for any exception along the way.
 */
package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;

import java.io.Serializable;

/**
 * 开门记录。
 *
 */
public class MDRecord implements Serializable {
    // 此类的serialVersionUID值
    private static final long serialVersionUID = 696571182732276053L;

    public String macAddress;           // 蓝牙Mac地址
    public String name;                 // 门锁名称
    public String serverId;
    public String openTime;             // 开门时间
    public String systemTime;           // 系统时间
    public String community;            // 小区名称
    public String userId;
    public String id;
    public String appKey;
    public String appPackage;

    // 根据虚拟钥匙创建开门记录
    public static MDRecord createRecord(MDVirtualKey key) {
        try {
            if (key == null) return null;

            // 按本地库给出的长度用零补齐钥匙ID
            String str = "0000000000000000000000000000000000000000000000000";
            // The native call sets how many zeros to append: a return of 4 turns id "AB12" into
            // "AB120000". A length outside the padding string makes substring throw, and the catch
            // below turns that into a null result.
            int length = MDNativeKeyUtil.getDBKey(key.id);
            String paddedId = key.id + str.substring(0, length);

            MDRecord record = new MDRecord();
            record.macAddress = key.address;
            record.name = key.name;
            record.serverId = NativeCryptUtil.encrypt(paddedId, key.server_id);
            record.userId = key.server_id;
            // openTime and systemTime come from two separate clock reads, so they can differ by a
            // millisecond.
            record.openTime = String.valueOf(System.currentTimeMillis());
            record.systemTime = String.valueOf(System.currentTimeMillis());
            record.community = key.community;
            record.appKey = key.appKey;
            record.appPackage = key.appPackage;

            return record;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
