/*
 * One-tap door opening built on the SDK listener callbacks in BaseKeyFragment. A tap starts the
 * rotation and a device scan; findAvaliableKey opens the door with the key found; onComplete or
 * onError stop the animation and show the result. The isOpening flag stops a second scan from
 * starting while one is running, and onDestroyView clears it.
 */
package com.ralvevo.wg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.ralvevo.wg.R;
import com.ralvevo.wg.util.UiKitUtil;

/**
 * 类名:OpenDoorFragment
 * 说明:一键开门：点击门图标扫描附近的钥匙并开门，没有钥匙时显示提示
 */
public class OpenDoorFragment extends BaseKeyFragment {
	private View mDoorView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.opendoor_fragment, container, false);
		mDoorView = view.findViewById(R.id.door_open_view);
		// keyList is the SDK's static list, filled by OpenDoor.init; a null or empty list shows
		// the empty layout and hides the door.
		boolean noKey = MiaodouKeyAgent.keyList == null || MiaodouKeyAgent.keyList.isEmpty();
		view.findViewById(R.id.home_base_null_layout).setVisibility(noKey ? View.VISIBLE : View.GONE);
		mDoorView.setVisibility(noKey ? View.GONE : View.VISIBLE);
		mDoorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isOpening comes from BaseKeyFragment; it stays true until a result callback or
				// onDestroyView clears it.
				if (!isOpening) {
					isOpening = true;
					v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.door_open_rotate_anim));
					MiaodouKeyAgent.scanDevices();
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		// 离开界面时结束开门状态，下次进入可以重新开门
		isOpening = false;
		super.onDestroyView();
	}

	@Override
	public void scaningDevices() {
	}

	@Override
	public void findAvaliableKey(MDVirtualKey key) {
		// The key's name is kept in the base-class field before the open starts.
		mKeyName = key.name;
		MiaodouKeyAgent.openDoor(key);
	}

	@Override
	public void onComplete(int action, MDVirtualKey key) {
		stopOpening();
		showOpenSuccess();
	}

	@Override
	public void onError(int action, int errorCode) {
		stopOpening();
		// Error -2003 is shown as an invalid key; every other code is shown as a general failure.
		if (errorCode == -2003) {
			showOpenInvalid();
		} else {
			showOpenFailure();
		}
	}

	private void stopOpening() {
		isOpening = false;
		// Stops the rotation started by the tap.
		mDoorView.clearAnimation();
	}

	@Override
	protected void showOpenSuccess() {
		super.showOpenSuccess();
		UiKitUtil.showShortToast(getActivity(), R.string.open_success);
	}
}
