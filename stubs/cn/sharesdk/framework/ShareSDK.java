/*
 * Stand-in for ShareSDK (third-party sign-in and sharing), which can't be had here: a plain
 * replacement with only the members the app calls. No QQ, Weibo or WeChat is reached; a platform
 * signs in with a local account of this device (see Platform).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}
}
