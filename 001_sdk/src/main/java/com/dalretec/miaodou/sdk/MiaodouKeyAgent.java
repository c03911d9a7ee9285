/*
 * Static entry point that opens a door over Bluetooth with a virtual key. It builds the key from a
 * "&#"-separated key string, checks the app key, the delay state, the adapter and the address, and
 * then connects through MDBluetoothManager using the key's type. Once bluetoothListener reports a
 * connection, it writes the open request and collects reply bytes in receiveBuffer until the
 * packet ends. It then parses the result, stores a record on success and reports to the
 * MDActionListener. Shaking the phone can also start a scan through sensorListener and
 * shakeHandler. All state is static and shared, so init must run before registerBluetooth,
 * scanDevices or openDoor.
 */
package com.dalretec.miaodou.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.KeyUtil;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.core.api.NewKeyPacket;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothListener;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;
import com.dalretec.miaodou.sdk.core.dao.MDDatabaseService;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;
import com.dalretec.miaodou.sdk.core.model.MDRecord;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;
import com.dalretec.miaodou.sdk.core.task.UploadRecordsTask;

import java.util.List;

/**
 * <br>
 * Main class of the access control SDK, called to request door opening.
 */
public class MiaodouKeyAgent {
    /**
     * Tag passed to Logger for every log line written by this class.
     */
    private static final String LOG_TAG = Logger.makeLogTag("Agent");
    /**
     * load library
     **/
    static private volatile boolean libraryLoaded = false;
    /**
     * Read from the MIAODOU_APP_KEY manifest meta-data in init; openDoor refuses to run while it
     * is empty.
     */
    static private volatile String appKey;

    /**
     * application's context as global context
     **/
    private static Context appContext;
    /**
     * bluetooth manager
     **/
    private static MDBluetoothManager bluetoothManager;

    /**
     * receive door's data
     **/
    private static byte[] receiveBuffer = null;
    /**
     * current virtual key
     **/
    protected static MDVirtualKey mKey;
    /**
     * listener for caller
     **/
    private static MDActionListener actionListener;

    /**
     * general bluetooth BLE framework is enable
     **/
    public static boolean mBLE_enable = false;


    /**
     * constant: shake
     **/
    public static final int SENSOR_SHAKE = 10;
    /**
     * door opening flag
     **/
    private static boolean opening;
    /**
     * shake scan flag
     */
    private static boolean shakeScanning;

    /**
     * find key list
     **/
    public static List<MDVirtualKey> keyList;
    /**
     * whether shaking the phone starts a scan
     **/
    private static boolean sensorEnabled = true;

    /**
     * Both are set in init and used without null checks, so shake handling and unregistering
     * depend on init having run.
     */
    private static SensorManager sensorManager;
    private static Vibrator vibrator;

    /**
     * scan started by scanDevices
     **/
    private static boolean manualScanning;

    /**
     * Order matters: appContext must be set before uploadRecords, because uploadPendingRecords
     * builds its cache and database objects from it. The app key is read from the context passed
     * in, so any Context of the app works. If appContext is null, bluetoothManager is not assigned
     * here.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        if (appContext != null) {
            bluetoothManager = MDBluetoothManager.getInstance(appContext);
        }

        // Runs before the app key is read and any key is built, so the native library is in place
        // by the time makeVirtualKey or openDoor decrypt key fields.
        loadNativeLibrary();

        appKey = readAppKey(context);

        // Each init tries once to upload open records that were cached while offline.
        uploadRecords();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The listener stays registered until unregisterMiaodouAgent, which turns off shake
        // handling and then unregisters it. Registering it again here turns shake handling back on.
        sensorEnabled = true;
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * <br>
     * load the key's native library
     */
    private static void loadNativeLibrary() {
        // A successful load is remembered, so repeated init calls do not load again. A failed load
        // leaves the flag false, so the next init retries.
        if (libraryLoaded) return;
        try {
            System.loadLibrary("miaodou_key_1");
            libraryLoaded = true;
        } catch (Error e) {
            Logger.LOGE(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Request code passed with the enable-Bluetooth intent; this class does not handle the
     * activity result.
     */
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 0x404;

    /**
     * Asks the user to turn Bluetooth on if an adapter exists and is off. It does not wait for the
     * answer and goes straight on to set up the manager, register its receiver and attach
     * bluetoothListener. Needs init first, because bluetoothManager is created there.
     */
    public static void registerBluetooth(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enable, REQUEST_CODE_ENABLE_BLUETOOTH);
        }

        bluetoothManager.initBluetooth();

        bluetoothManager.registerReceiver();

        bluetoothManager.setBTListener(bluetoothListener);

        // Calls cancel_service once setup is done, before any scan or connect is started.
        bluetoothManager.cancel_service();
    }

    /**
     * start scanning
     */
    public static void scanDevices() {
        // Set before the scan so that a key found by it is passed to findAvaliableKey instead of
        // being connected to; see bluetoothListener.discovery.
        manualScanning = true;

        bluetoothManager.scan();

        if (actionListener != null) {
            actionListener.scaningDevices();
        }
    }

    /**
     * Stops the bluetooth services
     */
    private static void releaseBluetooth() {
        // Errors from stopping the services are swallowed so that unregisterMiaodouAgent still
        // goes on to remove the sensor listener and the receiver.
        try {
            bluetoothManager.cancel_service();
            bluetoothManager.stop_ble_service();
        } catch (Exception e) {
        }
    }

    /**
     * <br>
     * SDK caller's callback listener
     */
    public static void setMDActionListener(MDActionListener listener) {
        actionListener = listener;
    }

    /**
     * Whether shaking the phone starts a scan
     *
     * @param needSensor
     */
    public static void setNeedSensor(Boolean needSensor) {
        sensorEnabled = needSensor;
    }

    /**
     * <br>
     * release the SDK
     */
    public synchronized static void unregisterMiaodouAgent() {
        // The listener is cleared first, so callbacks fired while Bluetooth shuts down are not
        // passed to the caller.
        actionListener = null;
        sensorEnabled = false;
        releaseBluetooth();
        sensorManager.unregisterListener(sensorListener);
        bluetoothManager.unregisterReceiver();
    }

    /**
     * <br>
     * make virtual key
     */
    public static synchronized MDVirtualKey makeVirtualKey(Context context, String userId, String keyName,
                                                           String community, String keyId) {
        // Parses keyId by splitting on "&#". Field 0 is the door id, 1 the time, 2 the server
        // SSID, 3 and 4 the encrypted server id and data password, and 5 the mac address. For
        // example "A&#B&#C&#D&#E&#F" gives id A, time B, SSID C and address F. An empty keyId
        // returns a blank key. With fewer than six fields, only userId, name and community are
        // set.
        MDVirtualKey virtualKey = new MDVirtualKey();
        if (AppUtil.isNotEmpty(keyId)) {
            String[] qr = keyId.split("&#");
            virtualKey.userId = userId;
            virtualKey.name = keyName;
            virtualKey.community = community;
            if (qr.length >= 6) {
                // If decryption or anything after it throws, the trace is printed and the key is
                // returned partly filled. Fields set before the failure keep their values, and the
                // rest stay at their defaults.
                try {
                    /**
                     * The door's ID number
                     */
                    virtualKey.id = qr[0];
                    /**
                     * mac address
                     */
                    virtualKey.address = qr[5];
                    /**
                     * server SSID
                     */
                    virtualKey.server_ssid = qr[2];
                    /**
                     * server id, decrypted
                     */
                    virtualKey.server_id = NativeCryptUtil.decrypt(MDVirtualKey.getDBKey(virtualKey.id), qr[3]);
                    /**
                     * data password, decrypted
                     */
                    virtualKey.dataPassword = NativeCryptUtil.decrypt(MDVirtualKey.getDBKey(virtualKey.id), qr[4]);
                    /**
                     * time
                     */
                    virtualKey.time = qr[1];
                    virtualKey.id2 = virtualKey.getID2();

                    // appKey comes from init. If init was not called, it is null here and
                    // openDoor(MDVirtualKey) later reports 1008/-1000.
                    virtualKey.appKey = appKey;
                    virtualKey.appPackage = context.getPackageName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return virtualKey;
    }

    /**
     * <br>
     * opening
     */
    public synchronized static void openDoor(Context context, String userId, String keyName,
                                             String community, String keyId) {
        // Builds the key the same way as makeVirtualKey and then opens it. When keyId is empty,
        // nothing is attempted and no callback fires.
        MDVirtualKey virtualKey = new MDVirtualKey();
        if (AppUtil.isNotEmpty(keyId)) {
            String[] qr = keyId.split("&#");
            virtualKey.userId = userId;
            virtualKey.name = keyName;
            virtualKey.community = community;
            if (qr.length >= 6) {
                try {
                    virtualKey.id = qr[0];
                    virtualKey.address = qr[5];
                    virtualKey.server_ssid = qr[2];
                    virtualKey.server_id = NativeCryptUtil.decrypt(MDVirtualKey.getDBKey(virtualKey.id), qr[3]);
                    virtualKey.dataPassword = NativeCryptUtil.decrypt(MDVirtualKey.getDBKey(virtualKey.id), qr[4]);
                    virtualKey.time = qr[1];
                    virtualKey.id2 = virtualKey.getID2();

                    virtualKey.appKey = appKey;
                    virtualKey.appPackage = context.getPackageName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Called even when the key has fewer than six fields or parsing threw; the checks in
            // openDoor(MDVirtualKey) then report the problem, for example an empty address as
            // -2001.
            openDoor(virtualKey);
        }
    }

    /**
     * <br>
     * opening
     */
    public static void openDoor(MDVirtualKey virtualKey) {
        // The key is stored before any check, so it stays the current key that later Bluetooth
        // callbacks and sendOpenRequest use, even when this attempt fails.
        mKey = virtualKey;
        if (TextUtils.isEmpty(appKey)) {
            Logger.LOGE(LOG_TAG, "APP_KEY can not be empty");

            if (actionListener != null) {
                actionListener.onError(1008, -1000);
            }
        } else {
            // Checks run in a fixed order: app key (-1000), delay (-2003), adapter on (-2002),
            // then address (-2001). Only the first failing check is reported, always under code
            // 1008.
            if (MDNativeKeyUtil.isDelay(virtualKey)) {
                if (actionListener != null) {
                    actionListener.onError(1008, -2003);
                }
            } else if (checkBluetoothEnable()) {
                if (!TextUtils.isEmpty(virtualKey.address)) {
                    connectForKey(mKey);
                } else {
                    Logger.LOGE(LOG_TAG, "target device's mac address is empty");
                    if (actionListener != null) {
                        actionListener.onError(1008, -2001);
                    }
                }
            } else {
                Logger.LOGE(LOG_TAG, "device's bluetooth not open");
                if (actionListener != null) {
                    actionListener.onError(1008, -2002);
                }
            }
        }
    }

    /**
     * <br>
     * connects according to the key type, scans when the address is empty
     */
    private static void connectForKey(MDVirtualKey key) {
        // Dispatches by key type. NONE and CJ share connectNormal, NRF uses connectNrf, and CSR
        // uses connectCsr. If Bluetooth is off or the type is none of these four, nothing happens
        // and no callback fires.
        mKey = key;
        switch (mKey.type) {
            case MDVirtualKey.BLE_TYPE_NONE:
                if (bluetoothManager.checkBluetoothEnable()) {
                    if (AppUtil.isNotEmpty(mKey.address)) {
                        connectNormal();
                    } else {
                        // Scan for available devices
                        bluetoothManager.scanItem(mKey);
                    }
                }
                break;

            case MDVirtualKey.BLE_TYPE_NRF:
                if (bluetoothManager.checkBluetoothEnable()) {
                    if (AppUtil.isNotEmpty(mKey.address)) {
                        connectNrf();
                    } else {
                        // Scan for available devices
                        bluetoothManager.scanItem(mKey);
                    }
                }
                break;

            case MDVirtualKey.BLE_TYPE_CSR:
                if (bluetoothManager.checkBluetoothEnable()) {
                    if (AppUtil.isNotEmpty(mKey.address)) {
                        connectCsr();
                    } else {
                        // Scan for available devices
                        bluetoothManager.scanItem(mKey);
                    }
                }
                break;
            case MDVirtualKey.BLE_TYPE_CJ:
                if (bluetoothManager.checkBluetoothEnable()) {
                    if (AppUtil.isNotEmpty(mKey.address)) {
                        connectNormal();
                    } else {
                        // Scan for available devices
                        bluetoothManager.scanItem(mKey);
                    }
                }
                break;
        }
    }

    /**
     * <br>
     * connects to the door's device
     */
    private static void connectNormal() {
        // Unlike connectNrf and connectCsr, passes the formatted address to connect without
        // checking it or mBLE_enable.
        String formatMacAddress = formatMacAddress(mKey.address);

        bluetoothManager.connect(formatMacAddress);
    }

    /**
     * <br>
     * connects to the door's device over NRF
     */
    private static void connectNrf() {
        String formatMacAddress = formatMacAddress(mKey.address);

        // NRF and CSR connects also need mBLE_enable, a public flag this class never sets itself.
        // If it is false, or the address could not be formatted, the caller gets 1008/-2001.
        if (AppUtil.isNotEmpty(formatMacAddress) && mBLE_enable) {
            bluetoothManager.connectNRF(formatMacAddress);
        } else {
            if (actionListener != null) {
                actionListener.onError(1008, -2001);
            }
        }
    }

    /**
     * <br>
     * connects to the door's device over CSR
     */
    private static void connectCsr() {
        String formatMacAddress = formatMacAddress(mKey.address);
        if (AppUtil.isNotEmpty(formatMacAddress) && mBLE_enable) {
            bluetoothManager.connectCSR(formatMacAddress);
        } else {
            if (actionListener != null) {
                actionListener.onError(1008, -2001);
            }
        }
    }

    /**
     * Inserts colons into a mac address of at least 12 digits without colons
     *
     * @return the formatted address, or null if the input is not in that form
     */
    private static String formatMacAddress(String address) {
        StringBuilder sBuilder = new StringBuilder();
        // Only bare addresses are reformatted, and only the first 12 characters are used. For
        // example "AABBCCDDEEFF99" becomes "AA:BB:CC:DD:EE:FF". An address already written with
        // colons, such as "AA:BB:CC:DD:EE:FF", returns null, as does one shorter than 12
        // characters.
        if (AppUtil.isNotEmpty(address) && address.length() >= 12 && address.indexOf(":") == -1) {
            sBuilder.append(address.substring(0, 2));
            sBuilder.append(":");
            sBuilder.append(address.substring(2, 4));
            sBuilder.append(":");
            sBuilder.append(address.substring(4, 6));
            sBuilder.append(":");
            sBuilder.append(address.substring(6, 8));
            sBuilder.append(":");
            sBuilder.append(address.substring(8, 10));
            sBuilder.append(":");
            sBuilder.append(address.substring(10, 12));

            return sBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Plays the default notification sound
     */
    protected void playTips() {
        // An instance method that relies on the static appContext, so it needs init to have run
        // first.
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Ringtone r = RingtoneManager.getRingtone(appContext.getApplicationContext(),
                notification);
        r.play();
    }

    /**
     * @return check whether bluetooth is open
     */
    public static boolean checkBluetoothEnable() {
        boolean flag = false;

        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

        // A device with no Bluetooth adapter counts as disabled.
        if (mAdapter != null && mAdapter.isEnabled()) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Execute offline upload
     */
    private static void uploadRecords() {
        uploadPendingRecords();
    }

    private static synchronized void uploadPendingRecords() {
        // Records cached while offline come back as a JSON array string. If there are none,
        // nothing is uploaded.
        String arrayJson = new RecordsCache(appContext).getAllRecords();

        if (AppUtil.isNotEmpty(arrayJson)) {
            // The task receives both the grouped JSON built from the database and the raw cached
            // array, in that order.
            String groupJson = MDDatabaseService.getInstance(appContext).getRecordsListJsonString(arrayJson);
            UploadRecordsTask uploadRecordsTask = new UploadRecordsTask(appContext, null);
            uploadRecordsTask.executeTask(new String[]{groupJson, arrayJson});
        }
    }

    private static String readAppKey(Context context) {
        return readMetaDataString(context, "MIAODOU_APP_KEY");
    }

    private static String readMetaDataString(Context context, String key) {
        try {
            // Returns null if the package is not found. The key comes from the application
            // element's meta-data.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void sendOpenRequest() {
        // Runs from bluetoothListener.connected; with no current key, nothing is written.
        if (mKey == null) return;

        switch (mKey.type) {
            case MDVirtualKey.BLE_TYPE_NONE:
            case MDVirtualKey.BLE_TYPE_CJ:
                sendOpenPacket();
                break;
            case MDVirtualKey.BLE_TYPE_NRF:
                sendOpenPacketNrf();
                break;
            case MDVirtualKey.BLE_TYPE_CSR:
                sendOpenPacketCsr();
                break;
        }
    }

    private static void sendOpenPacket() {
        // NONE and CJ keys send the whole request in one write, wrapped by createPacket. A null
        // request is not sent.
        byte[] pData = MDKeyProtocol.getInstance().getRequestForOpen(mKey);

        if (pData != null) {
            bluetoothManager.writeMessage(NewKeyPacket.createPacket(pData));
        }
    }

    private static void sendOpenPacketNrf() {
        byte[] pData = MDKeyProtocol.getInstance().getRequestForOpen(mKey);
        // The request goes out as 16-byte frames, counted with integer division, so a 48-byte
        // request gives three writes with indexes 0 to 2. The 10 ms pause between writes spaces
        // the frames out.
        int packetCount = pData.length / 16;
        for (int i = 0; i < packetCount; i++) {
            byte[] perPacket = NewKeyPacket.createPerPacket(pData, i);
            bluetoothManager.writeMessageNRF(perPacket);
            AppUtil.sleep(10);
        }
    }

    private static void sendOpenPacketCsr() {
        byte[] pData = MDKeyProtocol.getInstance().getRequestForOpen(mKey);
        // Same framing as sendOpenPacketNrf, but written through the CSR channel.
        int packetCount = pData.length / 16;
        for (int i = 0; i < packetCount; i++) {
            byte[] perPacket = NewKeyPacket.createPerPacket(pData, i);
            bluetoothManager.writeMessageCSR(perPacket);
            AppUtil.sleep(10);
        }
    }

    // -------------------------------
    // Bluetooth listener
    // -------------------------------
    private static BluetoothListener bluetoothListener = new BluetoothListener() {

        // Handles a scan result in one of three ways: a manual scan reports the key and does not
        // connect, a shake scan opens only after extra checks, and any other scan connects at
        // once. An object that is not a key is reported as 1008/-2009 and clears opening and
        // manualScanning.
        @Override
        public void discovery(Object object) {
            if (object instanceof MDVirtualKey) {

                MDVirtualKey nearByKey = (MDVirtualKey) object;

                // manualScanning takes priority over shakeScanning when both are set, and it is
                // cleared after the first key found.
                if (manualScanning) {
                    if (actionListener != null) {
                        actionListener.findAvaliableKey(nearByKey);
                    }
                    manualScanning = false;
                } else if (shakeScanning) {
                    // A shake scan opens only keys that are not delayed and need no password.
                    // Otherwise the opening state is released with -3002. The flag is cleared
                    // like the manual one.
                    shakeScanning = false;
                    if (KeyUtil.isDelay(nearByKey)) {
                        opening = false;
                        if (actionListener != null) {
                            actionListener.onError(1008, -3002);
                        }
                    } else if (nearByKey.openNoPassword) {
                        connectForKey(nearByKey);
                    } else {
                        opening = false;
                        if (actionListener != null) {
                            actionListener.onError(1008, -3002);
                        }
                    }
                } else {
                    connectForKey(nearByKey);
                }

            } else {
                if (actionListener != null) {
                    actionListener.onError(1008, -2009);
                }

                opening = false;
                manualScanning = false;
            }

        }

        // A failed manual scan, or one run while opening, reports 1009/-2009; otherwise the report
        // is 1008/-2003. Every path then cancels the service and clears opening and shakeScanning,
        // so a later shake can start a new scan.
        @Override
        public void not_discovery() {
            if (manualScanning) {
                if (actionListener != null) {
                    actionListener.onError(1009, -2009);
                }

                manualScanning = false;
            } else {
                if (actionListener != null) {
                    if (opening) {
                        actionListener.onError(1009, -2009);
                    } else {
                        actionListener.onError(1008, -2003);
                    }
                }
            }

            bluetoothManager.cancel_service();

            opening = false;
            shakeScanning = false;
        }

        @Override
        public void connected() {
            if (mKey != null) {
                // NRF keys need enableNRF before anything is written, so it runs ahead of the open
                // request.
                if (mKey.type == MDVirtualKey.BLE_TYPE_NRF) {
                    bluetoothManager.enableNRF();
                }
            }
            // 连接成功的前置准备延时
            AppUtil.sleep(100);
            sendOpenRequest();
        }

        @Override
        public void write_message(byte[] message) {

        }

        @Override
        public void read_message(byte[] message, int length) {
            // Replies may come in several chunks; onDataReceived joins them until a whole packet
            // has arrived.
            onDataReceived(message, length);
        }

        @Override
        public void not_connected() {
            // A failed connection reports 1008/-2004 and clears opening so that shakes are
            // accepted again.
            if (actionListener != null) {
                actionListener.onError(1008, -2004);
            }

            bluetoothManager.cancel_service();

            opening = false;
        }

        @Override
        public void disconnected() {
            // Dropping the buffer on disconnect keeps a half-received reply from being joined to
            // the first bytes of the next connection.
            receiveBuffer = null;

            bluetoothManager.close_service_ble();

            opening = false;
        }
    };

    /**
     * Reply bytes build up in receiveBuffer across calls, and the way a packet ends depends on the
     * key type, so the reply is parsed only once it is complete.
     */
    private static void onDataReceived(byte[] value, int length) {
        if (mKey != null) {
            switch (mKey.type) {
                case MDVirtualKey.BLE_TYPE_NONE:
                case MDVirtualKey.BLE_TYPE_CJ:
                    byte[] subBytes = KeyUtil.subBytes(value, 0, length);
                    if (subBytes != null) {
                        receiveBuffer = KeyUtil.add(receiveBuffer, subBytes);
                    }

                    // For NONE/CJ, a packet is complete once the buffer is longer than 8 bytes and
                    // its last 4 bytes read as PACKET_TAIL_BLUETOOTH_2. The first 4 and last 4
                    // bytes are then cut off, so a 20-byte buffer leaves its middle 12 bytes for
                    // parseOpenResult.
                    if (receiveBuffer != null && receiveBuffer.length > 8) {
                        String endKey = new String(KeyUtil.subBytes(receiveBuffer, receiveBuffer.length - 4, 4));
                        if (AppUtil.isNotEmpty(endKey) && endKey.equals(NewKeyPacket.PACKET_TAIL_BLUETOOTH_2)) {
                            receiveBuffer = KeyUtil.subBytes(receiveBuffer, 4, receiveBuffer.length - 8);
                            parseOpenResult();
                        }
                    }
                    break;
                case MDVirtualKey.BLE_TYPE_NRF:
                case MDVirtualKey.BLE_TYPE_CSR:
                    receiveBuffer = NewKeyPacket.appendPacket(receiveBuffer, value);

                    if (receiveBuffer != null) {
                        // For NRF/CSR, the packet number is taken from the chunk just received,
                        // not from the whole buffer. Parsing starts when it equals
                        // PACKET_TAIL_BLUETOOTH_4 or "03".
                        String packetNumber = NewKeyPacket.parsePacketNumberTair(value);
                        if (AppUtil.isNotEmpty(packetNumber)) {
                            if (packetNumber.equals(NewKeyPacket.PACKET_TAIL_BLUETOOTH_4) || packetNumber.equals("03")) {
                                parseOpenResult();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Parsing returns data processing
     */
    private static void parseOpenResult() {
        // The buffer is cleared right after parsing. "0" stores an open record in the database,
        // stores its open time in RecordsCache for a later upload, and calls onComplete. "1"
        // reports 0, "2" reports -2003, and an empty result reports 0. Any other non-empty value
        // reports nothing.
        if (mKey != null) {
            String openResult = MDKeyProtocol.getInstance().parseOpen(receiveBuffer, mKey);
            receiveBuffer = null;

            if (AppUtil.isNotEmpty(openResult)) {
                if (openResult.equals("0")) {
                    MDRecord record = MDRecord.createRecord(mKey);
                    MDDatabaseService.getInstance(appContext).addRecords(record);
                    new RecordsCache(appContext).addRecords(record.openTime);
                    if (actionListener != null) {
                        actionListener.onComplete(1008, mKey);
                    }

                } else if (openResult.equals("1")) {
                    if (actionListener != null) {
                        actionListener.onError(1008, 0);
                    }

                } else if (openResult.equals("2")) {
                    if (actionListener != null) {
                        actionListener.onError(1008, -2003);
                    }
                }
            } else {
                if (actionListener != null) {
                    actionListener.onError(1008, 0);
                }
            }
        }

        // Cleared whether or not mKey was set, so every parse attempt lets shakes start new scans
        // again.
        opening = false;
    }

    // ------------------------
    private static SensorEventListener sensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // Accelerometer values are in m/s² on each axis.
            int sensorType = event.sensor.getType();
            float[] values = event.values;
            // any axis above 16 counts as a shake
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                if ((Math.abs(values[0]) > 16 || Math.abs(values[1]) > 16 || Math
                        .abs(values[2]) > 16)) {
                    // The event is forwarded to shakeHandler instead of being handled here, so
                    // that the scan logic runs on the handler's Looper thread and not in the
                    // sensor callback.
                    shakeHandler.sendEmptyMessage(1);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @SuppressLint("HandlerLeak")
    private static Handler shakeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    // A shake starts a scan only when no opening is in progress, keyList is
                    // non-empty, Bluetooth is on and sensorEnabled is true. Setting opening at
                    // once drops the repeated shake events that one gesture sends, until a result
                    // or failure clears it.
                    if (!opening) {
                        if (keyList != null && keyList.size() > 0) {
                            if (bluetoothManager.checkBluetoothEnable()) {
                                if (sensorEnabled) {
                                    opening = true;
                                    shakeScanning = true;
                                    vibrator.vibrate(500);
                                    bluetoothManager.scan();
                                    if (actionListener != null) {
                                        actionListener.scaningDevices();
                                    }
                                }
                            }
                        }
                    }

                    break;
            }
        }
    };
}
