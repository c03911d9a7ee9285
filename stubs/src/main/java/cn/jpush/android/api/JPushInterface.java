package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push client (not served as a jar): a plain push service
 * that only keeps which context is resumed. Only the members the app calls.
 */
public class JPushInterface {
	private static Context resumed;

	public static void onResume(Context context) {
		resumed = context;
	}

	public static void onPause(Context context) {
		if (resumed == context) {
			resumed = null;
		}
	}
}
