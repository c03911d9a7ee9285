/*
 * Backs a list view with Fwxx records: each row shows the record's toString text, and shows dqzt
 * in a second field only when dqzt equals the one literal value checked in getView. Rows are read
 * straight from the list passed in, so the caller's list and this adapter share the same entries;
 * the one-argument constructor starts from an empty list.
 */
package com.ralvevo.wg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvevo.wg.R;
import com.ralvevo.wg.entity.Fwxx;

import java.util.ArrayList;
import java.util.List;

public class AddresslistAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<Fwxx> addresses = new ArrayList<Fwxx>();
	private TextView textView;
	private TextView addresses_status;

	public AddresslistAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public AddresslistAdapter(List<Fwxx> addresses, Context context) {
		this.addresses = addresses;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so no status text
		// carries over from another position.
		convertView = mInflater.inflate(R.layout.main_addresses_listview_item,
				null);
		textView = (TextView) convertView
				.findViewById(R.id.addresses_yh_address);
		addresses_status = (TextView) convertView
				.findViewById(R.id.addresses_status);
		Fwxx fwxx = addresses.get(position);
		textView.setText(fwxx.toString());
		if ("待审核".equals(fwxx.dqzt))
			addresses_status.setText(fwxx.dqzt);
		return convertView;
	}
}
