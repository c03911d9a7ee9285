/*
 * Shows a list of records fetched from a SOAP web service for the stored user, above four entry
 * tiles that each open MsgAddActivity with category extras. onCreate binds the views, then init
 * registers the top-button listeners and starts the request, then loadtitle builds the two middle
 * tiles from the "context3" and "context4" intent extras, and initTitleView sets the title bar.
 * The callback parses the JSON array reply into detailList and installs a fresh XxAdapter. A tap
 * passes title, xxlbid and xxlbmc to MsgAddActivity, and when that screen returns,
 * onActivityResult calls init again so the list is fetched anew.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.adapter.XxAdapter;
import com.ralvevo.wg.entity.Xx;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.util.WebServiceUtils;
import com.ralvevo.wg.util.WebServiceUtils.WebServiceCallBack;
import com.ralvevo.wg.view.TitleBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class MsgListActivity extends Activity implements OnClickListener {
	private TitleBarView title_bar = null;
	/** 投诉建议 */
	private LinearLayout msg_top_button_1;
	/** 专项群组 */
	private LinearLayout msg_top_button_2;
	/**
	 * 物业报修/通知公告
	 */
	private LinearLayout msg_list_content3;
	/** 缴费查询/设备报告 */
	private LinearLayout msg_list_content4;
	/** 详细列表 */
	private ListView detailListView;
	/** 详细列表数据源 */
	private List<Xx> detailList;
	/** xml写死的title图标 */
	private ImageView msglist_image;
	/** xml写死的物业报修/通知公告 */
	private TextView msglist_text1;
	/** xml写死的缴费查询/设备报告 */
	private TextView msglist_text2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加activity到管理类
		CloseActivityClass.addActivity(this);
		setContentView(R.layout.msglist);

		// findView must run first because init, loadtitle and initTitleView all use the fields it
		// binds; calling them earlier would throw NullPointerException.
		findView();
		init();
		loadtitle();
		initTitleView();
	}

	private void findView() {
		title_bar = (TitleBarView) findViewById(R.id.title_bar);

		msg_top_button_1 = (LinearLayout) findViewById(R.id.msg_top_button_1);
		msg_top_button_2 = (LinearLayout) findViewById(R.id.msg_top_button_2);
		msg_list_content3 = (LinearLayout) findViewById(R.id.msg_list_content3);
		msg_list_content4 = (LinearLayout) findViewById(R.id.msg_list_content4);

		detailListView = (ListView) findViewById(R.id.msg_listview);

		msglist_image = (ImageView) findViewById(R.id.msglist_image);
		msglist_text1 = (TextView) findViewById(R.id.msglist_text1);
		msglist_text2 = (TextView) findViewById(R.id.msglist_text2);

		// 设置写死的title字体大小12sp
		msglist_text1.setTextSize(12);
		msglist_text2.setTextSize(12);
	}

	/**
	 * 动态生成标题栏的view
	 */
	public void loadtitle() {
		// 获取title的标题
		String content3Str = this.getIntent().getStringExtra("context3");
		String content4Str = this.getIntent().getStringExtra("context4");

		// If context3 is null or matches neither value, no view is added and no listener is set on
		// this tile.
		if ("wybx".equals(content3Str)) {
			// 创建空白视图
			ImageView image = new ImageView(this);
			// 设置空白视图LayoutParams为xml中定义好的LayoutParams
			image.setLayoutParams(msglist_image.getLayoutParams());
			image.setImageResource(R.drawable.msg_wybx);

			TextView text = new TextView(this);
			// The generated views copy the layout params and text colours of the views fixed in
			// the xml, so the tile matches that template without new layout values.
			text.setLayoutParams(msglist_text1.getLayoutParams());
			text.setText(getString(R.string.msglist_title_wybx));
			text.setTextSize(12);
			text.setTextColor(msglist_text1.getTextColors());

			msg_list_content3.addView(image);
			msg_list_content3.addView(text);
			// 设置单击事件
			msg_list_content3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MsgListActivity.this.onClick(arg0);
				}
			});
		} else if ("tzgg".equals(content3Str)) {
			ImageView image = new ImageView(this);
			image.setLayoutParams(msglist_image.getLayoutParams());
			image.setImageResource(R.drawable.msg_tzgg);

			TextView text = new TextView(this);
			text.setLayoutParams(msglist_text1.getLayoutParams());
			text.setText(getString(R.string.msglist_title_tzgg));
			text.setTextSize(12);
			text.setTextColor(msglist_text1.getTextColors());

			msg_list_content3.addView(image);
			msg_list_content3.addView(text);
			// 设置单击事件
			msg_list_content3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MsgListActivity.this.onClick(arg0);
				}
			});
		}

		// This check is independent of the context3 one, so both tiles can be filled, only one, or
		// neither.
		if ("jfcx".equals(content4Str)) {
			// 创建空白视图
			ImageView image = new ImageView(this);
			// 设置空白视图LayoutParams为xml中定义好的LayoutParams
			image.setLayoutParams(msglist_image.getLayoutParams());
			image.setImageResource(R.drawable.msg_jfcx);

			TextView text = new TextView(this);
			text.setLayoutParams(msglist_text1.getLayoutParams());
			text.setText(getString(R.string.msglist_title_jfcx));
			text.setTextSize(12);
			text.setTextColor(msglist_text1.getTextColors());

			msg_list_content4.addView(image);
			msg_list_content4.addView(text);
			// 设置单击事件
			msg_list_content4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MsgListActivity.this.onClick(arg0);
				}
			});
		} else if ("sjbg".equals(content4Str)) {
			ImageView image = new ImageView(this);
			image.setLayoutParams(msglist_image.getLayoutParams());
			image.setImageResource(R.drawable.msg_sjbg);

			TextView text = new TextView(this);
			text.setLayoutParams(msglist_text1.getLayoutParams());
			text.setText(getString(R.string.msglist_title_sjbg));
			text.setTextSize(12);
			text.setTextColor(msglist_text1.getTextColors());

			msg_list_content4.addView(image);
			msg_list_content4.addView(text);
			// 设置单击事件
			msg_list_content4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MsgListActivity.this.onClick(arg0);
				}
			});
		}

	}

	/**
	 * 初始化方法...
	 */
	private void init() {
		// Both top buttons use the activity itself as listener; onClick separates them by id.
		msg_top_button_1.setOnClickListener(this);
		msg_top_button_2.setOnClickListener(this);

		// The stored "yhid" value is the only request argument, sent as arg0.
		String yhid = SPUtils.get(this, "yhid", "").toString();
		final String endpoint = WebServicesURL.SERVER_MSG;
		final String namespace = "http://yjfk.service.vendor.example/";
		final String method = "getretroaction";
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("arg0", yhid);

		WebServiceUtils.callWebService(endpoint, namespace, method, properties, new WebServiceCallBack() {

			@Override
			public void callBack(SoapObject result) {
				// A null reply or a missing "return" property leaves the list unchanged.
				if (result != null) {
					Object object = result.getProperty("return");
					if (object != null) {
						JSONArray jarr;
						try {
							// Any malformed JSON or missing key throws JSONException, caught
							// below; the adapter is only set after the whole loop, so the list
							// view keeps its old contents.
							jarr = new JSONArray(object.toString());
							// A new list is built on each call, so a reload after onActivityResult
							// replaces the items instead of appending to them.
							detailList = new ArrayList<Xx>();
							for (int i = 0; i < jarr.length(); i++) {
								Xx xx = new Xx();
								JSONObject json = jarr.getJSONObject(i);
								xx.xxid = json.getString("xxid");
								xx.xxlbid = json.getString("xxlbid");
								xx.xxlbmc = json.getString("xxlbmc");
								xx.bt = json.getString("bt");
								xx.nr = json.getString("nr");
								// Every item gets the same default drawable; nothing in the reply
								// selects the image.
								xx.img = R.drawable.default_avatar_person;
								// Attachment parsing runs only when "xxfj" appears in the object's
								// text; it must then be an array of objects that each have "path".
								// For example, [{"path":"a.jpg"}] gives fjs = ["a.jpg"]. Without
								// it, fjs is not assigned here.
								if (json.toString().indexOf("xxfj") > -1) {
									JSONArray xxfjsarr;
									xxfjsarr = json.getJSONArray("xxfj");
									xx.fjs = new ArrayList<String>();
									for (int j = 0; j < xxfjsarr.length(); j++) {
										String imgpath = xxfjsarr.getJSONObject(j).getString("path");
										xx.fjs.add(imgpath);
									}
								}
								detailList.add(xx);
							}
							// A new adapter is made for each load, and the list is scrolled back
							// to the top.
							XxAdapter adapter = new XxAdapter(detailList, MsgListActivity.this);
							detailListView.setAdapter(adapter);
							detailListView.smoothScrollToPosition(0, 0);

							detailListView.setAdapter(adapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

	}

	/**
	 * 初始化头标题..
	 */
	private void initTitleView() {
		// The first two of the four visibility arguments are VISIBLE and the last two GONE.
		title_bar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		// 根据传递过来的title设置标题文字
		String title = this.getIntent().getStringExtra("title");
		// The title comes from the "title" extra set by whoever started this activity; it is null
		// if that extra was not supplied.
		title_bar.setTitleText(title);
		title_bar.setBtnLeft(R.drawable.boss_unipay_icon_back, R.string.back);
		title_bar.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		// The target is always MsgAddActivity; only the extras depend on which view was tapped.
		Intent intent = new Intent(this, MsgAddActivity.class);

		switch (arg0.getId()) {
		case R.id.msg_top_button_1:
			// 投诉建议
			intent.putExtra("title", getString(R.string.msg_add_title_tsjy));
			intent.putExtra("xxlbid", getString(R.string.msg_add_xxlbid_tsjy));
			intent.putExtra("xxlbmc", getString(R.string.msg_add_xxlbmc_tsjy));
			break;

		case R.id.msg_top_button_2:
			// 专项群组
			intent.putExtra("title", getString(R.string.msg_add_title_zxqz));
			intent.putExtra("xxlbid", getString(R.string.msg_add_xxlbid_zxqz));
			intent.putExtra("xxlbmc", getString(R.string.msg_add_xxlbmc_zxqz));
			break;

		// context3 is read again from the same launching intent, so the extras match the tile that
		// loadtitle built.
		case R.id.msg_list_content3:
			// 获取title的标题
			String content3Str = this.getIntent().getStringExtra("context3");
			// 物业报修。。。通知公告
			if ("wybx".equals(content3Str)) {
				intent.putExtra("title", getString(R.string.msglist_title_wybx));
				intent.putExtra("xxlbid", getString(R.string.msg_add_xxlbid_wybx));
				intent.putExtra("xxlbmc", getString(R.string.msg_add_xxlbmc_wybx));
			} else if ("tzgg".equals(content3Str)) {
				intent.putExtra("title", getString(R.string.msglist_title_tzgg));
				intent.putExtra("xxlbid", getString(R.string.msg_add_xxlbid_tzgg));
				intent.putExtra("xxlbmc", getString(R.string.msg_add_xxlbmc_tzgg));
			}

			break;

		// Same scheme as the third tile, driven by the "context4" extra.
		case R.id.msg_list_content4:
			// 获取title的标题
			String content4Str = this.getIntent().getStringExtra("context4");
			if ("jfcx".equals(content4Str)) {
				intent.putExtra("title", getString(R.string.msglist_title_jfcx));
				intent.putExtra("xxlbid", getString(R.string.msg_add_xxlbid_jfcx));
				intent.putExtra("xxlbmc", getString(R.string.msg_add_xxlbmc_jfcx));
			} else if ("sjbg".equals(content4Str)) {
				intent.putExtra("title", getString(R.string.msglist_title_sjbg));
				intent.putExtra("xxlbid", getString(R.string.msg_add_xxlbid_sjbg));
				intent.putExtra("xxlbmc", getString(R.string.msg_add_xxlbmc_sjbg));
			}
			break;

		// Only the four ids above have listeners that reach this method; any other id would start
		// MsgAddActivity with no extras.
		default:
			break;
		}

		// The request code and result code are not checked on return; any return from
		// MsgAddActivity triggers a reload.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// init runs again to fetch the list anew; re-registering the same listeners on the top
		// buttons simply replaces them.
		init();
		super.onActivityResult(requestCode, resultCode, data);
	}

}
