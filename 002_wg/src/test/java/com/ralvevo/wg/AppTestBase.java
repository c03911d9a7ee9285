package com.ralvevo.wg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalretec.miaodou.sdk.common.util.Md5Util;
import com.ralvevo.wg.activity.RegisterInfoActivity;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.CommonUtils;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.util.WebServiceUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * The app's tests run against the server stand-in on the port of the wg.port setting, a new one
 * for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String PHONE = "13800138000";
	protected StubServer server;

	/** A new process: the app's statics start again, and a new server. */
	@Before
	public void startServer() throws Exception {
		ReflectionHelpers.setStaticField(RegisterInfoActivity.class, "regphone", null);
		ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", 0L);
		((List<?>) ReflectionHelpers.getStaticField(CloseActivityClass.class, "activityList")).clear();
		server = StubServer.start(Integer.parseInt(System.getProperty("wg.port")));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the server's answer has been handled (60 s at most, for a slow shared machine). */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the screen until no SOAP call is in flight and every answer is shown (an answer may start another call). */
	protected static void settle() throws InterruptedException {
		ThreadPoolExecutor calls = ReflectionHelpers.getStaticField(WebServiceUtils.class, "executorService");
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			waitFor(() -> calls.getActiveCount() == 0 && calls.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
		}
	}

	protected static void select(Activity a, int id, int position) throws InterruptedException {
		settle();
		((Spinner) a.findViewById(id)).setSelection(position);
		settle();
	}

	/** Clicks a second of the app's clock after the last one (CommonUtils.isFastDoubleClick), then runs what it posted. */
	protected static void click(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	protected static void text(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** One SOAP call of the server stand-in, made the app's way; its JSON answer. */
	protected static JSONObject call(String url, String method, String arg0) throws Exception {
		Object[] answer = new Object[1];
		WebServiceUtils.callWebService(url, "http://test.example/", method, Collections.singletonMap("arg0", arg0),
				result -> answer[0] = result.getProperty("return"));
		waitFor(() -> answer[0] != null);
		return new JSONObject(answer[0].toString());
	}

	/** A resident the server already knows (registered straight at the server). */
	protected static void addUser(String phone, String password) throws Exception {
		call(WebServicesURL.SERVER_REGISTER, "register", "{'register':{'yhxm':'张三','yhnc':'小张','yhsjh':'" + phone
				+ "','yhkl':'" + Md5Util.md5_encrypt(password).toLowerCase() + "'}}");
	}

	/** A logged-in resident (PHONE, password secret1), registered through RegisterInfoActivity; its yhid. */
	protected static String resident() throws Exception {
		Activity reg = Robolectric.buildActivity(RegisterInfoActivity.class, new Intent().putExtra("phone", PHONE)).setup().get();
		text(reg, R.id.register_password, "secret1");
		text(reg, R.id.register_qrpassword, "secret1");
		text(reg, R.id.truename, "张三");
		text(reg, R.id.nickname, "zhangsan");
		click(reg, R.id.register_complete);
		waitFor(reg::isFinishing);
		return SPUtils.get(reg, "yhid", "").toString();
	}
}
