/*
 * Shows the logged-in user's house addresses. On create it calls getHouses with the user id stored
 * under "yhid" and parses each JSON object of the reply into an Fwxx, which goes into the
 * addresses field. When the whole array is read, a single AddresslistAdapter is built over that
 * list. The right title button opens AddressAddActivity, passes the current list size, and closes
 * this screen.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.adapter.AddresslistAdapter;
import com.ralvevo.wg.entity.Fwxx;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.util.WebServiceUtils;
import com.ralvevo.wg.view.TitleBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 
 * @ClassName: AddressListActivity
 * @Description: 显示地址列表
 */
public class AddressListActivity extends Activity {
	private ListView address_listview;
	private TitleBarView mTitleBarView;
	/**
	 * Filled only by the getHouses callback; its size is handed to the add screen, where it
	 * decides whether the new address is marked default.
	 */
	private List<Fwxx> addresses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);
		this.setContentView(R.layout.addresses);
		findView();
		initTitleView();
		initAddress();
	}

	/**
	 * 初始化地址列表
	 */
	public void initAddress() {
		// Reset before the request, so a tap on the add button before the reply arrives passes a
		// size of 0.
		addresses = new ArrayList<Fwxx>();
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The user id comes from SPUtils with an empty-string default, and arg1 is always "0".
		paramsMap.put("arg0", SPUtils.get(this, "yhid", "").toString());
		paramsMap.put("arg1", "0");
		WebServiceUtils.callWebService(WebServicesURL.SERVER_GETHOUSES,
				"http://house.service.provider.example/", "getHouses", paramsMap,
				new WebServiceUtils.WebServiceCallBack() {
					@Override
					public void callBack(SoapObject result) {
						// A null result or a missing "return" property leaves the list empty and
						// the ListView without an adapter.
						if (null != result) {
							Object object = result.getProperty("return");
							if (null != object) {
								try {
									JSONArray jsonArray = new JSONArray(object
											.toString());
									// Each field is read with getString, which throws on a missing
									// key. If that happens, rows read so far stay in addresses, so
									// they still count toward the size passed on, but no adapter
									// is set.
									for (int i = 0; i < jsonArray.length(); i++) {
										Fwxx fwxx = new Fwxx();
										JSONObject jsonObject = jsonArray
												.getJSONObject(i);
										fwxx.xqmc = jsonObject
												.getString("xqmc");
										fwxx.sssqmc = jsonObject
												.getString("sssqmc");
										fwxx.wygsmc = jsonObject
												.getString("wygsmc");
										fwxx.xqmj = jsonObject.getString("xqmj");
										fwxx.jcsj = jsonObject.getString("jcsj");

										fwxx.dh = jsonObject.getString("dh");
										fwxx.dyh = jsonObject.getString("dyh");
										fwxx.lch = jsonObject.getString("lch");
										fwxx.fh = jsonObject.getString("fh");
										fwxx.fwmj = jsonObject
												.getString("fwmj");
										fwxx.sfsp = jsonObject
												.getString("sfsp");

										fwxx.fwzt = jsonObject
												.getString("fwzt");
										fwxx.fwid = jsonObject
												.getString("fwid");
										fwxx.rhlb = jsonObject
												.getString("rhlb");
										fwxx.kssj = jsonObject
												.getString("kssj");

										fwxx.jssj = jsonObject
												.getString("jssj");
										fwxx.ldh = jsonObject.getString("ldh");
										fwxx.mph = jsonObject.getString("mph");
										fwxx.sfmr = jsonObject
												.getString("sfmr");

										fwxx.dqzt = jsonObject
												.getString("dqzt");
										addresses.add(fwxx);
									}

									// The adapter is created once, after the loop, over the same
									// list instance held in addresses.
									address_listview
											.setAdapter(new AddresslistAdapter(
													addresses,
													AddressListActivity.this));
								} catch (JSONException e) {
									// Parse errors are only logged; the screen shows an empty list
									// with no message.
									e.printStackTrace();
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
		mTitleBarView = (TitleBarView) findViewById(R.id.addresses_title_bar);
		address_listview = (ListView) findViewById(R.id.address_listview);
	}

	/**
	 * 初始化TitleView
	 */
	private void initTitleView() {
		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
				View.VISIBLE);
		mTitleBarView.setTitleText(R.string.address_title_text);
		mTitleBarView.setBtnLeft(R.drawable.boss_unipay_icon_back,
				R.string.back);
		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleBarView.setBtnRight(-1, R.string.address_addaddress);
		mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressListActivity.this,
						AddressAddActivity.class);
				// The add screen uses this count to send sfmr "是" when it is 0 and "否" otherwise.
				intent.putExtra("addresses", addresses.size());
				startActivity(intent);
				// Closing here means pressing back on the add screen does not return to this list.
				finish();
			}
		});
	}

}
