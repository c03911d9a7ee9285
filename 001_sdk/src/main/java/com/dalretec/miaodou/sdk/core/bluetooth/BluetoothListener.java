package com.dalretec.miaodou.sdk.core.bluetooth;

/**
 * 蓝牙监听
 *
 */
public interface BluetoothListener {
	public void discovery(Object obj);// 找到可以连接的蓝牙设备

	public void not_discovery();// 没有找到可以连接的蓝牙设备

	public void connected();// 设备连接成功

	public void write_message(byte[] buffer);// 写入信息

	public void read_message(byte[] buffer, int len);// 读取信息

	public void not_connected();// 连接失败

	public void disconnected();// 连接断开
}
