/*
 * Backs a list view with Xx records: each row shows an image resource, a title from bt and text
 * from nr, plus one 300x300 thumbnail for each attachment path in fjs. Rows are reused through a
 * ViewHolder stored as the view's tag. The attachment strip is cleared on every call, so a reused
 * row does not keep the previous record's thumbnails. Thumbnails load through AsynImageLoader from
 * WebServicesURL.SERVER_GZURL joined with each path, with zebra_ic_album shown until each one
 * loads.
 */
package com.ralvevo.wg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.entity.Xx;
import com.ralvevo.wg.util.AsynImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XxAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	// 设置线程池
	private static final ExecutorService executorService = Executors
			.newFixedThreadPool(4);
	private List<Xx> xxs = new ArrayList<Xx>();
	private LinearLayout msg_imgs;
	private Context context;
	public XxAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public XxAdapter(List<Xx> xxs, Context context) {
		this.xxs = xxs;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return xxs.size();
	}

	@Override
	public Object getItem(int position) {
		return xxs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView content;
	}

	/**
	 * This holder is shared across getView calls and reset at the start of each one, so it only
	 * ever holds the current row's holder.
	 */
	ViewHolder holder = null;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
		// Views are looked up only when a new row is inflated; a recycled row gets its holder back
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.main_list_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.iv_leftlogo);
			holder.title = (TextView) convertView.findViewById(R.id.userName);
			holder.content = (TextView) convertView.findViewById(R.id.showInfo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		msg_imgs = (LinearLayout) convertView.findViewById(R.id.msg_imgs);
		// Clearing first matters because a recycled row still holds the thumbnails of whatever
		// position it showed before.
		msg_imgs.removeAllViews();
		holder.img.setBackgroundResource(xxs.get(position).img);
		holder.title.setText(xxs.get(position).bt);
		holder.content.setText(xxs.get(position).nr);
		// 附件
		final List<String> fjs = xxs.get(position).fjs;
		if (fjs != null&&msg_imgs.getChildCount() == 0) {
			AsynImageLoader asynImageLoader = new AsynImageLoader();
			for (int i = 0; i < fjs.size(); i++) {
				ImageView imageView = new ImageView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, 300);
				imageView.setLayoutParams(params);
			    imageView.setPadding(0, 5, 5, 10);
				msg_imgs.addView(imageView);
				asynImageLoader.showImageAsyn(imageView,
						WebServicesURL.SERVER_GZURL + fjs.get(i),
						R.drawable.zebra_ic_album);
			}		
		}
		return convertView;
	}
}
