/*
 * Shows the login screen, or skips it and opens MainActivity when a "yhid" value is already
 * stored. A login click checks the input lengths and builds a JSON request with an MD5-hashed
 * password. It sends that request as a SOAP "login" call and handles the reply in a callback. A
 * reply with code "1" copies every top-level reply field into SPUtils storage and moves on to
 * MainActivity. The "yhid" check in onCreate reads that same storage.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dalretec.miaodou.sdk.common.util.Md5Util;
import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.CommonUtils;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.util.WebServiceUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class LoginActivity extends Activity {

	private  Button btnlogin;
	private Button btnregister;

	private TextView username;
	private TextView password;
	private RelativeLayout rl_user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);
		setContentView(R.layout.activity_login);
		// A stored "yhid" counts as an existing login, so no views or listeners are set up on this
		// path.
		if(SPUtils.contains(this, "yhid")) {
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			// rl_user must be found before init(), because init() starts the entry animation on
			// it.
			rl_user = (RelativeLayout) findViewById(R.id.rl_user);
			init();

			btnlogin = (Button) findViewById(R.id.loginbtn);
			// The listener reads the username and password fields only when clicked, so finding
			// those views further down in onCreate still works.
			btnlogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//防止按钮重复点击
					if(!CommonUtils.isFastDoubleClick()){
						String usernameStr = username.getText().toString();
						String passwordStr = password.getText().toString();
						boolean cancel = false;
						View focusView = null;
						//检测用户名和密码
						if(TextUtils.isEmpty(usernameStr) || usernameStr.length() < 2 || usernameStr.length() > 20) {
							focusView = username;
							cancel = true;
						} else if(TextUtils.isEmpty(passwordStr) || passwordStr.length() < 6 || passwordStr.length() > 16) {
							focusView = password;
							cancel = true;
						}
						if(cancel) {
							//出错的话错误提示
							CharSequence error = Html.fromHtml("<font color='#fa95b6'>"+getString(R.string.error_field_required)+"</font>");
							((TextView) focusView).setError(error);
							focusView.requestFocus();
						} else {
							final Map<String,String> parameters=new HashMap<String,String>();
							Map<String,String> login = new HashMap<String,String>();
							login.put("username", usernameStr);
							// The password is never sent as typed; it goes out as a lowercase MD5
							// hex string.
							login.put("password", Md5Util.md5_encrypt(passwordStr).toLowerCase());
							Map<String,Object> body = new HashMap<String,Object>();
							body.put("login", new JSONObject(login));
							// The single SOAP argument arg0 is the JSON text
							// {"login":{"username":...,"password":...}}.
							parameters.put("arg0", new JSONObject(body).toString());
							String url = WebServicesURL.SERVER_LOGIN;
							String namespace ="http://login.service.example/";
							String methodName = "login";
							
							WebServiceUtils.callWebService(url, namespace, methodName, parameters,
									new WebServiceUtils.WebServiceCallBack() {
										
								@Override
								public void callBack(SoapObject result) {
									// A null result or a missing "return" property ends the
									// callback silently, with no message to the user.
									if(result != null){
										Object resultXml = result.getProperty("return");
										if(resultXml != null) {
											try {
												JSONObject json = new JSONObject(resultXml.toString());
												String code = json.getString("code");
												String msg = json.getString("msg");
												// Code "0" shows the server's msg. Codes other than
												// "0" and "1" are ignored.
												if("0".equals(code)) { //失败
													Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
												} else if("1".equals(code)) { //成功
													// Every key in the reply is stored as a string,
													// overwriting earlier values with the same key. This
													// is what makes the "yhid" check in onCreate pass on
													// later launches.
													Iterator keyValuepairs  = json.keys();
													while (keyValuepairs.hasNext()) {
														String key = (String) keyValuepairs.next();
														String value = json.getString(key);
														//将登陆信息存储本地
														SPUtils.put(LoginActivity.this, key, value);
													}
													Intent intent = new Intent(LoginActivity.this, MainActivity.class);
													startActivity(intent);
													finish();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								}
							});
						}
					}
				}
			});

			btnregister = (Button) findViewById(R.id.register);
			username = (TextView) findViewById(R.id.account);
			password = (TextView) findViewById(R.id.password);
			btnregister.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LoginActivity.this, RegisterPhoneActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		// JPush is notified on resume and on pause, before the superclass calls, keeping its
		// callbacks paired with the activity lifecycle.
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	/**
	 * 初始化函数
	 */
	private void init(){
		//创建动画
		Animation anim = AnimationUtils.loadAnimation(this,R.anim.login_anim);
		// setFillAfter keeps the layout in the animation's final state instead of snapping back
		// when it ends.
		anim.setFillAfter(true);
		rl_user.startAnimation(anim);
	}
}
