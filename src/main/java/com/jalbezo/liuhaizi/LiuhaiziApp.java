/*
 * Holds app-wide state in static fields that any class can read without a Context. At startup,
 * onCreate restores the saved login flag and user, reads the installed version, and initialises
 * the shared ImageLoader. The screens' ImageLoader.getInstance().displayImage calls depend on this
 * initialisation having run first. showShare is a static helper that opens the share sheet for the
 * app itself.
 */
package com.jalbezo.liuhaizi;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.jalbezo.liuhaizi.model.Update;
import com.jalbezo.liuhaizi.model.User;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 全局状态：当前用户、登录状态、版本信息、更新信息。
 */
public class LiuhaiziApp extends Application {

	/** 应用上下文，供没有Context参数的工具类使用 */
	public static Context mContext;

	public static User mUser;
	public static boolean isLogined;
	public static Update mUpdate;
	public static boolean mShowCityList;
	public static int versionCode;
	public static String versionName;
	public static String currentCityCode;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		// 恢复UserDataManager保存的登录状态和用户信息
		isLogined = ShareePrefUtil.getPreferenceBoolean("is_logined");
		// The stored user is kept as JSON text and turned back into a User object here, so mUser
		// matches whatever UserDataManager last saved.
		mUser = JSON.parseObject(ShareePrefUtil.getPreferenceString("user_info"), User.class);

		try {
			// If the package lookup fails, versionCode stays at its static default of 0 and
			// versionName stays null.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// 默认配置，磁盘缓存在StorageUtils.getCacheDirectory
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * The title and the text both use the app name; the link is the website string resource.
	 */
	public static void showShare(Context context, View view) {
		// 分享本应用：名称和网址
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(context.getString(R.string.app_name));
		oks.setText(context.getString(R.string.app_name));
		oks.setUrl(context.getString(R.string.liuahizi_website));
		oks.show(context);
	}
}
