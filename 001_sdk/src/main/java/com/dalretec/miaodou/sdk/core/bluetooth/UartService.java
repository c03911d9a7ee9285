/*
 * The shared part of the BLE UART services. connect() opens a GATT connection. Its callback starts
 * service discovery once connected, calls the subclass hook when discovery succeeds, and turns
 * each notification from mNotifyUuid into a broadcast that carries the bytes. Every broadcast is
 * limited to this app's package and is named prefix plus action. initialize() must run before
 * connect(). Writes and notification setup work only after discovery, because they look
 * characteristics up inside mServiceUuid's service. Unbinding closes the connection.
 */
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

/**
 * 低功耗蓝牙串口服务(NRF、CSR)的公共部分
 * 连接、发现服务、收到数据时发送 前缀+ACTION_* 广播(只发给本应用)，数据在 前缀+EXTRA_DATA 中
 */
abstract class UartService extends Service {
	/**
	 * The standard client characteristic configuration descriptor. Writing
	 * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
	 */
	static final UUID			CCCD	= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final String		mPrefix;		// 广播前缀
	private final UUID			mServiceUuid;
	private final UUID			mNotifyUuid;	// 门锁发来数据的特征值
	private BluetoothAdapter	mBluetoothAdapter;
	/**
	 * Package-private so that subclasses can reach it. It is replaced on each connect() and set to
	 * null by close().
	 */
	BluetoothGatt				mBluetoothGatt;

	UartService(String prefix, UUID serviceUuid, UUID notifyUuid) {
		mPrefix = prefix;
		mServiceUuid = serviceUuid;
		mNotifyUuid = notifyUuid;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("ACTION_GATT_CONNECTED");
				// Discovery starts immediately, so the hook and the SERVICES_DISCOVERED broadcast
				// follow without any action from the caller.
				gatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The GATT object is not closed here; it remains until close() or the next
				// connect().
				broadcastUpdate("ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// If discovery fails, no broadcast is sent at all, so receivers waiting for
			// SERVICES_DISCOVERED hear nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The hook runs before the broadcast, so the CSR subclass has already requested
				// notifications when receivers react.
				servicesDiscovered(gatt);
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications from any other characteristic are dropped.
			if (mNotifyUuid.equals(characteristic.getUuid())) {
				// The extra key carries the prefix too. With "com.hm.csrUART." the action is
				// com.hm.csrUART.ACTION_DATA_AVAILABLE and the bytes are in
				// com.hm.csrUART.EXTRA_DATA.
				sendBroadcast(new Intent(mPrefix + "ACTION_DATA_AVAILABLE").putExtra(mPrefix + "EXTRA_DATA", characteristic.getValue()).setPackage(getPackageName()));
			}
		}
	};

	/**
	 * 发现服务后、发送广播前
	 */
	void servicesDiscovered(BluetoothGatt gatt) {
	}

	void broadcastUpdate(String action) {
		// setPackage limits delivery to components of this application.
		sendBroadcast(new Intent(mPrefix + action).setPackage(getPackageName()));
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closing on unbind keeps the GATT connection from outliving the clients.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * 初始化蓝牙适配器
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// A missing manager and a missing adapter both lead to false.
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * 连接GATT服务，结果通过广播返回
	 */
	public boolean connect(String address) {
		// Returns false without any broadcast when initialize() has not succeeded or no address is
		// given.
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// The previous connection is closed first, so only one GATT object is open at a time.
		close();
		// autoConnect is false, so this is a direct attempt. getRemoteDevice throws
		// IllegalArgumentException for a malformed address.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		// true only means the attempt started; the outcome arrives later as a broadcast.
		return true;
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID uuid) {
		// This gives null before connecting, and before discovery has found the service.
		BluetoothGattService service = gatt == null ? null : gatt.getService(mServiceUuid);
		return service == null ? null : service.getCharacteristic(uuid);
	}

	/**
	 * 打开特征值的通知，没有该特征值时返回false
	 */
	boolean enableNotification(BluetoothGatt gatt, UUID uuid) {
		BluetoothGattCharacteristic c = getCharacteristic(gatt, uuid);
		if (c == null) {
			return false;
		}
		// This only turns on local delivery of notifications; the descriptor write below asks the
		// device to send them.
		gatt.setCharacteristicNotification(c, true);
		BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD);
		// Without the descriptor, only the local side is switched on, and the method still returns
		// true.
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
		// true means the characteristic was found, not that the descriptor write succeeded,
		// because writeDescriptor's result is ignored.
		return true;
	}

	/**
	 * 写入特征值，没有该特征值时返回false
	 */
	boolean write(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic c = getCharacteristic(mBluetoothGatt, uuid);
		if (c == null) {
			return false;
		}
		c.setValue(value);
		// The result of writeCharacteristic is ignored, so true only means the characteristic
		// exists.
		mBluetoothGatt.writeCharacteristic(c);
		return true;
	}
}
