/*
 * Main screen: the home view stays in the content container the whole time, and at most one tab
 * fragment is laid over it. onCreate wires the four home buttons and the three bottom tabs to
 * onClick. Home buttons start other activities; any other click goes to setTab, which swaps the
 * fragment, hides or shows home, and sets the title and the tab icons. The screen registers with
 * CloseActivityClass so logout can finish it, and it forwards resume and pause to JPush.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ralvevo.wg.R;
import com.ralvevo.wg.fragment.ContentFragment;
import com.ralvevo.wg.fragment.MyFragment;
import com.ralvevo.wg.util.CloseActivityClass;

/**
 * 类名:MainActivity
 * 说明:主界面，底部三个标签：首页(main_gc)、信息(ContentFragment)、我的(MyFragment)
 */
public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * setTab sets this title for each tab.
	 */
	private TextView mTitle;
	/** 首页视图 */
	private View mHome;
	/** 当前显示的标签Fragment，首页时为null */
	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering lets CloseActivityClass.exitLogin finish this screen on logout.
		CloseActivityClass.addActivity(this);
		setContentView(R.layout.main_activity);
		mTitle = (TextView) findViewById(R.id.id_fragment_title);
		ViewGroup content = (ViewGroup) findViewById(R.id.id_content);
		// The home view is inflated without attaching and then added by hand, so a reference is
		// kept for setTab to hide and show it.
		mHome = getLayoutInflater().inflate(R.layout.main_gc, content, false);
		content.addView(mHome);
		int[] ids = { R.id.gc_top_button_1, R.id.gc_top_button_2,
				R.id.gc_top_button_3, R.id.gc_top_button_4, R.id.tab_bottom_2,
				R.id.tab_bottom_5, R.id.tab_bottom_4 };
		// Only these seven ids get this listener, so any id onClick does not match itself is one
		// of the three bottom tabs.
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		// The app starts on the home tab; mFragment is still null, so setTab has nothing to
		// remove.
		setTab(R.id.tab_bottom_2);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both buttons open the same list activity; only the title and the two category codes in
		// context3 and context4 differ.
		if (id == R.id.gc_top_button_1 || id == R.id.gc_top_button_2) {
			// 物业：物业报修/缴费查询；社区：通知公告/设备报告
			boolean wy = id == R.id.gc_top_button_1;
			Intent intent = new Intent(this, MsgListActivity.class);
			intent.putExtra("title", getString(wy ? R.string.gc_title_wy : R.string.gc_title_sq));
			intent.putExtra("context3", wy ? "wybx" : "tzgg");
			intent.putExtra("context4", wy ? "jfcx" : "sjbg");
			startActivity(intent);
		} else if (id == R.id.gc_top_button_3) {
			startActivity(new Intent(this, TsxxListActivity.class));
		} else if (id == R.id.gc_top_button_4) {
			startActivity(new Intent(this, YjopendoorActivity.class));
		} else {
			setTab(id);
		}
	}

	/**
	 * 切换底部标签，信息和我的每次重新创建以显示最新数据
	 */
	private void setTab(int id) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (mFragment != null) {
			// The old fragment is removed in the same transaction that adds the new one, so the
			// container never holds two tab fragments.
			transaction.remove(mFragment);
		}
		// tab_bottom_2 maps to null, which means home; tab_bottom_5 and tab_bottom_4 create a
		// fresh fragment on each switch.
		mFragment = id == R.id.tab_bottom_5 ? new ContentFragment()
				: id == R.id.tab_bottom_4 ? new MyFragment() : null;
		if (mFragment != null) {
			transaction.add(R.id.id_content, mFragment);
		}
		transaction.commit();
		// The fragment is added to the same container as home, so home must be hidden while a
		// fragment shows.
		mHome.setVisibility(mFragment == null ? View.VISIBLE : View.GONE);
		mTitle.setText(id == R.id.tab_bottom_5 ? R.string.news
				: id == R.id.tab_bottom_4 ? R.string.mime : R.string.app_name);
		((ImageView) findViewById(R.id.tab_bottom_imageview2)).setImageResource(id == R.id.tab_bottom_2
				? R.drawable.main_service_selected : R.drawable.main_service_normal);
		((ImageView) findViewById(R.id.tab_bottom_imageview3)).setImageResource(id == R.id.tab_bottom_5
				? R.drawable.main_nc_selected : R.drawable.main_nc_normal);
		((ImageView) findViewById(R.id.tab_bottom_imageview4)).setImageResource(id == R.id.tab_bottom_4
				? R.drawable.main_accout_selected : R.drawable.main_account_normal);
	}

	@Override
	protected void onResume() {
		// JPush gets resume and pause from each matching lifecycle call.
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}
}
