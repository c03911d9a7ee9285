/*
 * Runs YjopendoorActivity end to end against StubServer and a DoorLock that setUp starts with the
 * NRF and CSR UART service classes. setUp nulls the static singletons of three SDK classes, sets
 * the static flags of the key agent, BaseKeyFragment and OpenDoor, and registers media info for
 * the default notification sound. The main test registers, adds an address, requests a key, logs
 * out and in so the login answer stores keys, then taps the door and checks the lock's open count
 * and the record the server receives after the screen starts again. tapWithKey skips the server
 * and stores a key the lock builds from a chosen time and server id.
 */
package com.ralvevo.wg.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.media.RingtoneManager;
import android.view.View;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothScan;
import com.dalretec.miaodou.sdk.core.bluetooth.CSRUartService;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;
import com.dalretec.miaodou.sdk.core.bluetooth.NRFUartService;
import com.dalretec.miaodou.sdk.core.dao.MDDatabaseService;
import com.ralvevo.wg.AppTestBase;
import com.ralvevo.wg.R;
import com.ralvevo.wg.fragment.BaseKeyFragment;
import com.ralvevo.wg.util.OpenDoor;
import com.ralvevo.wg.util.SPUtils;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.lock.DoorLock;

/** One-tap door: the resident's key from the server reaches the SDK and opens the lock stand-in. */
public class YjopendoorActivityTest extends AppTestBase {
	/**
	 * The application context, used for stored preferences, strings and the media data source.
	 */
	private Application app;
	/**
	 * Started in setUp and stopped in stopLock for each test; tests read its opened count, mac,
	 * time and serverId.
	 */
	private DoorLock lock;

	@Before
	public void setUp() throws Exception {
		// a new process: the SDK's singletons and the app's statics start again
		for (Class<?> c : new Class<?>[] {MDBluetoothManager.class, BluetoothScan.class, MDDatabaseService.class}) {
			// Each of these classes keeps a static instance; nulling them keeps no object from an
			// earlier test.
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		// These statics outlive a test, so each is set to a known value before every test.
		MiaodouKeyAgent.mBLE_enable = false;
		BaseKeyFragment.isOpening = false;
		OpenDoor.YYYOPENDOOR = true;
		// ShadowMediaPlayer needs MediaInfo registered for a data source before it is used; this
		// entry gives the notification sound a 1000 ms duration and no preparation delay.
		app = RuntimeEnvironment.getApplication();
		// the host's notification sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The lock is started against the application before any screen is built.
		lock = DoorLock.start(app, NRFUartService.class, CSRUartService.class);
	}

	@After
	public void stopLock() {
		lock.stop();
	}

	@Test
	public void residentGetsAKeyAndOpensTheDoor() throws Exception {
		// resident registers and logs in PHONE with password secret1, which the login below
		// reuses.
		resident();
		// the key is for the community of the resident's address
		Activity add = Robolectric.buildActivity(AddressAddActivity.class).setup().get();
		// Area 1 and community 1 fix the community the key is issued for.
		select(add, R.id.addresses_spinner_qu, 1);
		select(add, R.id.addresses_spinner_xiaoqu, 1);
		text(add, R.id.ldh_text, "3");
		text(add, R.id.mph_text, "301");
		click(add, R.id.title_btn_right);
		waitFor(add::isFinishing);
		Activity sq = Robolectric.buildActivity(SqKeyActivity.class).setup().get();
		// Type 0 asks for a unit number, filled in before sending.
		select(sq, R.id.sqkey_sqlx, 0);
		text(sq, R.id.sqkey_dyh, "2");
		click(sq, R.id.title_btn_right);
		waitFor(sq::isFinishing);
		// log out and in again: the login answer carries the key
		click(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.my_setting_tcdl);
		// The log-out click above cleared the stored user; this new login's answer carries the
		// granted key, stored under keys.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(login, R.id.account, PHONE);
		text(login, R.id.password, "secret1");
		click(login, R.id.loginbtn);
		waitFor(() -> SPUtils.contains(app, "keys"));

		// The controller is kept so the screen can be taken through pause, stop and destroy
		// afterwards.
		ActivityController<YjopendoorActivity> door = Robolectric.buildActivity(YjopendoorActivity.class).setup();
		click(door.get(), R.id.door_open_view);
		// The open is done when the lock has counted exactly one open and open_success is the
		// latest toast.
		waitFor(() -> lock.opened == 1 && app.getString(R.string.open_success).equals(ShadowToast.getTextOfLatestToast()));
		// The screen is torn down fully; the new one's start sends the stored record, whose mac
		// and lock name are then checked.
		door.pause().stop().destroy();
		// the record reaches the record server when the screen starts again
		Robolectric.buildActivity(YjopendoorActivity.class).setup();
		waitFor(() -> !server.records().isEmpty());
		JSONObject record = server.records().get(0);
		assertEquals(lock.mac + " 1号楼单元门", record.getString("mac") + " " + record.getString("lock_name"));
	}

	@Test
	public void withNoKeyTheScreenSaysSo() {
		// With no keys stored the empty layout is shown and the open button is hidden.
		Activity a = Robolectric.buildActivity(YjopendoorActivity.class).setup().get();

		assertEquals(View.VISIBLE, a.findViewById(R.id.home_base_null_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.door_open_view).getVisibility());
	}

	/** taps the door with a stored key for the lock of the given time and server id; the toast shown */
	private String tapWithKey(String time, String serverId) throws Exception {
		// The lock builds the key string for the given time and server id; a yhid and one key
		// entry are stored so the screen offers the button without the server.
		String key = lock.keyString(time, serverId);
		SPUtils.put(app, "yhid", "1");
		SPUtils.put(app, "keys", new JSONArray().put(new JSONObject().put("name", "1号楼").put("community", "阳光花园").put("key", key)).toString());
		Activity a = Robolectric.buildActivity(YjopendoorActivity.class).setup().get();
		click(a, R.id.door_open_view);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// These taps must be refused, so the lock's open count stays zero.
		assertEquals(0, lock.opened);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void expiredKeyIsShownInvalid() throws Exception {
		// With a time other than lock.time and the lock's own server id, the toast is the key's
		// name followed by open_invalid.
		assertEquals("1号楼" + app.getString(R.string.open_invalid), tapWithKey("20000101", lock.serverId));
	}

	@Test
	public void keyTheLockRefusesShowsFailure() throws Exception {
		// With the lock's own time but a server id other than lock.serverId, the toast is
		// open_fail_retry.
		assertEquals(app.getString(R.string.open_fail_retry), tapWithKey(lock.time, "00000000000000000000000000000000"));
	}
}
