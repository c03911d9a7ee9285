/*
 * Second registration step: collects password, confirmation, real name and nickname for the phone
 * number passed in the "phone" extra. It checks them locally, then calls the register SOAP method
 * with one JSON-style string argument. On reply code "0" the server message is shown and the user
 * stays on the page. On code "1" the shared preferences are replaced with the reply's top-level
 * fields, MainActivity is opened, and this screen finishes. A fast-double-click check and the
 * static regphone flag together stop duplicate submissions.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretec.miaodou.sdk.common.util.Md5Util;
import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.CommonUtils;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.util.WebServiceUtils;
import com.ralvevo.wg.util.WebServiceUtils.WebServiceCallBack;
import com.ralvevo.wg.view.TitleBarView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class RegisterInfoActivity extends Activity{

	// 注册用的手机号，调用注册接口期间设置，收到应答后清除，防止重复提交
	private static String regphone = null;
	private TitleBarView mTitleBarView;
	private EditText password;
	private EditText qrpassword;
	private EditText truename;
	private EditText nickname;
	private Button btn_complete;
	private Context mContext;
	/**
	 * Sent unchanged as yhsjh; it is not checked here.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加activity到管理类
        CloseActivityClass.addActivity(this);
		setContentView(R.layout.activity_register_userinfo);
		mContext=this;
		phone=this.getIntent().getStringExtra("phone");

		// findView must come first because initTitleView and init use the bound views.
		findView();
		initTitleView();
		init();
	}

	private void findView() {
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		btn_complete = (Button) findViewById(R.id.register_complete);
		password = (EditText) findViewById(R.id.register_password);
		qrpassword = (EditText) findViewById(R.id.register_qrpassword);
		truename = (EditText) findViewById(R.id.truename);
		nickname = (EditText) findViewById(R.id.nickname);
	}

	private void init() {
		btn_complete.setOnClickListener(completeOnClickListener);
	}

	private void initTitleView() {
		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
				View.GONE);
		mTitleBarView.setTitleText(R.string.title_register_info);
		mTitleBarView.setBtnLeft(R.drawable.boss_unipay_icon_back,
				R.string.back);
		mTitleBarView.setBtnLeftOnclickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterInfoActivity.this.finish();
			}
		});
	}

	private OnClickListener completeOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps that come too close together are dropped before any validation.
			if (CommonUtils.isFastDoubleClick()) {
				return;
			}

			String passwordStr = password.getText().toString();
			String qrpasswordStr = qrpassword.getText().toString();
			String usernameStr = truename.getText().toString();
			String nicknameStr = nickname.getText().toString();
			boolean cancel = false;
			View focusView = null;
			// Check for a valid password
			if (TextUtils.isEmpty(passwordStr) || passwordStr.length() < 6
					|| passwordStr.length() > 16) {
				focusView = password;
				cancel = true;
			} else if(!passwordStr.equals(qrpasswordStr)){
				focusView = qrpassword;
				cancel = true;
			} else if(TextUtils.isEmpty(usernameStr) || usernameStr.length() < 2
					|| usernameStr.length() > 10) {
				focusView = truename;
				cancel = true;
			} else if(TextUtils.isEmpty(nicknameStr) || nicknameStr.length() < 2
					|| nicknameStr.length() > 20) {
				focusView = nickname;
				cancel = true;
			}
			if (cancel) {
				// Every failure shows the same coloured required-field message, placed only on the
				// field that failed.
				Spanned error = Html
						.fromHtml("<font color='#fa95b6'>"
								+ getString(R.string.error_field_required)
								+ "</font>");
				((TextView) focusView).setError(error);
				focusView.requestFocus();
			} else{
				// While a request is pending regphone is non-null, so further taps are ignored
				// without any message.
				if (regphone == null) {
					regphone = phone;
					
					final String endpoint = WebServicesURL.SERVER_REGISTER;
					final String namespace = "http://register.service.vendor.example/";
					final String method = "register";
					Map<String, String> properties = new HashMap<String, String>();
					// 转义用户输入中的反斜杠和单引号，避免破坏请求JSON
					String safeUsernameStr = usernameStr.replace("\\", "\\\\").replace("'", "\\'");
					String safeNicknameStr = nicknameStr.replace("\\", "\\\\").replace("'", "\\'");
					// The password is sent only as its lowercase MD5 hex digest; sfwg, sfzbh, yhtx
					// and xqid always get the fixed values written here.
					properties.put("arg0", "{'register':{'yhxm':'"+safeUsernameStr+"','yhnc':'"+safeNicknameStr+"','yhsjh':'"+phone+"','yhkl':'"+Md5Util.md5_encrypt(passwordStr).toLowerCase()+"','sfwg':'否','sfzbh':'','yhtx':'','xqid':''}}");

					WebServiceUtils.callWebService(endpoint, namespace, method, properties, new WebServiceCallBack() {

						@Override
						public void callBack(SoapObject result) {
							// The flag is cleared before the reply is inspected, so any reply,
							// even an empty or malformed one, allows another submit.
							regphone = null;
							if (result != null) {
								Object obj = result.getProperty("return");
								if (obj != null) {
									JSONObject jobj;
									try {
										jobj = new JSONObject(obj.toString());
										String code=jobj.getString("code");
										String msg=jobj.getString("msg");
										// Only codes "0" and "1" are handled; any other code
										// produces no visible result.
										if("0".equals(code)){
											Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
										}else if("1".equals(code)){
											// 保存返回的用户信息
											SPUtils.clear(mContext);
											Iterator keyIterator = jobj.keys();
											while(keyIterator.hasNext()){
										       String key = keyIterator.next()+"";
										       String values= jobj.getString(key);
										       SPUtils.put(mContext,key, values);
										    }
											
											Intent intent = new Intent(mContext, MainActivity.class);
											startActivity(intent);
											// finish after startActivity takes the registration
											// screen off the back stack, so Back from MainActivity
											// does not return here.
											finish();
											Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
										// Reached when the reply is not valid JSON or lacks code
										// or msg; the form stays filled so the user can tap again.
										Toast.makeText(mContext, "数据异常，请重试", Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					});
				}
			}
			
		}
	};

}
