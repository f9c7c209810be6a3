package com.lidroid.xutils.util;

import android.util.Log;

/**
 * Stand-in for xUtils 2's LogUtils (the real library can't be had here): debug logging.
 */
public class LogUtils {

	public static void d(String content) {
		Log.d("LogUtils", content);
	}
}
