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
 * NRF 低功耗蓝牙串口服务(Nordic UART)
 * 连接、发现服务、收到数据时发送 com.nordicsemi.nrfUART.* 广播(只发给本应用)
 */
public class NRFUartService extends Service {
	public final static String	ACTION_GATT_CONNECTED			= "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	public final static String	ACTION_GATT_DISCONNECTED		= "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
	public final static String	ACTION_GATT_SERVICES_DISCOVERED	= "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String	ACTION_DATA_AVAILABLE			= "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
	public final static String	EXTRA_DATA						= "com.nordicsemi.nrfUART.EXTRA_DATA";
	public final static String	DEVICE_DOES_NOT_SUPPORT_UART	= "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

	public static final UUID	RX_SERVICE_UUID	= UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID	RX_CHAR_UUID	= UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");// 写入
	public static final UUID	TX_CHAR_UUID	= UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");// 通知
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
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()).setPackage(getPackageName()));
			}
		}
	};

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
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
	 * 打开TX通知
	 */
	public void enableTXNotification() {
		BluetoothGattCharacteristic tx = getCharacteristic(TX_CHAR_UUID);
		if (tx == null) {
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * 写入RX
	 */
	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattCharacteristic rx = getCharacteristic(RX_CHAR_UUID);
		if (rx == null) {
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
			return;
		}
		rx.setValue(value);
		mBluetoothGatt.writeCharacteristic(rx);
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
		return service == null ? null : service.getCharacteristic(uuid);
	}
}
