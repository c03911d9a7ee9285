/*
 * Form for applying for a key. init asks the SERVER_KEY SOAP service for all key types through
 * "getAllType", fills the spinner with KeyLx items and fills in name and phone from preferences.
 * The spinner listener shows either the unit-number row or the plate-number row, depending on
 * words in the chosen type name. The right title button checks the fields and sends an "Apply"
 * request; reply code "1" closes the screen. adapter stays null until the type list arrives, and
 * both the listener and the submit handler depend on it.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.entity.KeyLx;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.CommonUtils;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.util.WebServiceUtils;
import com.ralvevo.wg.view.TitleBarView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 申请钥匙界面
 *
 */
public class SqKeyActivity extends Activity {

	private TitleBarView title_bar;
	private Spinner sqkey_sqlx;
	private EditText sqkey_xm;
	private EditText sqkey_sjhm;
	private EditText sqkey_cph;
	private EditText sqkey_dyh;
	private LinearLayout sqkey_dyh_layout;
	private LinearLayout sqkey_cph_layout;
	/**
	 * Built only inside the getAllType callback, and replaced on each successful reply; null
	 * before that.
	 */
	private ArrayAdapter<KeyLx> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);
		setContentView(R.layout.my_sqkey);
		findView();
		init();
		initTitleView();
	}

	private void findView() {
		title_bar = (TitleBarView) this.findViewById(R.id.title_bar);
		sqkey_sqlx = (Spinner) this.findViewById(R.id.sqkey_sqlx);
		sqkey_xm = (EditText) this.findViewById(R.id.sqkey_xm);
		sqkey_sjhm = (EditText) this.findViewById(R.id.sqkey_sjhm);
		sqkey_cph = (EditText) this.findViewById(R.id.sqkey_cph);
		sqkey_dyh = (EditText) this.findViewById(R.id.sqkey_dyh);
		sqkey_dyh_layout = (LinearLayout) this.findViewById(R.id.sqkey_dyh_layout);
		sqkey_cph_layout = (LinearLayout) this.findViewById(R.id.sqkey_cph_layout);
		
		sqkey_sqlx.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads from adapter without a null check. Selection events can only come after
				// setAdapter, which happens once adapter is filled.
				KeyLx keyLx = adapter.getItem(position);
				// The checks use contains and run in order, so a type name holding both "单元" and
				// "车闸" takes the first branch. A name with "车库" shows the unit-number row, like
				// "单元".
				if(keyLx.sblx.contains("单元")){
					sqkey_cph.setEnabled(false);
					sqkey_cph.setText("");
					sqkey_cph_layout.setVisibility(View.GONE);
					sqkey_dyh_layout.setVisibility(View.VISIBLE);
					sqkey_dyh.setEnabled(true);
				}else if(keyLx.sblx.contains("车闸")){
					sqkey_cph.setEnabled(true);
					sqkey_dyh.setEnabled(false);
					sqkey_dyh.setText("");
					sqkey_cph_layout.setVisibility(View.VISIBLE);
					sqkey_dyh_layout.setVisibility(View.GONE);
				}else if(keyLx.sblx.contains("车库")){
					sqkey_cph.setEnabled(false);
					sqkey_cph.setText("");
					sqkey_dyh.setEnabled(true);
					sqkey_cph_layout.setVisibility(View.GONE);
					sqkey_dyh_layout.setVisibility(View.VISIBLE);
				}else{
					// Any other type hides and clears both optional fields, so both go to the
					// server as empty strings.
					sqkey_cph.setEnabled(false);
					sqkey_dyh.setEnabled(false);
					sqkey_cph.setText("");
					sqkey_dyh.setText("");
					sqkey_cph_layout.setVisibility(View.GONE);
					sqkey_dyh_layout.setVisibility(View.GONE);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
	}
	
	private void init(){
		
		String url = WebServicesURL.SERVER_KEY;
		// getAllType takes no parameters, so null is passed for the parameter map.
		WebServiceUtils.callWebService(url, "http://key.service.example/", "getAllType", null, new WebServiceUtils.WebServiceCallBack() {
			
			@Override
			public void callBack(SoapObject result) {
				if (null != result) {
					Object object = result.getProperty("return");
					if (null != object) {
						try {
							// The reply's "return" property must be a JSON object with a
							// "sblxList" array of objects, each holding "sblx" and "sblxid".
							JSONObject jsonObject=new JSONObject(object.toString());
							JSONArray sblxList = jsonObject.getJSONArray("sblxList");
							adapter = new ArrayAdapter<KeyLx>(SqKeyActivity.this, R.layout.simple_spinner_item);
							for (int i = 0; i < sblxList.length(); i++) {
								JSONObject json = sblxList.getJSONObject(i);
								KeyLx keyLx = new KeyLx();
								keyLx.sblx = json.getString("sblx");
								keyLx.sblxid = json.getString("sblxid");
								adapter.add(keyLx );
							}
							adapter.setDropDownViewResource(R.layout.drop_down_item); 
							sqkey_sqlx.setAdapter(adapter);
							// Selects the second entry rather than the first. The selection
							// listener then sets up the optional rows for that type.
							sqkey_sqlx.setSelection(1,true);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SqKeyActivity.this, "数据异常，请重试", Toast.LENGTH_SHORT).show();
						}
					}
				}
				
			}
		});
		// Name and phone are filled in from the stored user values, or left empty if none are
		// stored.
		String yhxm = (String) SPUtils.get(this, "yhxm", "");
		String yhsjh= (String) SPUtils.get(this, "yhsjh", "");
		sqkey_xm.setText(yhxm);
		sqkey_sjhm.setText(yhsjh);

	}
	

	private void initTitleView(){
		title_bar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
		//点击后传过来的栏目名称，作为标题
		String title = getIntent().getStringExtra("title");
		title_bar.setTitleText(title);
		
		title_bar.setBtnLeft(R.drawable.boss_unipay_icon_back, R.string.back);
		title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SqKeyActivity.this.finish();
				
			}
		});
		
		title_bar.setBtnRight(-1, R.string.my_sqkey_compl);
		title_bar.setBtnRightOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ignores taps that come too quickly after the previous one, so repeated taps
				// don't send duplicate "Apply" requests.
				if (!CommonUtils.isFastDoubleClick()) {
					// Nothing happens until the type list has loaded with at least one entry.
					if(adapter==null||adapter.isEmpty()){
						return;
					}
					int selectedItemPosition = sqkey_sqlx.getSelectedItemPosition();
					KeyLx keyLx = adapter.getItem(selectedItemPosition);
					boolean cancel = false;
					View focusView = null;
					String xm = sqkey_xm.getText().toString();
					String sjh = sqkey_sjhm.getText().toString();
					String dyh = sqkey_dyh.getText().toString();
					String cph = sqkey_cph.getText().toString();
					// Checks stop at the first failure, in this order: name (1 to 20 chars), phone
					// by RegisterPhoneActivity.isMobileNO, then the type-specific field. The type
					// checks use exact equality, so a type such as "车库" shows the unit-number row
					// but skips its check.
					if (TextUtils.isEmpty(xm)||xm.length()>20) {
						focusView = sqkey_xm;
						cancel = true;
					} 
					 else if (!RegisterPhoneActivity.isMobileNO(sjh)) {
						 focusView = sqkey_sjhm;
						 cancel = true;
					 }else if("单元".equals(keyLx.sblx)){
						 if(TextUtils.isEmpty(dyh)||dyh.length()>20){
							 focusView = sqkey_dyh;
							 cancel = true;
						 }
						 
					 }else if("车闸".equals(keyLx.sblx)){
						 if(TextUtils.isEmpty(cph)||cph.length()>20){
							 focusView = sqkey_cph;
							 cancel = true;
						 }
						 
					 }
					
					if (cancel) {
						String errorText = SqKeyActivity.this.getString(R.string.error_field_required);
						// Wraps the required-field message in a font tag so the error text appears
						// in pink.
						CharSequence error = Html.fromHtml("<font color='" + "#fa95b6" + "'>" + errorText + "</font>");
						((TextView) focusView).setError(error);
						focusView.requestFocus();
					} else {
						// User id and current residential area id come from preferences, and are
						// sent as "" if absent.
						String yhid=(String) SPUtils.get(SqKeyActivity.this, "yhid", "");
						String xqid=(String) SPUtils.get(SqKeyActivity.this, "curraddressxqid", "");
						Map<String,String> parameters=new HashMap<String, String>();
						try {
							JSONObject key = new JSONObject();
							key.put("yhid", yhid);
							key.put("xqid", xqid);
							key.put("yhxm", xm);
							key.put("sjhm", sjh);
							key.put("sblxid", keyLx.sblxid);
							// Both optional values are always sent. The hidden one was cleared by
							// the spinner listener, so it is usually "". The request sent as arg0
							// looks like
							// {"key":{"yhid":…,"xqid":…,"yhxm":…,"sjhm":…,"sblxid":…,"cph":…,"dyh":…}}.
							key.put("cph", cph);
							key.put("dyh", dyh);
							JSONObject request = new JSONObject();
							request.put("key", key);
							parameters.put("arg0", request.toString());
						} catch (JSONException e) {
							e.printStackTrace();
							// If building the JSON fails, no request is sent and the user gets no
							// message.
							return;
						}
						String url = WebServicesURL.SERVER_KEY;
						WebServiceUtils.callWebService(url, "http://key.service.example/", "Apply", parameters, new WebServiceUtils.WebServiceCallBack() {
							
							@Override
							public void callBack(SoapObject result) {
								if (null != result) {
									Object object = result.getProperty("return");
									if (null != object) {
										try {
											JSONObject jsonObject=new JSONObject(object.toString());
											String code=jsonObject.getString("code");
											String msg=jsonObject.getString("msg");
											// Code "0" shows the server message and keeps the form
											// open for correction. Code "1" shows it and closes
											// the form. Any other code is ignored without a
											// message.
											if("0".equals(code)){
												Toast.makeText(SqKeyActivity.this, msg, Toast.LENGTH_SHORT).show();
											}
											else if("1".equals(code)){
												Toast.makeText(SqKeyActivity.this, msg, Toast.LENGTH_SHORT).show();
												SqKeyActivity.this.finish();
											}
												
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(SqKeyActivity.this, "数据异常，请重试", Toast.LENGTH_SHORT).show();
										}
									}
								}
								
							}
						});
					}

				}
			}
		});
		
	}

	
}
