/*
 * Builds a profile screen from main_my. findView looks up five clickable rows and two text fields;
 * init then attaches a click listener to each row and fills the texts from SPUtils. findView must
 * run first, because init dereferences every field it sets. Each row starts its own activity and,
 * where one is sent, passes a title string from resources as the title extra.
 */
package com.ralvevo.wg.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvevo.wg.R;
import com.ralvevo.wg.activity.AddressListActivity;
import com.ralvevo.wg.activity.GuanYuActivity;
import com.ralvevo.wg.activity.MsgAddActivity;
import com.ralvevo.wg.activity.SettingActivity;
import com.ralvevo.wg.activity.SqKeyActivity;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.view.TitleBarView;

public class MyFragment extends Fragment {
	private View mBaseView;
	private RelativeLayout my_yijian_layout, my_guanyu_layout,
			my_shezhi_layout, my_yaoshi_layout, addressdetail_layout;
	private Context mContext;
	private TextView nickname;
	private TextView addressdetail;
	private TitleBarView mTitleBarView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// The layout is inflated with a null parent, so the root element's layout parameters are
		// not resolved against the container.
		mBaseView = inflater.inflate(R.layout.main_my, null);
		findView();
		init();
		return mBaseView;
	}

	private void findView() {
		addressdetail_layout = (RelativeLayout) mBaseView
				.findViewById(R.id.addressdetail_layout);
		my_yaoshi_layout = (RelativeLayout) mBaseView
				.findViewById(R.id.my_yaoshi_layout);
		my_shezhi_layout = (RelativeLayout) mBaseView
				.findViewById(R.id.my_shezhi_layout);
		my_guanyu_layout = (RelativeLayout) mBaseView
				.findViewById(R.id.my_guanyu_layout);
		my_yijian_layout = (RelativeLayout) mBaseView
				.findViewById(R.id.my_yijian_layout);
		nickname = (TextView) mBaseView.findViewById(R.id.nickname);
		addressdetail = (TextView) mBaseView.findViewById(R.id.addressdetail);
	}

	private void init() {
		addressdetail_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is the only row whose activity is started with no extras.
				Intent intent = new Intent(mContext, AddressListActivity.class);
				startActivity(intent);
			}
		});
		my_yaoshi_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SqKeyActivity.class);
				intent.putExtra("title", getString(R.string.my_title_sqys));
				startActivity(intent);
			}
		});

		my_yijian_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MsgAddActivity.class);
				// The category id and name sent to MsgAddActivity come from string resources, so
				// the category is fixed by resources rather than chosen on this screen.
				intent.putExtra("xxlbid",
						getString(R.string.msg_add_xxlbid_tsjy));
				intent.putExtra("xxlbmc",
						getString(R.string.msg_add_xxlbmc_tsjy));
				intent.putExtra("title", getString(R.string.my_title_yjfk));
				startActivity(intent);
			}
		});

		my_guanyu_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GuanYuActivity.class);
				intent.putExtra("title", getString(R.string.my_title_gywm));
				startActivity(intent);
			}
		});
		my_shezhi_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SettingActivity.class);
				intent.putExtra("title", getString(R.string.my_title_sz));
				startActivity(intent);
			}
		});
		// These values are read once per view creation, and an empty string is shown when yhnc or
		// curraddress is not stored; changes made elsewhere only appear after the view is rebuilt.
		nickname.setText(SPUtils.get(mContext, "yhnc", "").toString());
		addressdetail.setText(SPUtils.get(mContext, "curraddress", "").toString());
	}

}
