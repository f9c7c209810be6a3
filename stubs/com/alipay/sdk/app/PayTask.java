/*
 * Stand-in for the Alipay SDK's PayTask (billing), which can't be had here. It answers unpaid:
 * pay() returns resultStatus 6001 (the user left the payment), in the SDK's result format
 * "resultStatus={...};memo={...};result={...}".
 * Only tests may set the private flag "paid" (by reflection). Then pay() first tells the order's
 * notify_url that the order is paid, as Alipay's server does (an HTTP POST of out_trade_no,
 * trade_status=TRADE_SUCCESS and total_fee, taken from the order string), and answers 9000.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {

	private static boolean paid = false;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		if (!paid) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		try {
			String form = "out_trade_no=" + URLEncoder.encode(value(orderInfo, "out_trade_no"), "UTF-8")
					+ "&trade_status=TRADE_SUCCESS"
					+ "&total_fee=" + URLEncoder.encode(value(orderInfo, "total_fee"), "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(value(orderInfo, "notify_url")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			conn.disconnect();
			if (code != HttpURLConnection.HTTP_OK) {
				return "resultStatus={4000};memo={订单支付失败};result={}";
			}
		} catch (IOException e) {
			return "resultStatus={6002};memo={网络连接出错};result={}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
	}

	/** key="value" in the order string */
	private static String value(String orderInfo, String key) {
		Matcher m = Pattern.compile("(?:^|&)" + key + "=\"([^\"]*)\"").matcher(orderInfo);
		return m.find() ? m.group(1) : "";
	}
}
