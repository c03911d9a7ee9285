/*
 * Screen for opening a door: it sets up OpenDoor, then places a new OpenDoorFragment in
 * main_container. When destroyed it unregisters the MiaodouKeyAgent so the agent no longer holds
 * this session.
 */
package com.ralvevo.wg.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.ralvevo.wg.R;
import com.ralvevo.wg.fragment.OpenDoorFragment;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.OpenDoor;

public class YjopendoorActivity extends FragmentActivity {
	private OpenDoorFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);
		setContentView(R.layout.opendoor_main);
		// OpenDoor.init runs before the fragment is added, so the fragment's own work starts after
		// this setup.
		OpenDoor.init(this);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		mFragment = new OpenDoorFragment();
		transaction.add(R.id.main_container, mFragment).commit();
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here pairs the agent's lifetime with this activity.
		MiaodouKeyAgent.unregisterMiaodouAgent();
		 
	}

}
