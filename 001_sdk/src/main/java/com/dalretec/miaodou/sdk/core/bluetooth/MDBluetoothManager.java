/*
 * Singleton facade over classic and BLE Bluetooth. It owns a BluetoothService for classic links,
 * BluetoothScan for discovery, and bound NRF and CSR UART services for BLE. Every source reports
 * through bluetoothHandler, which turns the message codes into BluetoothListener callbacks.
 * initBluetooth must run before scan, connect or writeMessage, because it creates the scanner and
 * the classic service. registerReceiver is needed before BLE events reach the listener.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

/**
 * 蓝牙管理
 *
 */
public class MDBluetoothManager {
	private static MDBluetoothManager instance;

	/**
	 * Created in initBluetooth with bluetoothHandler, so its state and read messages arrive in the
	 * same dispatch as scan and BLE events.
	 */
	private BluetoothService		bluetoothService;
	private BluetoothScan			mBluetoothScan;
	
	/**
	 * Stays null until binding completes asynchronously in onServiceConnected. It becomes null
	 * again on disconnect or in stop_ble_service.
	 */
	private NRFUartService			nrfService;
	private BluetoothLeBroadcastReceiver	mBluetoothLeReceiver;
	private Context				mContext;
	private CSRUartService			csrService;
	
	private BluetoothListener	bluetoothListener;

	private MDBluetoothManager(Context _context) {
		mContext = _context;
	}

	public static MDBluetoothManager getInstance(Context _context) {
		if (instance == null) {
			instance = new MDBluetoothManager(_context);
		}
		return instance;
	}

	public void setBTListener(BluetoothListener _ble_listener) {
		bluetoothListener = _ble_listener;
	}

	public void initBluetooth() {
		// The flag is only raised here, never lowered, so an earlier true value persists. The BLE
		// services are bound only when the flag is set.
		if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			MiaodouKeyAgent.mBLE_enable = true;
		}
		mBluetoothScan = BluetoothScan.getInstance(mContext);
		bluetoothService = new BluetoothService(mContext, bluetoothHandler);
		
		if(MiaodouKeyAgent.mBLE_enable){
			service_nrf_init();
			service_csr_init();
		}
	}

	public boolean checkBluetoothEnable() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null&&btAdapter.isEnabled()) {
			return true;
		}
		return false;
	}
	
	/**
     * 绑定服务
     */
    private void service_nrf_init(){
		Intent bindIntent = new Intent(mContext, NRFUartService.class);
		mContext.bindService(bindIntent, nrfServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void service_csr_init(){
		Intent bindIntent = new Intent(mContext, CSRUartService.class);
		mContext.bindService(bindIntent, csrServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * 注册接收器
     */
    public void registerReceiver(){
    	mBluetoothLeReceiver = new BluetoothLeBroadcastReceiver(bluetoothHandler);
		// On API 33 and above the flags overload is used with RECEIVER_NOT_EXPORTED, which limits
		// delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mBluetoothLeReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			mContext.registerReceiver(mBluetoothLeReceiver, makeGattUpdateIntentFilter());
		}
    }
    
    /**
     * 取消注册
     */
    public void unregisterReceiver(){
    	// Unregistering a receiver that is no longer registered throws. That exception is caught
    	// and printed, so calling this twice does not crash.
    	try {
    		if(mBluetoothLeReceiver!=null){
    			mContext.unregisterReceiver(mBluetoothLeReceiver);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The nine actions here match those that BluetoothLeBroadcastReceiver tests, with
     * no-UART-support listed only for NRF.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
		intentFilter.addAction("com.hm.csrUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.hm.csrUART.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.hm.csrUART.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	
	public void cancel_service(){
		if(bluetoothService!=null){
			bluetoothService.start();
		}
	}
	
	public void cancel_service_open(){
		if(bluetoothService!=null){
			bluetoothService.open_cancel();
		}
	}

	public void close_service_ble() {
		if (nrfService != null) {
			nrfService.close();
		}
		if (csrService != null) {
			csrService.close();
		}
	}
	
	public void stop_service(){
		if(bluetoothService!=null){
			bluetoothService.stop();
		}
	}

	public void stop_ble_service(){
		// The unbind is guarded by the same flag that guarded binding in initBluetooth, so
		// unbinding happens only when that flag is set.
		if(MiaodouKeyAgent.mBLE_enable){
			mContext.unbindService(nrfServiceConnection);
			if(nrfService!=null){
				nrfService.stopSelf();
				nrfService = null;
			}
			mContext.unbindService(csrServiceConnection);
			if(csrService!=null){
				csrService.stopSelf();
				csrService = null;
			}
		}
	}
	
	public void enableNRF(){
		if(nrfService!=null){
			nrfService.enableTXNotification();
		}
	}

	/**
	 * All three scan entry points hand BluetoothScan the same handler, so results arrive as
	 * TYPE_SCAN_FINISH or TYPE_SCAN_FINISH_NULL below.
	 */
	public void scan(){
		mBluetoothScan.doDiscovery(bluetoothHandler);
	}
	
	public void scanBind(){
		mBluetoothScan.doDiscoveryForBind(bluetoothHandler, MiaodouKeyAgent.mBLE_enable);
	}
	
	public void scanItem(MDVirtualKey _key){
		mBluetoothScan.doDiscovery(bluetoothHandler, _key);
	}
	
	/**
	 * An empty address is ignored. The NRF and CSR variants also do nothing until their service
	 * has been bound.
	 */
	public void connect(String _address){
		if(AppUtil.isNotEmpty(_address)){
			bluetoothService.connect(_address);
		}
	}
	
	public void connectNRF(String _address){
		if(nrfService!=null && AppUtil.isNotEmpty(_address)){
			nrfService.connect(_address);
		}
	}
	
	public void connectCSR(String _address){
		if(csrService!=null && AppUtil.isNotEmpty(_address)){
			csrService.connect(_address);
		}
	}
	
	public void writeMessage(byte[] _str){
		bluetoothService.write(_str);
	}

	public void writeMessageNRF(byte[] _str){
		nrfService.writeRXCharacteristic(_str);
	}
	
	public void writeMessageCSR(byte[] _str){
		csrService.writeValues(_str);
	}
	
	protected ServiceConnection nrfServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The LocalBinder cast yields the running service instance, which the connect and
			// write calls then use directly.
			nrfService = ((NRFUartService.LocalBinder) rawBinder).getService();
			if (!nrfService.initialize()) {
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			nrfService = null;
		}
	};
	
	protected ServiceConnection csrServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			csrService = ((CSRUartService.LocalBinder) rawBinder).getService();
			if (!csrService.initialize()) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			csrService = null;
		}
	};


	/**
	 * Field-initialized, so it uses the looper of the thread that first calls getInstance. The
	 * BluetoothLeBroadcastReceiver codes (10000 to 10002) and the BluetoothScan codes (1001, 1002)
	 * are distinct, so each case identifies its source.
	 */
	public Handler bluetoothHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE:// 设备连接状态
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:// 连接成功
					if (bluetoothListener != null) {
						bluetoothListener.connected();
					}
					break;
				case BluetoothService.STATE_CONNECT_FAILED:// 连接失败
					if (bluetoothListener != null) {
						bluetoothListener.not_connected();
					}
					break;
				case BluetoothService.STATE_CONNECTION_LOST:// 连接丢失
					if (bluetoothListener != null) {
						bluetoothListener.disconnected();
					}
					break;
				}
				break;
			case BluetoothService.MESSAGE_READ:// 读取消息
				if (bluetoothListener != null) {
					bluetoothListener.read_message((byte[])msg.obj, msg.arg1);
				}
				break;
			// For BLE the listener is told connected only after services are discovered, not at
			// GATT connection.
			case BluetoothLeBroadcastReceiver.WHAT_DISCOVERD:
				if (bluetoothListener != null) {
					bluetoothListener.connected();
				}
				break;
			case BluetoothLeBroadcastReceiver.WHAT_DISCONNECTED:
				if (bluetoothListener != null) {
					bluetoothListener.disconnected();
				}
				break;
			case BluetoothLeBroadcastReceiver.WHAT_READMESSAGE:
				if (bluetoothListener != null) {
					bluetoothListener.read_message((byte[])msg.obj, msg.arg1);
				}
				break;
			// obj is an MDVirtualKey after a key scan or a BluetoothDevice after a bind scan.
			case BluetoothScan.TYPE_SCAN_FINISH:
				if (bluetoothListener != null) {
					bluetoothListener.discovery(msg.obj);
				}
				break;
			case BluetoothScan.TYPE_SCAN_FINISH_NULL:
				if (bluetoothListener != null) {
					bluetoothListener.not_discovery();
				}
				break;
			}
		}
	};
}
