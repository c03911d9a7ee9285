/*
 * Screen listing the push messages for the stored user. onCreate looks up the views before
 * initTitleView and initTsxx, since both use them. initTsxx sends the user id to the SERVER_TSXX
 * "getTsxxs" SOAP method and turns the returned JSON array into Tsxx objects. The list is shown
 * only after every entry has parsed. The title-bar back button sets result code 1 before
 * finishing.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.adapter.TsxxlistAdapter;
import com.ralvevo.wg.entity.Tsxx;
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

public class TsxxListActivity extends Activity{
	
	private TitleBarView mTitleBarView;
	private ListView tzxx_listview;
	private List<Tsxx> tsxxs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);
		setContentView(R.layout.main_tzxx);
		findView();
		initTitleView();
		initTsxx();
	}
	
	/**
	 * Each call starts a fresh list, and the adapter is replaced rather than updated.
	 */
	public void initTsxx(){
		tsxxs = new ArrayList<Tsxx>();
		Map<String,String> properties=new HashMap<String, String>();
		// With no stored "yhid", the request is sent with an empty string as arg0.
		properties.put("arg0", SPUtils.get(this,"yhid", "").toString());
		String namespace = "http://tsxx.service.example/";
		WebServiceUtils.callWebService(WebServicesURL.SERVER_TSXX, namespace,"getTsxxs", properties, new WebServiceUtils.WebServiceCallBack() {
			@Override
			public void callBack(SoapObject result) {
				if (null != result) {
					Object object = result.getProperty("return");
					if (null != object) {
						try {
							// Every element needs all eight string keys, and getString throws if
							// one is missing. A single bad element therefore drops the whole list
							// and shows the error toast.
							JSONArray jsonArray = new JSONArray(object.toString());
							for(int i = 0; i<jsonArray.length();i++){
								Tsxx tsxx = new Tsxx();
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								String tsid = jsonObject.getString("tsid");
								String tsyhid = jsonObject.getString("tsyhid");
								String tsbt = jsonObject.getString("tsbt");
								String tsnr = jsonObject.getString("tsnr");
								String tsbz = jsonObject.getString("tsbz");
								String tssj = jsonObject.getString("tssj");
								String sfck = jsonObject.getString("sfck");
								String tslb=  jsonObject.getString("tslb");
								tsxx.tsid = tsid;
								tsxx.tsyhid = tsyhid;
								tsxx.tsbt = tsbt;
								tsxx.tsnr = tsnr;
								tsxx.tsbz = tsbz;
								tsxx.tssj = tssj;
								tsxx.sfck = sfck;
								tsxx.tslb=tslb;
								
								tsxxs.add(tsxx);
							}
							// The adapter is set only after the whole array is parsed, so the view
							// never shows a partial list.
							tzxx_listview.setAdapter(new TsxxlistAdapter(tsxxs,TsxxListActivity.this));
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(TsxxListActivity.this, "数据异常，请重试", Toast.LENGTH_SHORT).show();
						}
						
						
						
					}
				}
			}
		});
	}
	
	private void findView() {
		mTitleBarView= (TitleBarView) this.findViewById(R.id.tzxx_title_bar);
		tzxx_listview = (ListView) findViewById(R.id.tzxx_listview);
	}


	private void initTitleView(){
		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		mTitleBarView.setTitleText(R.string.tsxx_title_text);
		mTitleBarView.setBtnLeft(R.drawable.boss_unipay_icon_back,R.string.back);
		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Result code 1 reaches the caller only through this button. Leaving with the
				// system back key keeps the default result.
				setResult(1);
				TsxxListActivity.this.finish();
			}
		});
	}
	
	
	
	
}
