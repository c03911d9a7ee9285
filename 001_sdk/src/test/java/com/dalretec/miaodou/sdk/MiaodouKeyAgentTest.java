/*
 * Robolectric tests that drive MiaodouKeyAgent the way an app calls it. Each test resets the SDK
 * singletons, runs AsyncTasks inline, calls init with the test application and records every
 * listener callback as a string in events, so assertions compare ordered lists. keyString builds
 * key strings for makeVirtualKey and openDoor, and reply() builds lock answers that are posted to
 * the Bluetooth handler. The upload test starts StubServer on the port given in the miaodou.server
 * property.
 */
package com.dalretec.miaodou.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dalretec.miaodou.sdk.common.util.AesCrypto;
import com.dalretec.miaodou.sdk.common.util.KeyUtil;
import com.dalretec.miaodou.sdk.core.api.NewKeyPacket;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothLeBroadcastReceiver;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothScan;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;
import com.dalretec.miaodou.sdk.core.dao.MDDatabaseService;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.server.StubServer;

/** The SDK's jobs through MiaodouKeyAgent, as the app calls it. The lock is the one in stubs/locks.json. */
@RunWith(RobolectricTestRunner.class)
public class MiaodouKeyAgentTest {
    /**
     * TIME is a date far in the future. The openDoor test also uses the past date 20000101.
     */
    static final String ID = "A1B2C3D4", TIME = "20991231", SSID = "SmartKey_0001_L", MAC = "00112233AABB";
    static final String SERVER_ID = "5F413D4F609F5A2B6AE570DA91F7A37D", PASSWORD = "28461937";

    /**
     * Callbacks are appended in the order they fire, so one list assertion also checks their
     * order.
     */
    final List<String> events = new ArrayList<>();
    Application app;

    /** a key string as the server issues it (contract A), encrypted with the JDK's AES */
    static String keyString(String time) throws Exception {
        // Eight '0' characters bring the id to 16 characters, one AES block. For example,
        // "A1B2C3D4" becomes "A1B2C3D400000000".
        String paddedId = ID + "00000000";
        // Six fields joined by "&#" in this order: id, time, SSID, the padded id encrypted under
        // SERVER_ID, the hex of the padded id encrypted under PASSWORD padded with eight NULs to
        // 16 bytes, and MAC.
        return ID + "&#" + time + "&#" + SSID + "&#" + AesCrypto.encrypt(paddedId, SERVER_ID)
                + "&#" + AesCrypto.toHex(AesCrypto.encrypt(paddedId, (PASSWORD + "\0\0\0\0\0\0\0\0").getBytes()))
                + "&#" + MAC;
    }

    /** the lock's 1C reply, built by the SDK's NewKeyPacket: status zero-padded, content key MMddHHmm + data password */
    static byte[] reply(String ssid, String status) throws Exception {
        // Uses the default locale and time zone, the same clock the agent reads.
        SimpleDateFormat minute = new SimpleDateFormat("MMddHHmm");
        String contentKey;
        byte[] frame;
        // If the minute changes between building contentKey and the check below, the frame is
        // built again. For example, a frame built at 10:59:59.9 and checked at 11:00 is rebuilt
        // with 11:00.
        do {// again if the minute turned while the frame took its own time
            NewKeyPacket packet = new NewKeyPacket("0001", KeyUtil.getAESKeyForNew(ssid));
            contentKey = minute.format(new Date()) + PASSWORD;
            // The fields are written directly, so the packet becomes a TYPE_OPEN_RESPONSE with
            // length "01" and the content chosen here.
            ReflectionHelpers.setField(packet, "typeStr", NewKeyPacket.TYPE_OPEN_RESPONSE);
            ReflectionHelpers.setField(packet, "lenStr", "01");
            // Fifteen zeros pad the status to 16 characters, so "0" becomes sixteen '0's. This is
            // encrypted under contentKey.
            ReflectionHelpers.setField(packet, "contentStr", AesCrypto.encrypt(contentKey, (status + "000000000000000").getBytes()));
            frame = packet.getPacket(status);
        } while (!contentKey.startsWith(minute.format(new Date())));
        return frame;
    }

    /** a new process: the SDK's singletons keep the first context they get, while each test has a new application */
    static void resetSdk() {
        // Clearing each instance makes the next getInstance build again with this test's
        // application; mBLE_enable is reset to false as well.
        for (Class<?> c : new Class<?>[] {MDBluetoothManager.class, BluetoothScan.class, MDDatabaseService.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        MiaodouKeyAgent.mBLE_enable = false;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resetSdk();
        // AsyncTasks run on the calling thread, so their work is done before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MiaodouKeyAgent.init(app);
        MiaodouKeyAgent.setMDActionListener(new MDActionListener() {
            public void scaningDevices() { events.add("scan"); }
            public void findAvaliableKey(MDVirtualKey key) { events.add("found " + key.id); }
            public void onComplete(int action, MDVirtualKey key) { events.add(action + " complete " + key.id); }
            public void onError(int action, int errorCode) { events.add(action + " " + errorCode); }
        });
    }

    @Test
    public void initReadsAppKeyAndRegistersShakeSensor() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // setUp's init ran before this sensor existed, so the one listener counted below comes
        // from the second init.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MiaodouKeyAgent.init(app);

        assertEquals(1, shadowOf(sm).getListeners().size());
        // The app key comes from the MIAODOU_APP_KEY meta-data of the test manifest, which another
        // test removes to force an error.
        assertEquals("TESTAPPKEY0001", MiaodouKeyAgent.makeVirtualKey(app, "u1", "door", "c1", keyString(TIME)).appKey);
    }

    @Test
    public void makeVirtualKeyDecryptsTheKeyString() throws Exception {
        MDVirtualKey key = MiaodouKeyAgent.makeVirtualKey(app, "u1", "door", "c1", keyString(TIME));

        assertEquals(SERVER_ID, key.server_id);
        assertEquals(PASSWORD, key.dataPassword);
        assertEquals("31BB2175", key.id2);
        assertEquals(SSID + " " + MAC + " " + TIME, key.server_ssid + " " + key.address + " " + key.time);
        // appPackage comes from the context passed in, not from the key string.
        assertEquals(app.getPackageName(), key.appPackage);
    }

    @Test
    public void openDoorChecksBeforeAnyConnection() throws Exception {
        // Each of the four calls fails before any connection and adds one event, so the expected
        // codes pair with the calls in order: a past date, Bluetooth still off, an empty address,
        // and no app key.
        MiaodouKeyAgent.openDoor(app, "u1", "door", "c1", keyString("20000101"));
        MiaodouKeyAgent.openDoor(app, "u1", "door", "c1", keyString(TIME));
        // Switching the adapter on lets the third call get past the Bluetooth check to the address
        // check.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MDVirtualKey noAddress = MiaodouKeyAgent.makeVirtualKey(app, "u1", "door", "c1", keyString(TIME));
        noAddress.address = "";
        MiaodouKeyAgent.openDoor(noAddress);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("MIAODOU_APP_KEY");
        // init runs again so that the agent reads the meta-data now missing the app key.
        MiaodouKeyAgent.init(app);
        MiaodouKeyAgent.openDoor(app, "u1", "door", "c1", keyString(TIME));

        assertEquals(List.of("1008 -2003", "1008 -2002", "1008 -2001", "1008 -1000"), events);
    }

    @Test
    public void openedDoorIsRecordedAndUploadedAtNextInit() throws Exception {
        MiaodouKeyAgent.registerBluetooth(Robolectric.buildActivity(Activity.class).create().get());
        // mKey is assigned directly as the key the agent is working with, so no scan or connection
        // is needed.
        MiaodouKeyAgent.mKey = MiaodouKeyAgent.makeVirtualKey(app, "u1", "door", "c1", keyString(TIME));
        byte[] answer = NewKeyPacket.createPacket(reply(SSID, "0"));
        // Posted with what 2, arg1 the length and obj the bytes, the same shape BluetoothService
        // uses for data it has read.
        MDBluetoothManager.getInstance(app).bluetoothHandler.obtainMessage(2, answer.length, 0, answer).sendToTarget();
        // Running the main looper delivers the message and any callbacks it posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1008 complete " + ID), events);
        String cached = new RecordsCache(app).getAllRecords();
        assertFalse(cached.isEmpty());
        // no record server yet: the upload fails and the record is kept
        MiaodouKeyAgent.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cached, new RecordsCache(app).getAllRecords());

        // The port is taken from the miaodou.server URL, so the stub answers where the SDK sends
        // records.
        StubServer server = StubServer.start(new java.net.URL(System.getProperty("miaodou.server")).getPort());
        try {
            MiaodouKeyAgent.init(app);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, server.records().size());
            JSONObject record = server.records().get(0);
            // user_id carries SERVER_ID, and app_key the manifest value.
            assertEquals(MAC + " TESTAPPKEY0001 " + SERVER_ID, record.getString("mac") + " "
                    + record.getString("app_key") + " " + record.getString("user_id"));
        } finally {
            server.stop();
        }
        // Once the upload succeeds, the cache is emptied.
        assertEquals("", new RecordsCache(app).getAllRecords());
    }

    @Test
    public void unregisterStopsServicesSensorAndReceiver() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // With the BLE feature present, registerBluetooth binds two services, which unregister
        // must release.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MiaodouKeyAgent.init(app);
        MiaodouKeyAgent.registerBluetooth(Robolectric.buildActivity(Activity.class).create().get());
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        MiaodouKeyAgent.unregisterMiaodouAgent();

        assertTrue(shadowOf(sm).getListeners().isEmpty());
        // No BluetoothLeBroadcastReceiver remains registered after unregister.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver instanceof BluetoothLeBroadcastReceiver));
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
