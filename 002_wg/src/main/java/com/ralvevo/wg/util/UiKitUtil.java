/*
 * Shortcuts for a short Toast from a string resource id or from text; call them on a thread with a
 * Looper, usually the main thread.
 */
package com.ralvevo.wg.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 类名:UiKitUtil
 * 说明:界面提示工具
 */
public class UiKitUtil {

	public static void showShortToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
