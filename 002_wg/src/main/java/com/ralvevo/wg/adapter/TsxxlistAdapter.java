/*
 * Backs a list view with Tsxx records, showing each one's tsbt as the title and tsnr as the
 * content. When a record's sfck equals the one literal value checked in getView, its row container
 * gets the corners_bg_new background; other rows keep the layout's default. The list passed to the
 * constructor is used directly, so changes to it appear once the view refreshes.
 */
package com.ralvevo.wg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvevo.wg.R;
import com.ralvevo.wg.entity.Tsxx;

import java.util.ArrayList;
import java.util.List;

public class TsxxlistAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<Tsxx> tsxxs = new ArrayList<Tsxx>();
	private TextView tsxxtitle;
	private TextView tsxxcontent;
	private ImageView imageView;
	private RelativeLayout tsxx_relative;
	public TsxxlistAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public TsxxlistAdapter(List<Tsxx> tsxxs, Context context) {
		this.tsxxs = tsxxs;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return tsxxs.size();
	}

	@Override
	public Object getItem(int position) {
		return tsxxs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call, so the background set below never carries over to
		// another position and needs no reset.
		convertView = mInflater.inflate(R.layout.main_tsxx_listview_item, null);
		tsxxtitle = (TextView) convertView.findViewById(R.id.tsxx_title);
		tsxxcontent = (TextView) convertView.findViewById(R.id.tsxx_content);
		// This view is looked up but never set here, so it shows whatever the row layout declares.
		imageView = (ImageView) convertView.findViewById(R.id.tsxx_yh_iscurr);
		tsxx_relative = (RelativeLayout) convertView.findViewById(R.id.tsxx_relative);
		Tsxx tsxx = tsxxs.get(position);
		tsxxtitle.setText(tsxx.tsbt);
		tsxxcontent.setText(tsxx.tsnr);
		if("否".equals(tsxx.sfck))
			tsxx_relative.setBackgroundResource(R.drawable.corners_bg_new);
		return convertView;
	}
}
