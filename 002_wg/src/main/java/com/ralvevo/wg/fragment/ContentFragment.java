/*
 * Shows a list of Xx messages fetched by a SOAP call when the view is created. initData reads yhid
 * from SPUtils and sends it as arg0 to getretroaction at WebServicesURL.SERVER_MSG. In the
 * callback it parses the return property as a JSON array and builds Xx rows that all use the fixed
 * launcher icon. The finished list goes into a new XxAdapter set on detailListView.
 */
package com.ralvevo.wg.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.adapter.XxAdapter;
import com.ralvevo.wg.entity.Xx;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.util.WebServiceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class ContentFragment extends Fragment {
	private List<Xx> detailList;
	private ListView detailListView;

	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View rootView = inflater.inflate(R.layout.main_content, container,
				false);
		detailListView = (ListView) rootView.findViewById(R.id.listviewdetail);
		// This runs after detailListView is found, because the callback writes to that field.
		initData();
		return rootView;
	}

	private void initData() {
		// An empty string is sent as arg0 when no yhid is stored.
		String yhid = SPUtils.get(context, "yhid", "").toString();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("arg0", yhid);
		WebServiceUtils.callWebService(WebServicesURL.SERVER_MSG,
				"http://yjfk.service.example/",
				"getretroaction", properties, new WebServiceUtils.WebServiceCallBack() {

					@Override
					public void callBack(SoapObject result) {
						// A null result, or a missing return property, leaves the list view
						// without any adapter.
						if (result != null) {
							Object object = result.getProperty("return");
							if (object != null) {
								JSONArray jsonArray;
								try {
									System.out.println(result);
									jsonArray = new JSONArray(object.toString());
									detailList = new ArrayList<Xx>();
									for (int i = 0; i < jsonArray.length(); i++) {
										Xx xx = new Xx();
										JSONObject jsonObject = jsonArray
												.getJSONObject(i);
										// getString throws JSONException when a key is absent,
										// which skips building the adapter entirely; the exception
										// is caught below.
										xx.xxid = jsonObject.getString("xxid");
										xx.xxlbid = jsonObject
												.getString("xxlbid");
										xx.xxlbmc = jsonObject
												.getString("xxlbmc");
										xx.bt = jsonObject.getString("bt");
										xx.nr = jsonObject.getString("nr");
										// fjs is never filled here, so XxAdapter shows no
										// thumbnails for these rows.
										xx.img = R.drawable.ic_launcher;
										detailList.add(xx);
									}
									XxAdapter adapter = new XxAdapter(
											detailList, context);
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
}
