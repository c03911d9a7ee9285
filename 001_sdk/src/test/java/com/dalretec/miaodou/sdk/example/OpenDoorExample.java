package com.dalretec.miaodou.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.CSRUartService;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.bluetooth.NRFUartService;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.lock.DoorLock;

/**
 * Example: an app opens a door with the SDK. Under Robolectric, with the door-lock stand-in as the
 * lock near the phone. Run it with
 * mvn -B -q -pl 001_sdk -am test -Dtest=OpenDoorExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorExample {
    private String callback;

    @Test
    public void openTheDoor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DoorLock lock = DoorLock.start(activity, NRFUartService.class, CSRUartService.class);

        // what the app does
        MiaodouKeyAgent.init(activity);
        MiaodouKeyAgent.registerBluetooth(activity);
        MiaodouKeyAgent.setMDActionListener(new MDActionListener() {
            public void scaningDevices() {
            }

            public void findAvaliableKey(MDVirtualKey key) {
            }

            public void onComplete(int action, MDVirtualKey key) {
                callback = "onComplete(" + action + ", key " + key.id + " \"" + key.name + "\") - the door is open";
            }

            public void onError(int action, int errorCode) {
                callback = "onError(" + action + ", " + errorCode + ")";
            }
        });
        // a key string as the server hands it out: id&#time&#ssid&#server id&#data password&#mac
        String keyString = lock.keyString(lock.time, lock.serverId);
        MDVirtualKey key = MiaodouKeyAgent.makeVirtualKey(activity, "user1", lock.name, "1", keyString);
        System.out.println("key string: " + keyString);
        System.out.println("key: id " + key.id + ", lock " + key.address + ", valid until " + key.time);
        MiaodouKeyAgent.openDoor(key);

        for (int i = 0; callback == null && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("callback: " + callback);
        MiaodouKeyAgent.unregisterMiaodouAgent();
        lock.stop();
    }
}
