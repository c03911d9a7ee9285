/*
 * Runs a timed classic Bluetooth discovery and matches each found device against the saved keys,
 * one given key, or the SmartKey_ naming rule for binding. The result is posted to the caller's
 * Handler as TYPE_SCAN_FINISH, or as TYPE_SCAN_FINISH_NULL on timeout. One singleton shares the
 * found device's name and address, the scan mode and a second counter between the receiver, a
 * timer thread and timerHandler. Each doDiscovery call sets the mode and the handler before
 * discoveryOnline starts the adapter scan and a fresh timer thread. A match or a timeout ends the
 * scan through finishDiscovery, which unregisters the receiver.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

/**
 * 蓝牙扫描
 *
 */
@SuppressLint("HandlerLeak")
public class BluetoothScan {
	private MyBroadcastReceiver		mReceiver;
	private BluetoothAdapter	mBtAdapter;
	private Context				mContext;

	/**
	 * Identifies the current timer thread. Setting it to null, or replacing it with a newer
	 * thread, makes an older timer loop stop without posting a timeout.
	 */
	private volatile Thread		discoveryThread;
	private volatile boolean	thread_exit			= false;// 扫描结束

	private String				deviceName, deviceAddress;

	private MDVirtualKey		mKey;

	private Handler				scanHandler;

	/**
	 * Counts whole seconds slept by the current timer thread; it is reset to 0 at each scan start
	 * and after each timeout.
	 */
	private volatile int		count				= 0;	// 已扫描的秒数

	/**
	 * Selects which check MyBroadcastReceiver applies to each found device.
	 */
	private int					scanType			= TYPE_SCAN_ONE_KEY;

	public static final int		TYPE_SCAN_ALL_KEY	= 1;
	public static final int		TYPE_SCAN_ONE_KEY	= 2;
	public static final int		TYPE_SCAN_BIND		= 3;

	public static final int		TYPE_SCAN_FINISH	= 1001;
	public static final int		TYPE_SCAN_FINISH_NULL = 1002;

	/**
	 * Only the bind path sets this. When set, a timeout triggers one retry scan with it cleared.
	 */
	private boolean				ble_enable			= false;

	private static BluetoothScan	instance;

	public static BluetoothScan getInstance(Context _context) {
		if (instance == null) {
			instance = new BluetoothScan(_context);
		}
		return instance;
	}

	private BluetoothScan(Context _context) {
		mContext = _context;
	}

	/**
	 * The null guard stops repeated scans from registering twice. finishDiscovery nulls the field,
	 * so the next scan registers again.
	 */
	protected void initReceiver() {
		if (mReceiver == null) {
			mReceiver = new MyBroadcastReceiver();
			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			mContext.registerReceiver(mReceiver, filter);
			// Register for broadcasts when discovery has started
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			mContext.registerReceiver(mReceiver, filter);
			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * 
	 * @param _status 是否成功
	 * @param _key 成功的key
	 * @param _device 成功的device
	 * 
	 */
	public void finishDiscovery(boolean _status, MDVirtualKey _key, BluetoothDevice _device) {
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (scanHandler != null) {
			// On success the key wins over the device: key scans pass a key and bind scans pass
			// only a device, so obj holds an MDVirtualKey or a BluetoothDevice.
			if (_status) {
				Message message = new Message();
				if(_key != null){
					message.obj = _key;
				}
				else if(_device != null){
					message.obj = _device;
				}
				message.what = TYPE_SCAN_FINISH;
				scanHandler.sendMessage(message);
			}
			else {
				Message message = new Message();
				message.what = TYPE_SCAN_FINISH_NULL;
				scanHandler.sendMessage(message);
			}
		}
	}

	/**
	 * 查找所有Key
	 */
	public void doDiscovery(Handler _handler) {
		scanHandler = _handler;
		thread_exit = false;
		scanType = TYPE_SCAN_ALL_KEY;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		discoveryOnline();
	}

	/**
	 * 查找一个Key
	 */
	public void doDiscovery(Handler _handler, MDVirtualKey _key) {
		thread_exit = false;
		scanHandler = _handler;
		mKey = _key;
		scanType = TYPE_SCAN_ONE_KEY;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		discoveryOnline();
	}

	/**
	 * key绑定时查找
	 */
	public void doDiscoveryForBind(Handler _handler, boolean _ble_enable) {
		scanType = TYPE_SCAN_BIND;
		scanHandler = _handler;
		thread_exit = false;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		ble_enable = _ble_enable;
		discoveryOnline();
	}

	/**
	 * 开始在线查找
	 */
	private void discoveryOnline() {
		// The adapter is restarted even when it is already discovering, so each call begins a full
		// new discovery round.
		initReceiver();
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();

		count = 0;// 每次扫描从0秒计时
		// Replacing the field makes any earlier timer thread fail its discoveryThread == self
		// check and leave its loop.
		discoveryThread = new Thread(runnable);
		discoveryThread.start();
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// 只有当前的扫描线程计时，上一次扫描留下的线程退出
			Thread self = Thread.currentThread();
			while (!thread_exit && discoveryThread == self) {
				// count rises after each one-second sleep, so this fires on the pass after the
				// fifth sleep, which is about 5 seconds into the scan. Because thread_exit is set
				// here, the loop ends after one more sleep.
				if (count >= 5) {
					if (ble_enable) {
						thread_exit = true;
						timerHandler.sendEmptyMessage(1);// 有蓝牙，但找不到
					}
					else {
						thread_exit = true;
						timerHandler.sendEmptyMessage(0);// 无蓝牙
					}
				}
				AppUtil.sleep(1000L);
				// A thread that was superseded during its sleep must not advance the new scan's
				// counter.
				if (discoveryThread == self) {
					count += 1;
				}
			}
		}
	};

	/**
	 * Created without a looper, so it runs on the looper of the thread that first calls
	 * getInstance. It moves timeouts off the timer thread.
	 */
	private Handler timerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				discoveryThread = null;
				count = 0;
				finishDiscovery(false, null, null);
			}
			else if (msg.what == 1) {
				discoveryThread = null;
				count = 0;
				sendEmptyMessage(3);
			}
			else if (msg.what == 3) {
				// Clears both the local flag and the agent-wide flag before restarting, so the
				// retry accepts the names ending in L or E.
				AppUtil.sleep(200L);
				ble_enable = false;
				MiaodouKeyAgent.mBLE_enable = false;
				doDiscoveryForBind(scanHandler, ble_enable);
			}
		}
	};

	// The BroadcastReceiver that listens for discovered devices
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Stored in fields because checkDevice and checkDeviceForBind read the name and
				// address from there, not from parameters.
				deviceName = device.getName();
				deviceAddress = device.getAddress();

				switch (scanType) {
				case TYPE_SCAN_ALL_KEY:
					MDVirtualKey tempKey = checkDeviceForAll();
					if (tempKey != null) {
						// Stopping the timer here keeps a match from also being reported as a
						// timeout.
						thread_exit = true;
						discoveryThread = null;
						if(AppUtil.isEmpty(tempKey.address)){
							// A key without an address takes the device's address with the colons
							// removed, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
							tempKey.address = deviceAddress.replaceAll(":", "");
						}
						finishDiscovery(true, tempKey, null);
					}
					break;
				case TYPE_SCAN_ONE_KEY:
					boolean flag = checkDevice(mKey);
					if (flag) {
						thread_exit = true;
						discoveryThread = null;
						if(AppUtil.isEmpty(mKey.address)){
							mKey.address = deviceAddress.replaceAll(":", "");
						}
						finishDiscovery(true, mKey, null);
					}
					break;
				case TYPE_SCAN_BIND:
					boolean flagB = checkDeviceForBind();
					if (flagB) {
						thread_exit = true;
						discoveryThread = null;
						// A bind reports the raw device, because no key exists yet.
						finishDiscovery(true, null, device);
					}
					break;
				}
			}
			// When discovery is finished
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

			}
		}
	}

	/**
	 * 检查key绑定蓝牙设备是否有效
	 */
	private boolean checkDeviceForBind() {
		if (ble_enable) {
			// In BLE mode a name is accepted when it starts with SmartKey_ and ends in L or B, for
			// example SmartKey_123B.
			if (AppUtil.isNotEmpty(deviceName) && deviceName.startsWith("SmartKey_") && (deviceName.endsWith("L") || deviceName.endsWith("B"))) {
				return true;
			}
		}
		else {
			if (AppUtil.isNotEmpty(deviceName) && deviceName.startsWith("SmartKey_") && (deviceName.endsWith("L") || deviceName.endsWith("E"))) {
				return true;
			}
			// In classic mode a B name is still accepted, but it switches the agent-wide BLE flag
			// back on.
			if (AppUtil.isNotEmpty(deviceName) && deviceName.startsWith("SmartKey_") && deviceName.endsWith("B")) {
				MiaodouKeyAgent.mBLE_enable = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * 检测key广播和已绑定的key信息是否一致
	 */
	private MDVirtualKey checkDeviceForAll() {
		// Returns the first matching key in keyList order, or null when none matches or the list
		// is empty.
		for (MDVirtualKey _key : MiaodouKeyAgent.keyList) {
			boolean matched = checkDevice(_key);
			if (matched) {
				return _key;
			}
		}
		return null;
	}

	/**
	 * 检测是否一致
	 * 
	 * @param _key
	 */
	private boolean checkDevice(MDVirtualKey _key) {
		// A stored address takes priority. The name is compared with server_ssid only when the key
		// has no address.
		if (AppUtil.isNotEmpty(_key.address)) {
			return checkBluetoothWithAddress(_key.address, deviceAddress);
		}
		else {
			return checkBluetooth(deviceName, _key.server_ssid);
		}
	}

	/**
	 * 简单检测，服务器和蓝牙中信息是否一致
	 * 
	 * @param _name 蓝牙名字
	 * @param _ssid 钥匙名字
	 */
	private boolean checkBluetooth(String _name, String _ssid) {
		if (AppUtil.isNotEmpty(_name) && AppUtil.isNotEmpty(_ssid) && _name.equals(_ssid)) {
			return true;
		}
		return false;
	}

	/**
	 * 简单检测，服务器和蓝牙中信息是否一致
	 * 
	 * @param _address 钥匙地址
	 * @param _deviceAddress 蓝牙地址
	 */
	private boolean checkBluetoothWithAddress(String _address, String _deviceAddress) {
		if (AppUtil.isNotEmpty(_deviceAddress)) {
			// The device address loses its colons so that it can match the colon-free form stored
			// in keys. The comparison is case-sensitive.
			_deviceAddress = _deviceAddress.replaceAll(":", "");
			if (AppUtil.isNotEmpty(_address) && _address.equals(_deviceAddress)) {
				return true;
			}
		}
		return false;
	}
}
