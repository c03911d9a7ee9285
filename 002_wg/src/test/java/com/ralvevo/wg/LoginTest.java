/*
 * Drives LoginActivity and MainActivity under Robolectric against the StubServer that AppTestBase
 * starts fresh for each test. The login helper builds a new LoginActivity, types the account and
 * password and clicks the login button. Tests that need a known account register it first through
 * addUser, then wait for the asynchronous answer to start MainActivity or raise a toast. Stored
 * results are checked through SPUtils, because the login answer is written to shared preferences.
 * The push test reads the static field resumed of JPushInterface by reflection to see which
 * activity the library holds.
 */
package com.ralvevo.wg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ralvevo.wg.activity.LoginActivity;
import com.ralvevo.wg.activity.MainActivity;
import com.ralvevo.wg.util.SPUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** App jobs 1 (start), 2 (login) and 13 (push calls), and the login checks. */
public class LoginTest extends AppTestBase {

	/**
	 * Returns as soon as the click has run, so the server's answer may not be handled yet and
	 * callers use waitFor for it. Field checks need no wait, because click idles the main looper
	 * after performClick.
	 */
	private static Activity login(String user, String password) {
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) a.findViewById(R.id.account)).setText(user);
		((TextView) a.findViewById(R.id.password)).setText(password);
		click(a.findViewById(R.id.loginbtn));
		return a;
	}

	@Test
	public void launcherShowsAnimatedLoginFormOrGoesToMainWithStoredUser() throws Exception {
		// The launcher entry of the manifest must resolve to LoginActivity, so the app starts on
		// the login screen.
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(a.findViewById(R.id.account).isShown() && a.findViewById(R.id.password).isShown());
		// With no stored yhid the form block rl_user carries an animation and no other screen is
		// started.
		assertNotNull(a.findViewById(R.id.rl_user).getAnimation());
		assertNull(shadowOf(a).getNextStartedActivity());

		// A stored yhid survives into the second LoginActivity of the same test, which then skips
		// the form, starts MainActivity and finishes itself.
		SPUtils.put(app, "yhid", "1");
		a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginStoresTheAnswerAndOpensMain() throws Exception {
		// addUser registers straight at the server with the MD5 of the password, so only the login
		// path runs through the screen.
		addUser("13800138000", "secret1");
		Activity a = login("13800138000", "secret1");
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
		// line still finds it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// Each of these keys must be written from the login answer; the nickname check then shows
		// the value came from the addUser registration.
		for (String key : new String[] { "yhid", "yhxm", "yhnc", "yhsjh", "curraddress", "curraddressxqid", "keys" }) {
			assertTrue(key, SPUtils.contains(a, key));
		}
		assertEquals("小张", SPUtils.get(a, "yhnc", ""));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		addUser("13800138000", "secret1");
		Activity a = login("13800138000", "secret2");
		// A refusal arrives as a toast carrying the server's message, and nothing follows: no
		// MainActivity start and no yhid stored.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(SPUtils.contains(a, "yhid"));
	}

	@Test
	public void shortUserNameOrPasswordIsMarkedOnItsField() throws Exception {
		// Both rules mark their own field with error_field_required. A one-character account is
		// marked on account; a full number with a five-character password passes the account
		// check, so only the password field is marked and no screen is started.
		String error = RuntimeEnvironment.getApplication().getString(R.string.error_field_required);
		Activity a = login("x", "secret1");
		assertEquals(error, ((TextView) a.findViewById(R.id.account)).getError().toString());
		a = login("13800138000", "12345");
		assertNull(((TextView) a.findViewById(R.id.account)).getError());
		assertEquals(error, ((TextView) a.findViewById(R.id.password)).getError().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void pushFollowsTheResumedLoginAndMainScreens() throws Exception {
		// resumed is private, so it is opened by reflection; it is static, hence get(null) below.
		Field resumed = JPushInterface.class.getDeclaredField("resumed");
		resumed.setAccessible(true);
		// setup takes each screen through onResume, after which the push library must hold that
		// very activity; after pause the field must be null again, so both screens report resume
		// and pause.
		for (Class<? extends Activity> c : new Class[] { LoginActivity.class, MainActivity.class }) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(c).setup();
			assertEquals(screen.get(), resumed.get(null));
			screen.pause();
			assertNull(resumed.get(null));
		}
	}
}
