/*
 * Turns GATT broadcasts from the NRF and CSR UART services into Handler messages that use the
 * WHAT_ codes declared here. Both services' disconnect, services-discovered and data actions are
 * forwarded. A link is reported as ready only once its services are discovered. Received bytes
 * travel as the message obj, with their length in arg1.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * 低功耗蓝牙广播接收器
 *
 */
public class BluetoothLeBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Gets every translated message; it is fixed at construction and is never replaced.
	 */
	private Handler				mHandler;
	public static final int		WHAT_READMESSAGE 	= 10000;// 接收到数据
	public static final int		WHAT_DISCOVERD 		= 10001;// 已连接
	public static final int		WHAT_DISCONNECTED 	= 10002;// 断开连接

	public BluetoothLeBroadcastReceiver(Handler _handler) {
		mHandler = _handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// The GATT connected action is deliberately silent, because the link counts as usable only
		// after WHAT_DISCOVERD.
		if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED") || action.equals("com.hm.csrUART.ACTION_GATT_CONNECTED")) {

		}
		else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED") || action.equals("com.hm.csrUART.ACTION_GATT_DISCONNECTED")) {
			mHandler.sendEmptyMessage(WHAT_DISCONNECTED);
		}
		else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
			mHandler.sendEmptyMessage(WHAT_DISCOVERD);
		}
		else if (action.equals("com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED")) {
			mHandler.sendEmptyMessage(WHAT_DISCOVERD);
		}
		else if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
			// Each service family reads the extra whose key has its own prefix. For example, a
			// 20-byte packet arrives with obj holding the array and arg1 set to 20.
			final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
			Message message = new Message();
			message.what = WHAT_READMESSAGE;
			message.obj = txValue;
			message.arg1 = txValue.length;
			mHandler.sendMessage(message);
		}
		else if (action.equals("com.hm.csrUART.ACTION_DATA_AVAILABLE")) {
			final byte[] txValue = intent.getByteArrayExtra("com.hm.csrUART.EXTRA_DATA");
			Message message = new Message();
			message.what = WHAT_READMESSAGE;
			message.obj = txValue;
			message.arg1 = txValue.length;
			mHandler.sendMessage(message);
		}
		else if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
		}
	}
}
