/*
 * Thin wrapper over the private preferences file "share_data". put chooses the typed setter from
 * the value's runtime type, and get chooses the typed getter from the default's type, so a reader
 * must pass a default of the type that was stored. Every write uses apply, which updates memory at
 * once and writes to disk in the background.
 */
package com.ralvevo.wg.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 类名:SPUtils
 * 说明:SharedPreferences存取工具，登录信息等都存在这里
 */
public class SPUtils {
	/** 保存数据的文件名 */
	private static final String FILE_NAME = "share_data";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 保存数据，按值的类型存放
	 */
	public static void put(Context context, String key, Object object) {
		SharedPreferences.Editor editor = sp(context).edit();
		if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else {
			// Any other type is stored as text; null becomes the string "null".
			editor.putString(key, String.valueOf(object));
		}
		// A get right after this sees the new value even before the disk write ends.
		editor.apply();
	}

	/**
	 * 读取数据，返回值的类型与默认值相同
	 */
	public static Object get(Context context, String key, Object defaultObject) {
		SharedPreferences sp = sp(context);
		// A default of a different type than the stored value makes SharedPreferences throw
		// ClassCastException.
		if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		}
		// Any other default is cast to String, so a non-null default of another type throws
		// ClassCastException here.
		return sp.getString(key, (String) defaultObject);
	}

	/**
	 * 是否存在该key
	 */
	public static boolean contains(Context context, String key) {
		return sp(context).contains(key);
	}

	/**
	 * 移除某个key的值
	 */
	public static void remove(Context context, String key) {
		sp(context).edit().remove(key).apply();
	}

	/**
	 * 清除所有数据
	 */
	public static void clear(Context context) {
		sp(context).edit().clear().apply();
	}
}
