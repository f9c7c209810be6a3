/*
 * Static helpers that start activities with optional extras, finish the current task, open the
 * dialer, check for installed apps or intent handlers, turn a Uri into a file path, and send an
 * HTTP GET asking whether the user can buy a goods item. Every launchActivity overload passes
 * through startIntent, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
 * isIntentAvailabel and queryIsGoodsCanBuy read LiuhaiziApp.mContext and LiuhaiziApp.mUser, so
 * those must be set before they are called.
 */
package com.jalbezo.liuhaizi.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.UserCanBuyResult;

/**
 * 通用工具：界面跳转、退出、拨号、应用检查等
 */
public class CommonUtils {

	public static void launchActivity(Context context, Class<?> cls) {
		startIntent(context, new Intent(context, cls));
	}

	public static void launchActivity(Context context, Class<?> cls, String key, String value) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(key, value);
		startIntent(context, intent);
	}

	public static void launchActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		intent.putExtras(bundle);
		startIntent(context, intent);
	}

	private static void startIntent(Context context, Intent intent) {
		// 非Activity的Context启动Activity需要新建任务栈
		if (!(context instanceof Activity)) {
			// Starting an activity from an application or service context throws unless this flag
			// is set.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void launchActivityForResult(Activity activity, Class<?> cls, int requestCode) {
		activity.startActivityForResult(new Intent(activity, cls), requestCode);
	}

	public static void launchActivityForResult(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 退出应用：结束传入Activity所在任务中的全部Activity
	 */
	public static void exitApp(Context context) {
		// A non-Activity context does nothing; finishAffinity finishes this activity and the ones
		// below it in the task that share its affinity.
		if (context instanceof Activity) {
			((Activity) context).finishAffinity();
		}
	}

	/**
	 * 打开拨号界面
	 */
	public static void goCall(Context context, String phone) {
		// ACTION_DIAL only puts the number into the dialer; the user still has to press call, so
		// no call permission is involved.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		context.startActivity(intent);
	}

	/**
	 * 是否有Activity能处理该Intent
	 */
	public static boolean isIntentAvailabel(Intent intent) {
		PackageManager pm = LiuhaiziApp.mContext.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities accepting the default category, the same set
		// startActivity resolves an implicit Intent against.
		return !pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * 是否安装了指定包名的应用
	 */
	public static boolean isInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks for basic info only; the lookup matters only for whether it throws
			// NameNotFoundException.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 系统版本号，用于判断API是否可用
	 */
	public static int getVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 由Uri得到文件路径
	 */
	public static String query(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The result stays null when the query returns no cursor or no rows;
				// getColumnIndexOrThrow throws if the provider has no DATA column.
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 向服务器查询当前用户能否购买该商品
	 */
	public static void queryIsGoodsCanBuy(String goodsId, String comboId, String couponId, int count,
			RequestCallBackForJson<UserCanBuyResult> callback) {
		HttpUtils http = new HttpUtils();
		// The goods, combo, coupon, count and the user's access token all go into the URL built by
		// UrlContainer; the JSON reply arrives through the given callback.
		http.send(HttpRequest.HttpMethod.GET, UrlContainer.getCanBuyUrl(goodsId, comboId, couponId, count,
				LiuhaiziApp.mUser.accessToken), callback);
	}
}
