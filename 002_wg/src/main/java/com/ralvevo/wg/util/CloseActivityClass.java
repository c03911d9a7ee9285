/*
 * Static registry of open activities: screens add themselves in onCreate, and exitLogin finishes
 * every one, empties the list and starts LoginActivity.
 */
package com.ralvevo.wg.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralvevo.wg.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名:CloseActivityClass
 * 说明:管理打开的activity，退出登录时全部关闭并回到登录界面
 */
public class CloseActivityClass {
	private static final List<Activity> activityList = new ArrayList<Activity>();

	/**
	 * 添加activity到管理类
	 */
	public static void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有activity，显示登录界面
	 */
	public static void exitLogin(Context context) {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Emptied so a later logout does not finish the same activities again.
		activityList.clear();
		Intent intent = new Intent(context, LoginActivity.class);
		// NEW_TASK is needed because the context passed in may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
