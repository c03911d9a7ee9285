/*
 * Static guard against double taps, shared by every caller in the process.
 */
package com.ralvevo.wg.util;

import android.os.SystemClock;

/**
 * 类名:CommonUtils
 * 说明:通用工具，防止按钮重复点击
 */
public class CommonUtils {
	/** 两次点击的最小间隔(毫秒) */
	private static final long INTERVAL = 500;
	private static long lastClickTime;

	/**
	 * 距上次有效点击不到500毫秒时返回true
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = SystemClock.uptimeMillis();
		// uptimeMillis is monotonic. Example: taps at 1000, 1300 and 1500 ms go as accepted,
		// rejected, accepted; a rejected tap does not move lastClickTime, so 1500 − 1000 = 500 is
		// not under the interval.
		if (time - lastClickTime < INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
