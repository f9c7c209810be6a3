/*
 * Wraps the app's default SharedPreferences, reached through LiuhaiziApp.mContext, with get, put,
 * remove and contains by key for strings and booleans. Reads fall back to "" or false unless a
 * default is passed. Writes use apply, which updates the in-memory values at once and saves to
 * disk in the background.
 */
package com.jalbezo.liuhaizi.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalbezo.liuhaizi.LiuhaiziApp;

/**
 * 应用的默认偏好设置
 */
public class ShareePrefUtil {

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(LiuhaiziApp.mContext);
	}

	public static String getPreferenceString(String key) {
		return getPreferences().getString(key, "");
	}

	public static void putPreferenceString(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	public static boolean getPreferenceBoolean(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public static boolean getPreferenceBoolean(String key, boolean def) {
		return getPreferences().getBoolean(key, def);
	}

	public static void putPreferenceBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	public static void removePrefrenceKey(String key) {
		getPreferences().edit().remove(key).apply();
	}

	public static boolean preferenceContains(String key) {
		return getPreferences().contains(key);
	}
}
