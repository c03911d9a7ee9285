/*
 * Covers registration over two screens: RegisterPhoneActivity checks a phone number and asks the
 * server whether it is free, then starts RegisterInfoActivity with it as the extra phone, which
 * checks password, confirmation, real name and nickname before sending. The info helper clears
 * earlier errors and retypes all four fields, so one activity serves several attempts, and reports
 * the field the screen marked. Success shows as a MainActivity start, a toast and the user's
 * values in SPUtils.
 */
package com.ralvevo.wg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ralvevo.wg.activity.MainActivity;
import com.ralvevo.wg.activity.RegisterInfoActivity;
import com.ralvevo.wg.activity.RegisterPhoneActivity;
import com.ralvevo.wg.util.SPUtils;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** App job 3 (register) and its checks: the phone, a phone already taken, the user's fields. */
public class RegisterTest extends AppTestBase {

	/**
	 * Returns right after the click; the server's check of the number arrives later, so callers
	 * wait for its effect.
	 */
	private static Activity phone(String phone) {
		Activity a = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
		((TextView) a.findViewById(R.id.et_phoneNumber)).setText(phone);
		click(a.findViewById(R.id.btn_next));
		return a;
	}

	/** Fills the user's fields and sends; returns the field marked with an error, or null. */
	private static TextView info(Activity a, String... fields) {
		// The fields are typed and later searched in this order, and the first marked one is
		// returned.
		int[] ids = { R.id.register_password, R.id.register_qrpassword, R.id.truename, R.id.nickname };
		for (int i = 0; i < ids.length; i++) {
			TextView field = (TextView) a.findViewById(ids[i]);
			// Errors left by the previous attempt are cleared first, otherwise a stale mark would
			// be reported for a field that now passes.
			field.setError(null);
			field.setText(fields[i]);
		}
		click(a.findViewById(R.id.register_complete));
		// A null result means no field was marked and the screen went on to send.
		for (int id : ids) {
			if (((TextView) a.findViewById(id)).getError() != null) {
				return (TextView) a.findViewById(id);
			}
		}
		return null;
	}

	@Test
	public void registerGoesFromThePhoneToTheMainScreen() throws Exception {
		// A valid, unregistered number passes the server's check and the next intent carries it as
		// phone; that very intent builds RegisterInfoActivity, as the app would.
		Activity p = phone("13900139000");
		waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
		Intent next = shadowOf(p).getNextStartedActivity();
		assertEquals("13900139000", next.getStringExtra("phone"));
		Activity a = Robolectric.buildActivity(RegisterInfoActivity.class, next).setup().get();
		// null here means all four fields passed their checks.
		assertNull(info(a, "secret1", "secret1", "李四", "小李"));
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13900139000", SPUtils.get(a, "yhsjh", ""));
		assertEquals("小李", SPUtils.get(a, "yhnc", ""));
		assertTrue(SPUtils.contains(a, "yhid"));

		// the next resident registers in the same process
		Activity b = Robolectric.buildActivity(RegisterInfoActivity.class, new Intent().putExtra("phone", "13900139001")).setup().get();
		// AppTestBase resets the static RegisterInfoActivity.regphone only between tests, so this
		// second registration checks that the stored yhsjh follows the new intent's phone within
		// one process.
		assertNull(info(b, "secret2", "secret2", "王五", "小王"));
		waitFor(b::isFinishing);
		assertEquals("13900139001", SPUtils.get(b, "yhsjh", ""));
	}

	@Test
	public void wrongOrTakenPhoneIsRefused() throws Exception {
		// The number check must answer false for null rather than throw.
		assertFalse(RegisterPhoneActivity.isMobileNO(null));
		// A number the check refuses is marked on its field with phoneerror at once, without
		// waiting for the server.
		Activity a = phone("12900139000");
		assertEquals(a.getString(R.string.phoneerror), ((TextView) a.findViewById(R.id.et_phoneNumber)).getError().toString());

		// Once the number is registered at the server, the phone screen shows the server's toast
		// and stays put.
		addUser("13900139000", "secret1");
		Activity b = phone("13900139000");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
		// Neither the refused number nor the taken one may lead to the info screen.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void eachUserFieldRuleMarksItsField() throws Exception {
		Activity a = Robolectric.buildActivity(RegisterInfoActivity.class,
				new Intent().putExtra("phone", "13900139000")).setup().get();
		// Each attempt breaks exactly one rule: a five-character password, a confirmation that
		// differs, a one-character real name, a one-character nickname; the first marked field
		// must be the broken one.
		assertEquals(R.id.register_password, info(a, "12345", "12345", "李四", "小李").getId());
		assertEquals(R.id.register_qrpassword, info(a, "secret1", "secret2", "李四", "小李").getId());
		assertEquals(R.id.truename, info(a, "secret1", "secret1", "李", "小李").getId());
		TextView nickname = info(a, "secret1", "secret1", "李四", "李");
		assertEquals(R.id.nickname, nickname.getId());
		// The nickname rule uses the shared error_field_required text rather than a message of its
		// own.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_field_required), nickname.getError().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
