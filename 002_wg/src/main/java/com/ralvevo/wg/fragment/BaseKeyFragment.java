/*
 * Base fragment that hands itself to MiaodouKeyAgent.setMDActionListener on every resume, so the
 * listener is set again each time the fragment returns to the foreground. Subclasses signal
 * results through three helpers: a notification sound for success, a short toast for failure, and
 * for showOpenInvalid a toast prefixed with mKeyName, or with nothing when mKeyName is null.
 */
package com.ralvevo.wg.fragment;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.ralvevo.wg.R;
import com.ralvevo.wg.util.UiKitUtil;

public abstract class BaseKeyFragment extends Fragment implements
		MDActionListener {
	/**
	 * This field is static, so one value is shared by every instance of every subclass.
	 */
	static public boolean isOpening = false;

	public String mKeyName;// 钥匙名称

	@Override
	public void onResume() {
		super.onResume();
		MiaodouKeyAgent.setMDActionListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 声音提示
	 */
	protected void playTips() {
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getActivity()
				.getApplicationContext(), notification);
		r.play();
	}

	/**
	 * 成功提示
	 */
	protected void showOpenSuccess() {
		playTips();
	}

	/**
	 * 失败提示
	 */
	protected void showOpenFailure() {
		UiKitUtil.showShortToast(getActivity(), R.string.open_fail_retry);
	}

	/**
	 * 超出有效期提示
	 */
	protected void showOpenInvalid() {
		String name = mKeyName == null ? "" : mKeyName;
		UiKitUtil.showShortToast(getActivity(), name
				+ getString(R.string.open_invalid));
	}
}
