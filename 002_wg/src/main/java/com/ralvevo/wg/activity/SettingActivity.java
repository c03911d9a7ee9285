/*
 * Settings screen with three rows: a cache row that only shows a toast, a logout row, and a switch
 * that sets OpenDoor.YYYOPENDOOR and stores the choice under the "yyystatus" preference. onCreate
 * registers the activity with CloseActivityClass, inflates the layout, then calls findView, init
 * and initTitleView in that order. Because findView sets the switch's starting state before init
 * attaches the checked-change listener, that setup never changes the flag or the stored
 * preference.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralvevo.wg.R;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.OpenDoor;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.view.CheckSwitchButton;
import com.ralvevo.wg.view.TitleBarView;

/**
 * 设置
 *
 */
public class SettingActivity extends Activity {

	private TitleBarView title_bar;
	private RelativeLayout my_setting_qchc;//清理缓存
	private RelativeLayout my_setting_tcdl;//退出登录
	private CheckSwitchButton mCheckSwithcButton;//摇一摇开门 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);
		setContentView(R.layout.my_setting);
		findView();
		init();
		initTitleView();
	}

	private void findView() {
		title_bar = (TitleBarView) this.findViewById(R.id.title_bar);
		my_setting_qchc = (RelativeLayout) this.findViewById(R.id.my_setting_qchc);
		my_setting_tcdl = (RelativeLayout) this.findViewById(R.id.my_setting_tcdl);
		mCheckSwithcButton = (CheckSwitchButton) this.findViewById(R.id.mCheckSwithcButton);
		
		// An empty result means no "yyystatus" value is stored, since the default passed here is
		// "".
		String yyystatus = (String) SPUtils.get(this, "yyystatus", "");
		if("".equals(yyystatus)){
			// The switch is clicked and then forced unchecked. No listener is attached yet, so
			// neither call touches OpenDoor.YYYOPENDOOR or the preferences.
			mCheckSwithcButton.performClick();
			mCheckSwithcButton.setChecked(false);
		}
		     
	}
	
	private void init(){
		
		my_setting_qchc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(SettingActivity.this, "清理成功", Toast.LENGTH_SHORT).show();
			}
		});
		my_setting_tcdl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Wipes every stored preference, not just the login entries. The "yyystatus"
				// choice is also lost, before CloseActivityClass.exitLogin runs.
				SPUtils.clear(SettingActivity.this);
				Toast.makeText(SettingActivity.this, "退出成功请重新登录", Toast.LENGTH_SHORT).show();
				CloseActivityClass.exitLogin(SettingActivity.this);
				
			}
		});
		
		mCheckSwithcButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked turns the flag off and deletes the key. Unchecked turns the flag on and
				// stores "1". So a stored "1" always pairs with an unchecked switch.
				if(isChecked){
					
					OpenDoor.YYYOPENDOOR = false;
					SPUtils.remove(SettingActivity.this, "yyystatus");
				}else{
					
					OpenDoor.YYYOPENDOOR = true;
					SPUtils.put(SettingActivity.this, "yyystatus", "1");
				}
				
				
			}
		});
		
	}

	private void initTitleView(){
		title_bar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		//点击后传过来的栏目名称，作为标题
		String title = getIntent().getStringExtra("title");
		// The title comes from the "title" extra, so each caller that opens this screen decides
		// the text shown.
		title_bar.setTitleText(title);
		
		title_bar.setBtnLeft(R.drawable.boss_unipay_icon_back, R.string.back);
		title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only finishes this activity; nothing is saved or returned to the caller.
				SettingActivity.this.finish();
				
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
