/*
 * Fits the shared UartService to two characteristics: writes go to RX_CHAR_UUID, and data arrives
 * as notifications from TX_CHAR_UUID, which the base class filters on. Nothing enables
 * notifications on discovery here, so the caller must call enableTXNotification after the services
 * are discovered. If either characteristic is missing, the prefixed DEVICE_DOES_NOT_SUPPORT_UART
 * action is broadcast.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import java.util.UUID;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * NRF 低功耗蓝牙串口服务(Nordic UART)
 * 连接、发现服务、收到数据时发送 com.nordicsemi.nrfUART.* 广播(只发给本应用)
 */
public class NRFUartService extends UartService {
	public static final UUID	RX_SERVICE_UUID	= UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID	RX_CHAR_UUID	= UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");// 写入
	public static final UUID	TX_CHAR_UUID	= UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");// 通知

	public NRFUartService() {
		super("com.nordicsemi.nrfUART.", RX_SERVICE_UUID, TX_CHAR_UUID);
	}

	public class LocalBinder extends Binder {
		public NRFUartService getService() {
			return NRFUartService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 打开TX通知
	 */
	public void enableTXNotification() {
		// Uses the GATT from the latest connect(). It is null before connecting or after close,
		// and that also leads to the unsupported broadcast.
		if (!enableNotification(mBluetoothGatt, TX_CHAR_UUID)) {
			broadcastUpdate("DEVICE_DOES_NOT_SUPPORT_UART");
		}
	}

	/**
	 * 写入RX
	 */
	public void writeRXCharacteristic(byte[] value) {
		if (!write(RX_CHAR_UUID, value)) {
			broadcastUpdate("DEVICE_DOES_NOT_SUPPORT_UART");
		}
	}
}
