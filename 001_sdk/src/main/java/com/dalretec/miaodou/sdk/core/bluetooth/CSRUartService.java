package com.dalretec.miaodou.sdk.core.bluetooth;

import java.util.UUID;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * CSR 低功耗蓝牙串口服务(FFE0/FFE1，一个特征值读写)
 * 连接、发现服务、收到数据时发送 com.hm.csrUART.* 广播(只发给本应用)
 */
public class CSRUartService extends Service {
	public final static String	ACTION_GATT_CONNECTED			= "com.hm.csrUART.ACTION_GATT_CONNECTED";
	public final static String	ACTION_GATT_DISCONNECTED		= "com.hm.csrUART.ACTION_GATT_DISCONNECTED";
	public final static String	ACTION_GATT_SERVICES_DISCOVERED	= "com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String	ACTION_DATA_AVAILABLE			= "com.hm.csrUART.ACTION_DATA_AVAILABLE";
	public final static String	EXTRA_DATA						= "com.hm.csrUART.EXTRA_DATA";

	public static final UUID	SERVICE_UUID	= UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID	CHAR_UUID		= UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");// 写入+通知
	public static final UUID	CCCD			= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter	mBluetoothAdapter;
	private BluetoothGatt		mBluetoothGatt;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				gatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			// 发现服务后即打开通知
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(CHAR_UUID);
			if (c != null) {
				gatt.setCharacteristicNotification(c, true);
				BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD);
				if (descriptor != null) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				}
			}
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (CHAR_UUID.equals(characteristic.getUuid())) {
				sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()).setPackage(getPackageName()));
			}
		}
	};

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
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

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	/**
	 * 初始化蓝牙适配器
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * 连接GATT服务，结果通过广播返回
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return true;
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * 写入数据
	 */
	public void writeValues(byte[] value) {
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(SERVICE_UUID);
		BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(CHAR_UUID);
		if (c != null) {
			c.setValue(value);
			mBluetoothGatt.writeCharacteristic(c);
		}
	}
}
