/*
 * Lets the user add a house address by picking an area, then a community in that area, then typing
 * a building number and a door number. On create it fetches the area list into the first spinner.
 * Choosing an area fetches that area's communities into the second spinner. Both lists are rebuilt
 * in web-service callbacks and kept in the fields adapter and adapterxq. The right title button
 * checks the inputs, sends an addHouse request with the user id taken from SPUtils, and reports
 * the reply with a toast.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.entity.Address;
import com.ralvevo.wg.entity.Community;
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
 * 
 * @ClassName: AddressAddActivity
 * @Description: 新增地址界面
 */
public class AddressAddActivity extends Activity {
	/**
	 * Area list for the first spinner, set only in the getArea callback; it stays null until that
	 * reply is parsed, and the submit handler checks for that.
	 */
	private ArrayAdapter<Address> adapter;
	/**
	 * Community list for the second spinner, replaced by a new instance on every area selection.
	 */
	private ArrayAdapter<Community> adapterxq;
	private Spinner addresses_spinner_qu;
	private Spinner addresses_spinner_xiaoqu;
	private EditText ldh_text;
	private EditText mph_text;
	private TitleBarView addressadd_title_bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);

		// findView must run before loadAddressQU because the load callback writes into
		// addresses_spinner_qu, and the selection listener is attached there.
		this.setContentView(R.layout.addressadd);
		findView();
		initTitleView();
		// 加载区数据
		loadAddressQU();
	}

	/**
	 * 加载区数据
	 */
	private void loadAddressQU() {

		WebServiceUtils.callWebService(WebServicesURL.SERVER_GETADDRESSQU,
				"http://xiaoqu.service.provider.example/", "getArea", null,
				new WebServiceUtils.WebServiceCallBack() {
					@Override
					public void callBack(SoapObject result) {
						if (null != result) {
							// The service returns its payload as JSON text in the "return"
							// property. A null result or a missing property leaves the spinner
							// unchanged with no message to the user.
							Object object = result.getProperty("return");
							if (null != object) {
								try {
									JSONArray jsonArray = new JSONArray(object
											.toString());
									adapter = new ArrayAdapter<Address>(
											AddressAddActivity.this,
											R.layout.simple_spinner_item);
									// A placeholder row with no dwbm goes in first, so real areas
									// start at index 1.
									Address address = new Address();
									address.setDwmc("请选择");
									adapter.add(address);
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = jsonArray
												.getJSONObject(i);
										Address address1 = new Address();
										// getString throws JSONException if a key is absent, which
										// aborts the whole list: the catch shows a toast and the
										// spinner keeps no adapter.
										address1.setDwbm(jsonObject
												.getString("dwbm"));
										address1.setDwmc(jsonObject
												.getString("dwmc"));
										adapter.add(address1);
									}
									// Sets the layout for the opened drop-down rows; the closed
									// spinner uses simple_spinner_item from the constructor.
									adapter.setDropDownViewResource(R.layout.drop_down_item);
									addresses_spinner_qu.setAdapter(adapter);
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(AddressAddActivity.this, "数据异常，请重试", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
	}

	/**
	 * 初始化控件
	 */
	private void findView() {
		addressadd_title_bar = (TitleBarView) findViewById(R.id.addressadd_title_bar);
		addresses_spinner_qu = (Spinner) findViewById(R.id.addresses_spinner_qu);
		addresses_spinner_xiaoqu = (Spinner) findViewById(R.id.addresses_spinner_xiaoqu);
		ldh_text = (EditText) findViewById(R.id.ldh_text);
		mph_text = (EditText) findViewById(R.id.mph_text);
		
		// 选择区后加载该区的小区列表
		addresses_spinner_qu
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes directly into adapter because this spinner was
						// given that adapter, so position 0 is the placeholder row.
						Address address = adapter.getItem(position);
						
						final Map<String, String> paramsMap = new HashMap<String, String>();
						// The chosen area's dwbm is sent as the only argument, arg0, of
						// getCommunity.
						paramsMap.put("arg0", address.getDwbm());

						WebServiceUtils.callWebService(
								WebServicesURL.SERVER_GETADDRESSQU,
								"http://xiaoqu.service.provider.example/",
								"getCommunity", paramsMap,
								new WebServiceUtils.WebServiceCallBack() {
									@Override
									public void callBack(SoapObject result) {
										if (null != result) {
											Object object = result
													.getProperty("return");
											if (null != object) {
												try {
													JSONArray jsonArray = new JSONArray(
															object.toString());
													// A fresh adapter replaces the previous area's
													// communities, so the community choice resets
													// whenever the area changes.
													adapterxq = new ArrayAdapter<Community>(
															AddressAddActivity.this,
															R.layout.simple_spinner_item);
													// Placeholder at index 0 mirrors the area list; the
													// submit check relies on a real community being at a
													// position greater than 0.
													Community community = new Community();
													community.setXqmc("请选择");
													adapterxq.add(community);
													for (int i = 0; i < jsonArray
															.length(); i++) {
														JSONObject jsonObject = jsonArray
																.getJSONObject(i);
														Community community1 = new Community();
														// All ten fields are read with getString, so one
														// missing key in any object drops the whole
														// community list and shows the retry toast.
														community1.setXqid(jsonObject.getString("xqid"));
														community1.setXqmc(jsonObject.getString("xqmc"));
														community1.setSssqid(jsonObject.getString("sssqid"));
														community1.setSssqmc(jsonObject.getString("sssqmc"));
														community1.setSssqbm(jsonObject.getString("sssqbm"));
														community1.setWygsmc(jsonObject.getString("wygsmc"));
														community1.setXqmj(jsonObject.getString("xqmj"));
														community1.setCjsj(jsonObject.getString("cjsj"));
														community1.setJcsj(jsonObject.getString("jcsj"));
														community1.setDqzt(jsonObject.getString("dqzt"));
														adapterxq.add(community1);
													}
													adapterxq.setDropDownViewResource(R.layout.drop_down_item);
													addresses_spinner_xiaoqu
															.setAdapter(adapterxq);
												} catch (JSONException e) {
													e.printStackTrace();
													Toast.makeText(AddressAddActivity.this, "数据异常，请重试", Toast.LENGTH_SHORT).show();
												}
											}
										}
									}
								});
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * 初始化TitleView
	 */
	private void initTitleView() {
		// The back button closes the screen, and the right button, labelled from
		// address_addaddresscompl, submits the form.
		addressadd_title_bar.setCommonTitle(View.VISIBLE, View.VISIBLE,
				View.GONE, View.VISIBLE);
		addressadd_title_bar.setTitleText(R.string.addressadd_title_text);
		addressadd_title_bar.setBtnLeft(R.drawable.boss_unipay_icon_back,
				R.string.back);
		addressadd_title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addressadd_title_bar.setBtnRight(-1, R.string.address_addaddresscompl);
		addressadd_title_bar
				.setBtnRightOnclickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Ignores rapid repeated taps so that one press cannot send addHouse
						// twice.
						if (CommonUtils.isFastDoubleClick()) {
							return;
						}
						
						// Without a loaded area list there is nothing to choose from, so the tap
						// does nothing.
						if(null == adapter || adapter.isEmpty()){
							return;
						}

						String ldh = ldh_text.getText().toString();
						String mph = mph_text.getText().toString();
						addresses_spinner_qu.getSelectedItemPosition();
						int xiaoqu = addresses_spinner_xiaoqu.getSelectedItemPosition();
						boolean cancel = false;
						View focusView = null;
						
						// 未选择小区（或小区列表尚未加载）
						if(xiaoqu <= 0){
							// Position 0 is the placeholder, and a spinner with no adapter reports
							// -1, so both cases stop here without any message.
							addresses_spinner_xiaoqu.requestFocus();
							return;
						}
						
						// 校验楼栋号和门牌号
						if (TextUtils.isEmpty(ldh) || ldh.length() > 20) {
							// The building number must be 1 to 20 characters and the door number 1
							// to 16. Only the first failing field is flagged, for example an empty
							// building number is reported even if the door number is also too
							// long.
							focusView = ldh_text;
							cancel = true;
						} else if (TextUtils.isEmpty(mph) || mph.length() > 16) {
							focusView = mph_text;
							cancel = true;
						}
						
						if (cancel) {
							// The required-field message is wrapped in a font tag so the error
							// popup shows it in a pink colour.
							Spanned spanned = Html
									.fromHtml("<font color='#fa95b6'>"
											+ getString(R.string.error_field_required)
											+ "</font>");
							((TextView) focusView).setError(spanned);
							focusView.requestFocus();
						} else {
							// AddressListActivity passes its list size as "addresses". With 0
							// existing addresses the new one is sent with sfmr "是"; with 2 it gets
							// "否". A missing extra counts as 0.
							int addresses = getIntent().getIntExtra("addresses", 0);
							String sfmr = "否";
							if(0 == addresses){
								sfmr = "是";
							}
							// Safe to cast because the check above guarantees a real Community
							// row, not the placeholder, so getXqid returns a server value.
							Community community = (Community) addresses_spinner_xiaoqu.getSelectedItem();
							
							// 提交（转义用户输入，避免破坏JSON结构）
							final Map<String, String> paramsMap = new HashMap<String, String>();
							// The payload is a single-quoted JSON-like string. Backslashes are
							// doubled before quotes are escaped, so a\b becomes a\\b and a'b
							// becomes a\'b. In the reverse order the backslash added for a quote
							// would be doubled again, giving a\\'b, which would end the value
							// early.
							paramsMap.put("arg0", "{'addHouse':{'yhid':'" + SPUtils.get(
									AddressAddActivity.this, "yhid", "")
									+ "','rhlb':'','ldh':'"
									+ ldh.replace("\\", "\\\\").replace("'", "\\'")
									+ "','mph':'"
									+ mph.replace("\\", "\\\\").replace("'", "\\'")
									+ "','xqid':'"
									+ community.getXqid()
									+ "','sfmr':'" + sfmr + "'}}");

							WebServiceUtils
									.callWebService(
											WebServicesURL.SERVER_GETHOUSES,
											"http://house.service.provider.example/",
											"addHouse", paramsMap,
											new WebServiceUtils.WebServiceCallBack() {

												@Override
												public void callBack(
														SoapObject result) {
													if (null != result) {
														Object object = result
																.getProperty("return");
														if (null != object) {
															try {
																JSONObject jsonObject = new JSONObject(
																		object.toString());
																String msg = jsonObject
																		.getString("msg");
																String code = jsonObject.getString("code");
																// A code of "0" shows the server's msg and keeps the
																// form open. Any other code shows a fixed
																// wait-for-review message and closes the screen.
																if("0".equals(code)){
																	Toast.makeText(
																			AddressAddActivity.this,
																			msg,
																			Toast.LENGTH_SHORT).show();
																}else{
																	Toast.makeText(
																			AddressAddActivity.this,
																			"请等待审核地址",
																			Toast.LENGTH_SHORT).show();
																	finish();
																}
															} catch (JSONException e) {
																e.printStackTrace();
																// A reply that is not valid JSON or lacks msg or
																// code lands here, and the form stays open.
																Toast.makeText(AddressAddActivity.this, "数据异常，请重试", Toast.LENGTH_SHORT).show();
															}
														}
													}
												}
											});
						}

					}
				});
	}
}
