/*
 * Builds an Alipay order string from the order fields, runs the blocking PayTask on a new thread,
 * and turns the returned result string into pay_code and failed_msg extras. The Intent carrying
 * them is started on the UI thread through runOnUiThread, so ConfirmOrderActivity receives the
 * outcome.
 */
package com.jalbezo.liuhaizi.utils;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.activity.ConfirmOrderActivity;

/**
 * 支付宝支付。支付结果以pay_code(0 成功, -1 失败)和failed_msg送回ConfirmOrderActivity的onNewIntent
 */
public class AliPayUtil {

	private Activity mActivity;

	public AliPayUtil(Activity activity) {
		mActivity = activity;
	}

	/**
	 * @param subject 商品名称
	 * @param body    套餐名称
	 * @param orderId 订单号
	 * @param price   支付金额
	 */
	public void pay(String subject, String body, String orderId, String price) {
		// Each value is wrapped in double quotes and joined with &, e.g.
		// out_trade_no="123"&subject="...", and inserted exactly as passed in.
		final String orderInfo = "out_trade_no=\"" + orderId + "\""
				+ "&subject=\"" + subject + "\""
				+ "&body=\"" + body + "\""
				+ "&total_fee=\"" + price + "\""
				+ "&notify_url=\"" + UrlContainer.getAlipayNotifyUrl() + "\"";

		// PayTask会阻塞，须在子线程中调用
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new PayTask(mActivity).pay(orderInfo);
				final Intent intent = new Intent(mActivity, ConfirmOrderActivity.class);
				// Only resultStatus 9000 counts as success; any other status, or none at all,
				// gives pay_code -1 plus the memo text.
				if ("9000".equals(getValue(result, "resultStatus"))) {
					intent.putExtra("pay_code", 0);
				} else {
					intent.putExtra("pay_code", -1);
					intent.putExtra("failed_msg", getValue(result, "memo"));
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mActivity.startActivity(intent);
					}
				});
			}
		}).start();
	}

	/** 取结果串 resultStatus={...};memo={...};result={...} 中key的值 */
	private static String getValue(String result, String key) {
		for (String item : result.split(";")) {
			if (item.startsWith(key + "={")) {
				// Skips the key and the two characters "={" and stops before the last closing
				// brace, so memo={abc} yields abc; a key that no item starts with yields "".
				return item.substring(key.length() + 2, item.lastIndexOf("}"));
			}
		}
		return "";
	}
}
