/*
 * Stand-in for ShareSDK's Platform (see ShareSDK.java): authorize() signs in with a local account
 * for this platform. The user id is made once from a random UUID and kept in a SharedPreferences
 * of the context, so the next login on this device is the same user; each authorisation gets a
 * new token. The result is posted to the main thread, as onComplete.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class Platform {

	private final Context context;
	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		SharedPreferences sp = context.getSharedPreferences("sharesdk_accounts", Context.MODE_PRIVATE);
		String userId = sp.getString(name, null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			sp.edit().putString(name, userId).apply();
		}
		db.userId = userId;
		db.token = UUID.randomUUID().toString();

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Platform.this, 1, new HashMap<String, Object>());
			}
		});
	}
}
