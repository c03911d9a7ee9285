/*
 * Shows the my_guanyu layout under a title bar. The title text is read from the Intent's "title"
 * extra, and the back button closes the screen.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ralvevo.wg.R;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.view.TitleBarView;

/**
 * 类名:GuanYuActivity
 * 说明:关于界面，标题由Intent传入
 */
public class GuanYuActivity extends Activity{
	private TitleBarView title_bar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);
		this.setContentView(R.layout.my_guanyu);
		findView();
		init();
		// Runs after findView, because it uses title_bar.
		initTitleView();
	}
	
	private void findView() {
		title_bar = (TitleBarView) this.findViewById(R.id.title_bar);
	}
	
	private void init() {
		
	}
	
	/**
	 * 初始化TitleView
	 */
	private void initTitleView() {
		title_bar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		// getStringExtra returns null when the starter passes no "title" extra, and that null goes
		// to setTitleText.
		String intentTitle = getIntent().getStringExtra("title");
		title_bar.setTitleText(intentTitle);
		title_bar.setBtnLeft(R.drawable.boss_unipay_icon_back, R.string.back);
		title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GuanYuActivity.this.finish();
			}
		});

	}
}
