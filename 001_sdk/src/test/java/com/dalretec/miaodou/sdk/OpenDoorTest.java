/*
 * End-to-end Robolectric tests of opening, scanning and shaking against DoorLock. setUp resets the
 * singletons, starts the lock with the two UART service classes, calls init and registerBluetooth
 * with a live activity and turns shake sensing on; tearDown stops the lock. Each test starts one
 * job and then polls result() for the first event other than "scan". It then checks that event
 * together with the lock's opened counter and the records cache.
 */
package com.dalretec.miaodou.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.dalretec.miaodou.sdk.core.api.NewKeyPacket;
import com.dalretec.miaodou.sdk.core.bluetooth.CSRUartService;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.bluetooth.NRFUartService;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.lock.DoorLock;

/**
 * Opening, scanning and shaking through MiaodouKeyAgent against the door-lock stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {
    private final List<String> events = new ArrayList<>();
    private Application app;
    private Activity activity;
    private MDActionListener listener;
    private DoorLock lock;

    @Before
    public void setUp() throws Exception {
        MiaodouKeyAgentTest.resetSdk();
        app = RuntimeEnvironment.getApplication();
        lock = DoorLock.start(app, NRFUartService.class, CSRUartService.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MiaodouKeyAgent.init(activity);
        MiaodouKeyAgent.setMDActionListener(listener = new MDActionListener() {
            public void scaningDevices() {
                events.add("scan");
            }

            public void findAvaliableKey(MDVirtualKey key) {
                events.add("found " + key.id);
            }

            public void onComplete(int action, MDVirtualKey key) {
                events.add(action + " " + key.id);
            }

            public void onError(int action, int errorCode) {
                events.add(action + " " + errorCode);
            }
        });
        MiaodouKeyAgent.registerBluetooth(activity);
        MiaodouKeyAgent.setNeedSensor(true);
        // Running the main looper lets work posted during setup finish before the test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        lock.stop();
    }

    private MDVirtualKey key(int type) throws Exception {
        // The key is built from the lock's own key string. The type is set afterwards to choose
        // the link, and the test name's three links are covered by types 2, 3 and 4.
        MDVirtualKey key = MiaodouKeyAgent.makeVirtualKey(app, "u1", lock.name, "1", lock.keyString(lock.time, lock.serverId));
        key.type = type;
        return key;
    }

    /** waits for the callback that ends the job (not "scan"), 60 s at most for a slow shared machine */
    private String result() throws InterruptedException {
        // 3000 rounds with a 20 ms sleep each put a bound of about 60 s, and the method returns
        // "none" if no event ever arrives.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                // Only the first event other than "scan" counts; later events are ignored.
                if (!e.equals("scan")) return e;
            }
            Thread.sleep(20);
        }
        return "none";
    }

    @Test
    public void keyStringOpensTheDoor() throws Exception {
        MiaodouKeyAgent.openDoor(app, "u1", lock.name, "1", lock.keyString(lock.time, lock.serverId));

        assertEquals("1008 " + lock.id, result());
        assertEquals(1, lock.opened);
        // A successful opening leaves a record in the cache for a later upload.
        assertNotEquals("", new RecordsCache(app).getAllRecords());
    }

    @Test
    public void virtualKeysOpenOverNrfCsrAndSpp() throws Exception {
        for (int type : new int[] {2, 3, 4}) {
            // Events are cleared on each round, so result() sees only this round's event.
            events.clear();
            MiaodouKeyAgent.openDoor(key(type));
            assertEquals("type " + type, "1008 " + lock.id, result());
        }
        // The lock opens once per type, three times in all.
        assertEquals(3, lock.opened);
    }

    @Test
    public void lockRefusesAKeyWithAnotherServerId() throws Exception {
        // The server id differs from the lock's. The refusal reaches onError with code 0, and the
        // lock is not opened.
        MiaodouKeyAgent.openDoor(app, "u1", lock.name, "1", lock.keyString(lock.time, "00000000000000000000000000000000"));

        assertEquals("1008 0", result());
        assertEquals(0, lock.opened);
        // A refused key leaves nothing to record.
        assertEquals("", new RecordsCache(app).getAllRecords());
    }

    @Test
    public void lockNotAnsweringGivesConnectFailure() throws Exception {
        // The lock is stopped before the attempt, so the connection cannot be made.
        lock.stop();
        MiaodouKeyAgent.openDoor(key(0));

        assertEquals("1008 -2004", result());
    }

    @Test
    public void scanFindsTheKeyOfTheLockNearby() throws Exception {
        // This key's id and address match no lock nearby, and it is placed first in the list, so
        // the scan has to pass over it.
        MDVirtualKey elsewhere = key(0);
        elsewhere.id = "FFFF0000";
        elsewhere.address = "665544332211";
        MiaodouKeyAgent.keyList = new ArrayList<>(Arrays.asList(elsewhere, key(0)));

        MiaodouKeyAgent.scanDevices();

        assertEquals("found " + lock.id, result());
        // "scan" is reported before the key is found.
        assertEquals("scan", events.get(0));
        // each later scan has its own five seconds, whatever the seconds of the earlier ones
        for (int i = 0; i < 5; i++) {
            // Waiting 1.1 s moves each scan's start by more than a second, so the five rounds
            // together cover over five seconds.
            Thread.sleep(1100);
            events.clear();
            MiaodouKeyAgent.scanDevices();
            assertEquals("scan " + i, "found " + lock.id, result());
        }
    }

    @Test
    public void scanWithNoLockNearGivesNotFound() throws Exception {
        lock.stop();
        MiaodouKeyAgent.keyList = new ArrayList<>(Arrays.asList(key(0)));

        MiaodouKeyAgent.scanDevices();

        // With no lock near, the scan ends in an error for the scan action and no found event.
        assertEquals("1009 -2009", result());
    }

    @Test
    public void shakeVibratesScansAndOpens() throws Exception {
        MiaodouKeyAgent.keyList = new ArrayList<>(Arrays.asList(key(0)));
        // released and started again: shaking is on again with no setNeedSensor
        MiaodouKeyAgent.unregisterMiaodouAgent();
        MiaodouKeyAgent.init(activity);
        MiaodouKeyAgent.registerBluetooth(activity);
        // The listener is set again after the restart, so the callbacks still reach events.
        MiaodouKeyAgent.setMDActionListener(listener);

        lock.shake();
        shadowOf(Looper.getMainLooper()).idle();

        // The shake vibrates first and then leads to a scan and an opening.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals("1008 " + lock.id, result());
        assertEquals(1, lock.opened);
    }

    @Test
    public void shakeWithTheSensorOffLeavesItIdle() throws Exception {
        MiaodouKeyAgent.keyList = new ArrayList<>(Arrays.asList(key(0)));
        // With shake sensing off, the shake produces neither vibration nor any event.
        MiaodouKeyAgent.setNeedSensor(false);

        lock.shake();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(events.isEmpty());
    }

    @Test
    public void requestIsSplitIntoNumberedPacketsAndReassembled() throws Exception {
        byte[] request = MDKeyProtocol.getInstance().getRequestForOpen(key(2));
        byte[] joined = null;
        List<String> numbers = new ArrayList<>();
        // One packet for each 16 bytes of the request, numbered from 0.
        for (int i = 0; i < request.length / 16; i++) {
            byte[] packet = NewKeyPacket.createPerPacket(request, i);
            numbers.add(NewKeyPacket.parsePacketNumberTair(packet));
            joined = NewKeyPacket.appendPacket(joined, packet);
        }

        // Six packets are expected, so the request is at least 96 bytes long, and the last one is
        // numbered FF instead of 05.
        assertEquals(Arrays.asList("00", "01", "02", "03", "04", "FF"), numbers);
        // Joining the packets again gives back exactly the request bytes.
        assertTrue(Arrays.equals(request, joined));
    }
}
