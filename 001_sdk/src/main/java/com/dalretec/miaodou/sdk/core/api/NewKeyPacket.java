/*
 * Builds and parses the lock protocol's packets. The bind, add-time, open and bind-status builders
 * set the shared fields typeStr, lenStr and contentStr. They pad their payload with '0' characters
 * to a multiple of 16 bytes and encrypt it with a key derived from the current month, day, hour
 * and minute. Then getPacket joins the ASCII header fields, the ciphertext and the trailer, and
 * encrypts the whole packet with the instance key when one was given. Query and disconnect send no
 * body. The static helpers split a packet into 20-byte Bluetooth frames and reassemble received
 * frames.
 */
package com.dalretec.miaodou.sdk.core.api;

import android.annotation.SuppressLint;

import com.dalretec.miaodou.sdk.common.util.AesCrypto;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.KeyUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * NewKeyPacket 协议工具类
 */
@SuppressLint("SimpleDateFormat")
public class NewKeyPacket {

    private static final String FORMAT_PACKET_HEAD = "B8C1";// 包头
    private static final String FORMAT_PACKET_TAIL = "76B7";// 包尾

    private static final String TYPE_BIND_REQ = "09";// 绑定
    private static final String TYPE_BIND_MUTIL = "20";// 绑定冲突设置
    private static final String TYPE_OPEN_REQ = "0C";// 密码开锁
    private static final String TYPE_QUERY_REQ = "0D";// 锁状态查询
    private static final String TYPE_DISC_REQ = "0E";// 锁断开链接
    private static final String TYPE_BIND_ADDTIME = "0F";// 增加使用者

    public static final String TYPE_BIND_RESPONSE = "19";// 绑定回复
    public static final String TYPE_OPEN_RESPONSE = "1C";// 密码开锁回复
    public static final String TYPE_QUERY_RESPONSE = "1D";// 锁状态查询回复
    public static final String TYPE_DISC_RESPONSE = "1E";// 锁断开链接
    public static final String TYPE_ADDTIME_RESPONSE = "1F";// 增加使用者

    public static final String PACKET_HEAD_BLUETOOTH_2 = "A8D3";// 多包传输包头
    public static final String PACKET_HEAD_BLUETOOTH_4 = "DA";// 30bytes传输包头（不含校验码）
    public static final String PACKET_TAIL_BLUETOOTH_2 = "95B4";// 多包传输包尾
    public static final String PACKET_TAIL_BLUETOOTH_4 = "FF";// 30bytes传输包尾（不含校验码）

    /**
     * Status values are reused across reply types: 0x00 means network bind success, add-time
     * error, no exception and open success. A code is therefore read according to the reply type
     * that carries it.
     */
    public static final int STATUS_BIND_WIFI_SUCCESS = 0x00;// 绑定成功(网络)

    public static final int STATUS_BIND_FAIL = 0x01;// 绑定失败

    public static final int STATUS_BIND_RECIEVED = 0x02;// 绑定已经被别的设备绑定

    public static final int STATUS_BIND_WIFI_MUTIL = 0x03;// 绑定完成的情况下包含多用户

    public static final int STATUS_BIND_BLUETOOTH_SUCCESS = 0x04;// 绑定成功(蓝牙)

    public static final int STATUS_BIND_BLUETOOTH_MUTIL = 0x05;// 绑定完成的情况下包含多用户

    public static final int STATUS_BING_BLUETOOTH_CSR_SUCCESS = 0x06;// 绑定成功(CSR蓝牙)

    public static final int STATUS_BING_BLUETOOTH_CSR_MUTIL = 0x07;// 绑定完成的情况下包含多用户

    public static final int STATUS_BING_BLUETOOTH_CJ_SUCCESS = 0x08;// 绑定成功(CJ蓝牙)

    public static final int STATUS_BING_BLUETOOTH_CJ_MUTIL = 0x09;// 绑定完成的情况下包含多用户

    public static final int STAUS_ADDTIME_ERROR = 0x00;// 增加使用时长失败

    public static final int STATUS_STATUS_NO_EXCEPTION = 0x00;// 查询锁状态没有异常

    public static final int STATUS_STATUS_FAIL = 0x01;// 查询锁状态失败

    public static final int STATUS_STATUS_LOCKED = 0x02;// 查询锁状态暂被锁定

    public static final int STATUS_STATUS_NO_BINDED = 0x03;// 关门超时；设备未绑定

    public static final int STATUS_STATUS_PWD_MISMATCH = 0x04;// 查询锁状态密码错误

    public static final int STATUS_STATUS_NO_USER = 0x05;// 查询锁状态用户不存在

    public static final int STATUS_OPEN_SUCCESS = 0x00;// 开锁成功

    public static final int STATUS_OPEN_FAIL = 0x01;// 开锁失败

    public static final int STATUS_OPEN_LOCKED = 0x02;// 开锁密码错误一定次数后该设备被锁定，锁定后帮定的手机/用户都不能开锁

    public static final int STATUS_OPEN_NO_BINDED = 0x03;// 开锁设备未绑定

    public static final int STATUS_OPEN_PWD_MISMATCH = 0x04;// 开锁密码错误

    public static final int STATUS_OPEN_NO_USER = 0x05;// 开锁用户不存在

    public static final int STATUS_RECV_REQ = 0x02;// 接收数据可能读写错误

    public static final int STATUS_TCP_PARSE_ERROR = 0x0F;// 网络TCP包解析错误

    public static final int STATUS_NO_SERVER_CONNECT = 0x0E;// 无连接服务器

    public static final int STATUS_SERVER_ABNORMAL = 0x0D;// 服务器异常

    private String headStr = FORMAT_PACKET_HEAD;// 包头

    private String versionStr = "22";// 版本号

    private String idStr;// 设备id

    private String typeStr;// 类型

    private String timeStr;// 时间

    private String defaultStr = "000000";// 默认值

    private String lenStr;// 密文长度

    private byte[] contentStr;// 密文

    private String unuseStr = "00000000";// 预留字段

    private String checkStr;// CRC校验码

    private String tailStr = FORMAT_PACKET_TAIL;// 包尾

    /**
     * When null, getPacket returns the assembled packet unencrypted.
     */
    private String keyStr = null;// 加密密钥

    /**
     * 56 '0' characters used for padding. At most 20 are taken, for an empty name; block padding
     * needs at most 15.
     */
    private static final String zero = "00000000000000000000000000000000000000000000000000000000";

    public NewKeyPacket(String id, String key) {
        this.idStr = id;
        this.keyStr = key;
    }

    /**
     * 新密钥锁包绑定
     *
     * @param status 状态
     * @param phoneNumber 手机号码
     * @param realName 姓名，不足20字节时补0
     * @param address 地址
     * @return
     */
    public byte[] getBindPacket(String status, String phoneNumber, String realName,
                                String address) {
        typeStr = TYPE_BIND_REQ;
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm");
        // The content key starts from the 8-digit "MMddHHmm" time and is passed through
        // AesCrypto.toHex, so it changes each minute.
        String contentKey = sdf.format(new Date(System.currentTimeMillis()));
        contentKey = AesCrypto.toHex(contentKey);
        // The length counts 20 bytes for the name field on top of the other fields. It is written
        // as lowercase hex without padding, so 30 bytes of other fields give 50, written "32". It
        // is computed before realName is padded.
        lenStr = Integer.toHexString((status + phoneNumber + address).getBytes().length + 20);
        try {
            byte[] realNameBytes = realName.getBytes();
            // Names shorter than 20 bytes are filled with '0' characters up to 20; longer names
            // are kept whole.
            if (realNameBytes.length < 20) {
                realName = realName + zero.substring(0, 20 - realNameBytes.length);
            }
            String content = getContent(status + phoneNumber + realName + address);
            contentStr = AesCrypto.encrypt(contentKey, content.getBytes());
            // The plaintext is passed to getPacket, but the packet body is taken from contentStr,
            // the ciphertext.
            return getPacket(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 新密钥增加使用时长
     *
     * @param serverid
     * @param id
     * @param start
     * @return
     */
    public byte[] getAddTimePacket(String serverid, String id, String start) {
        typeStr = TYPE_BIND_ADDTIME;
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm");
        String contentKey = sdf.format(new Date(System.currentTimeMillis()));
        contentKey = AesCrypto.toHex(contentKey);
        // Unlike the bind length, this counts characters, not bytes.
        lenStr = Integer.toHexString((serverid + id + start).length());
        try {
            String content = getContent(serverid + id + start);
            contentStr = AesCrypto.encrypt(contentKey, content.getBytes());
            return getPacket(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 新密钥锁包开锁 流程: 终端发0C -> 网关发1C（失败或成功）
     *
     * @param md5_password
     * @param key
     * @param time
     * @return
     */
    public byte[] getOpenPacket(String md5_password, String key, String time,
                                String data_password) {
        typeStr = TYPE_OPEN_REQ;
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm");
        String contentKey = sdf.format(new Date(System.currentTimeMillis()));
        // Here the time string is joined with data_password directly, without hex conversion.
        contentKey = contentKey + data_password;
        lenStr = Integer.toHexString((md5_password + key + time).length());
        try {
            String content = getContent(md5_password + key + time);
            contentStr = AesCrypto.encrypt(contentKey, content.getBytes());
            return getPacket(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 新密钥锁包绑定回复
     *
     * @param status
     * @return
     */
    public byte[] getBindStatusPacket(int status) {
        typeStr = TYPE_BIND_MUTIL;
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm");
        String contentKey = sdf.format(new Date(System.currentTimeMillis()));
        contentKey = AesCrypto.toHex(contentKey);
        lenStr = "01";
        try {
            // The payload is the status number in decimal, so 5 becomes "5", which getContent pads
            // to 16 bytes.
            String content = getContent(status + "");
            contentStr = AesCrypto.encrypt(contentKey, content.getBytes());
            return getPacket(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询锁状态
     *
     * @return
     */
    public byte[] getQueryPacket() {
        typeStr = TYPE_QUERY_REQ;
        // Clearing contentStr makes getPacket leave out the body, and the length is "00". The same
        // applies to the disconnect packet.
        lenStr = "00";
        contentStr = null;
        return getPacket("");
    }

    /**
     * 关闭并断开连接
     */
    public byte[] getDiscPacket() {
        typeStr = TYPE_DISC_REQ;
        lenStr = "00";
        contentStr = null;
        return getPacket("");
    }

    public byte[] getPacket(String content) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        // The header time is 12 digits, from year to minute, unlike the 8-digit content key.
        timeStr = sdf.format(new Date(System.currentTimeMillis()));
        String crc = null;
        byte[] packet = null;
        String crcStr = versionStr + idStr + typeStr + timeStr + defaultStr
                + lenStr + content + unuseStr;
        // The check field is sent as the fixed "0000".
        crc = "0000";
        if (contentStr == null) {
            // Layout: head, version, id, type, time, default and length as ASCII bytes, then the
            // raw ciphertext when present, then the reserved field, the check field and the tail.
            packet = KeyUtil
                    .arraycat(
                            (headStr + versionStr + idStr + typeStr + timeStr
                                    + defaultStr + lenStr).getBytes(),
                            (unuseStr + crc + tailStr).getBytes());
        } else {
            packet = KeyUtil
                    .arraycat(
                            (headStr + versionStr + idStr + typeStr + timeStr
                                    + defaultStr + lenStr).getBytes(),
                            contentStr,
                            (unuseStr + crc + tailStr).getBytes());
        }
        // If encryption throws, the stack trace is printed and the unencrypted packet is returned.
        if (this.keyStr != null) {
            try {
                packet = AesCrypto.encrypt(this.keyStr, packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packet;
    }

    /**
     * 制作蓝牙数据包
     * @param result
     * @param index
     * @return
     */
    public static byte[] createPerPacket(byte[] result, int index) {
        byte[] packet = null;
        // Only whole 16-byte blocks are framed, and an index past the last one returns null. For
        // example, a 48-byte result gives frames 0, 1 and 2.
        int len = result.length / 16;
        if (index > len - 1) {
            packet = null;
        } else if (index == len - 1) { // 最后一包
            packet = KeyUtil.subBytes(result, index * 16, 16);
            byte[] head = PACKET_HEAD_BLUETOOTH_4.getBytes();
            byte[] tail = PACKET_TAIL_BLUETOOTH_4.getBytes();
            packet = KeyUtil.arraycat(head, packet, tail);
        } else {
            packet = KeyUtil.subBytes(result, index * 16, 16);
            // The index is written as lowercase hex padded to two digits, so 10 becomes "0a".
            String packetNumber = Integer.toHexString(index);
            if (packetNumber.length() <= 1) {
                packetNumber = "0" + packetNumber;
            }
            byte[] head = PACKET_HEAD_BLUETOOTH_4.getBytes();
            byte[] tail = packetNumber.getBytes();
            packet = KeyUtil.arraycat(head, packet, tail);
        }
        return packet;
    }

    public static byte[] createPacket(byte[] result) {
        byte[] head = PACKET_HEAD_BLUETOOTH_2.getBytes();
        byte[] tail = PACKET_TAIL_BLUETOOTH_2.getBytes();
        // Wraps a whole payload between "A8D3" and "95B4".
        return KeyUtil.arraycat(head, result, tail);
    }

    /**
     * 解析包体
     *
     * @param perpacket
     * @return
     */
    public static byte[] parsePacketContent(byte[] perpacket) {
        String pers = new String(perpacket);
        // Requires the "DA" head and at least 20 bytes, then returns the 16 data bytes that follow
        // the 2-byte head.
        if (AppUtil.isNotEmpty(pers)
                && pers.startsWith(PACKET_HEAD_BLUETOOTH_4)
                && perpacket.length >= 20) {
            return KeyUtil.subBytes(perpacket, 2, 16);
        } else {
            return null;
        }
    }

    /**
     * 解析包序号
     *
     * @param perpacket
     * @return
     */
    public static int parsePacketNumber(byte[] perpacket) {
        String pers = new String(perpacket);
        if (AppUtil.isNotEmpty(pers) && pers.startsWith(PACKET_HEAD_BLUETOOTH_4) && perpacket.length >= 20) {
            // The number is the two characters after the data, read as hex. The last frame's "FF"
            // tail therefore reads as 255.
            byte[] result = KeyUtil.subBytes(perpacket, 18, 2);
            return Integer.parseInt(new String(result), 16);
        } else {
            return -1;
        }
    }

    /**
     * 解析包序号
     *
     * @param perpacket
     * @return
     */
    public static String parsePacketNumberTair(byte[] perpacket) {
        String pers = new String(perpacket);
        if (AppUtil.isNotEmpty(pers)
                && pers.startsWith(PACKET_HEAD_BLUETOOTH_4)) {
            // Returns the raw two tail characters, which are "FF" on a last frame. Unlike the
            // other parsers, this one checks no minimum length.
            byte[] result = KeyUtil.subBytes(perpacket, 18, 2);
            return new String(result);
        } else {
            return null;
        }
    }

    /**
     * 叠加包
     *
     * @return
     */
    public static byte[] appendPacket(byte[] resultStr, byte[] perpacket, int number) {
        byte[] data = parsePacketContent(perpacket);
        // The first frame is accepted whatever its number. Each later frame is accepted only if
        // its number is number + 1: with number 3, frame 04 is appended and any other frame resets
        // the result to null. A first frame that fails to parse also yields null.
        if (resultStr == null) {
            resultStr = data;
        } else if (parsePacketNumber(perpacket) - number == 1) {
            resultStr = KeyUtil.arraycat(resultStr, data);
        } else {
            resultStr = null;
        }
        return resultStr;
    }

    /**
     * 叠加包
     *
     * @param resultStr
     * @param perpacket
     * @return
     */
    public static byte[] appendPacket(byte[] resultStr, byte[] perpacket) {
        // A null frame leaves the accumulator unchanged. A frame that fails to parse discards
        // everything collected so far. Frame order is not checked.
        if (perpacket == null){
            return resultStr;
        }
        byte[] data = parsePacketContent(perpacket);
        if (data != null) {
            if (resultStr == null) {
                resultStr = data;
            } else {
                resultStr = KeyUtil.arraycat(resultStr, data);
            }
        } else {
            resultStr = null;
        }
        return resultStr;
    }

    private String getContent(String content) {
        int l;
        // Pads to the next multiple of 16 bytes: 45 bytes become 48 with three '0' characters, 32
        // bytes stay 32, and empty content stays empty.
        if (content.getBytes().length % 16 == 0) {
            l = content.getBytes().length;
        } else {
            l = ((content.getBytes().length / 16) + 1) * 16;
        }
        content = content + zero.substring(0, l - content.getBytes().length);
        return content;
    }
}
