/*
 * First registration step. The phone number is checked locally with isMobileNO, then a SOAP
 * queryPhone call asks the server about it. If the server answers with code "1", the number goes
 * on to RegisterInfoActivity as the "phone" extra; any other code shows the server's msg.
 * WebServiceUtils runs the callback on the main thread, so the callback can start activities and
 * show toasts directly.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.CommonUtils;
import com.ralvevo.wg.util.WebServiceUtils;
import com.ralvevo.wg.view.TitleBarView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 类名:RegisterPhoneActivity
 * 说明:注册第一步，检查手机号格式和是否已注册，然后填写用户信息
 */
public class RegisterPhoneActivity extends Activity {
	/**
	 * This field is the phone input; setError shows format errors on it.
	 */
	private TextView et_phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);
		setContentView(R.layout.activity_register_phone);
		et_phoneNumber = (TextView) findViewById(R.id.et_phoneNumber);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
		titleBar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		titleBar.setTitleText(R.string.register);
		titleBar.setBtnLeft(R.drawable.boss_unipay_icon_back, R.string.back);
		titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click timer in CommonUtils is static, so a tap within 500 ms of any other
				// guarded click in the app is dropped too.
				if (!CommonUtils.isFastDoubleClick()) {
					next();
				}
			}
		});
	}

	/**
	 * 手机号格式正确且未注册时进入下一步
	 */
	private void next() {
		// Declared final so the callback can pass the same number to the next screen.
		final String phone = et_phoneNumber.getText().toString();
		if (!isMobileNO(phone)) {
			et_phoneNumber.setError(Html.fromHtml("<font color='#fa95b6'>"
					+ getString(R.string.phoneerror) + "</font>"));
			et_phoneNumber.requestFocus();
			// A bad format stops here, before any network call.
			return;
		}
		Map<String, String> properties = new HashMap<String, String>();
		// The service reads its argument by the name "arg0".
		properties.put("arg0", phone);
		WebServiceUtils.callWebService(WebServicesURL.SERVER_REGISTERPHONECHECK,
				"http://queryphone.service.example/", "queryPhone", properties,
				new WebServiceUtils.WebServiceCallBack() {
					@Override
					public void callBack(SoapObject result) {
						// WebServiceUtils passes null when the call fails, so a failed call
						// returns here and the user gets no message.
						Object object = result == null ? null : result.getProperty("return");
						if (object == null) {
							return;
						}
						try {
							JSONObject json = new JSONObject(object.toString());
							if ("1".equals(json.getString("code"))) {
								Intent intent = new Intent(RegisterPhoneActivity.this,
										RegisterInfoActivity.class);
								intent.putExtra("phone", phone);
								startActivity(intent);
							} else {
								Toast.makeText(RegisterPhoneActivity.this,
										json.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 大陆手机号：1开头，第二位3-9，共11位数字
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches must cover the whole string: "13800000000" passes, "12800000000" fails on the
		// second digit, and "138000000001" fails on length.
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}
}
