/*
 * Fits the shared UartService to a single characteristic that takes writes and also sends
 * notifications, using "com.hm.csrUART." as the broadcast prefix. Clients bind through LocalBinder
 * to reach the instance. Notifications are switched on when services are discovered, before the
 * SERVICES_DISCOVERED broadcast goes out.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import java.util.UUID;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * CSR 低功耗蓝牙串口服务(FFE0/FFE1，一个特征值读写)
 * 连接、发现服务、收到数据时发送 com.hm.csrUART.* 广播(只发给本应用)
 */
public class CSRUartService extends UartService {
	public static final UUID	SERVICE_UUID	= UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID	CHAR_UUID		= UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");// 写入+通知

	public CSRUartService() {
		super("com.hm.csrUART.", SERVICE_UUID, CHAR_UUID);
	}

	public class LocalBinder extends Binder {
		public CSRUartService getService() {
			return CSRUartService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 发现服务后即打开通知
	 */
	@Override
	void servicesDiscovered(BluetoothGatt gatt) {
		// The boolean result is ignored. If the characteristic is missing, notifications are
		// simply not enabled and the broadcast still follows.
		enableNotification(gatt, CHAR_UUID);
	}

	/**
	 * 写入数据
	 */
	public void writeValues(byte[] value) {
		// The boolean result is ignored, so a write to a missing characteristic gives no signal to
		// the caller.
		write(CHAR_UUID, value);
	}
}
