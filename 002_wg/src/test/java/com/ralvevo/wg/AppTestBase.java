package com.ralvevo.wg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dalretec.miaodou.sdk.common.util.Md5Util;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * The app's tests run against the server stand-in on the port of the wg.port setting, a new one
 * for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(Integer.parseInt(System.getProperty("wg.port")));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the server's answer has been handled (5 s at most). */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Clicks a second of the app's clock after the last one (CommonUtils.isFastDoubleClick), then runs what it posted. */
	protected static void click(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A resident the server already knows (registered straight at the server). */
	protected static void addUser(String phone, String password) throws Exception {
		SoapObject call = new SoapObject("http://register.service.vendor.example/", "register");
		call.addProperty("arg0", "{'register':{'yhxm':'张三','yhnc':'小张','yhsjh':'" + phone
				+ "','yhkl':'" + Md5Util.md5_encrypt(password).toLowerCase() + "'}}");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(call);
		new HttpTransportSE(WebServicesURL.SERVER_REGISTER).call("register", envelope);
	}
}
