/*
 * On a background thread fills a WeChat PayReq for a prepay id issued by the server, signs it, and
 * hands it to the WeChat app through IWXAPI. Back on the UI thread, onPostExecute acts only when
 * the request could not be sent, starting ConfirmOrderActivity with pay_code -1 and a message.
 * When the request is sent, the pay result comes back through WeChat's own callback instead.
 */
package com.jalbezo.liuhaizi.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.jalbezo.liuhaizi.activity.ConfirmOrderActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 微信支付：用服务器返回的prepay_id生成并签名PayReq，交给微信。
 * 请求未能发出时，以pay_code -1和failed_msg送回ConfirmOrderActivity的onNewIntent
 */
public class WxPayTask extends AsyncTask<Void, Void, Boolean> {

	// 微信开放平台和商户平台分配的参数（本项目没有微信支付商户，留空）
	private static final String APP_ID = "";
	private static final String MCH_ID = "";
	private static final String API_KEY = "";

	private Activity mActivity;
	private String mPrepayId;

	public WxPayTask(Activity activity, String prepayId) {
		mActivity = activity;
		mPrepayId = prepayId;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		PayReq req = new PayReq();
		req.appId = APP_ID;
		req.partnerId = MCH_ID;
		req.prepayId = mPrepayId;
		req.packageValue = "Sign=WXPay";
		// A random UUID with its hyphens removed gives a 32-character nonce.
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		// The timestamp is in whole seconds, hence milliseconds divided by 1000.
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// 参数按名称排序，拼上key后MD5，转大写
		req.sign = md5("appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
				+ "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
				+ "&key=" + API_KEY).toUpperCase();

		IWXAPI api = WXAPIFactory.createWXAPI(mActivity, APP_ID);
		api.registerApp(APP_ID);
		// True only means the request reached WeChat, not that payment succeeded; false, e.g. when
		// WeChat cannot be reached, leads to the failure path in onPostExecute.
		return api.sendReq(req);
	}

	@Override
	protected void onPostExecute(Boolean sent) {
		// 请求发出后，支付结果由微信回调送回
		if (!sent) {
			Intent intent = new Intent(mActivity, ConfirmOrderActivity.class);
			intent.putExtra("pay_code", -1);
			intent.putExtra("failed_msg", "未能调起微信支付");
			mActivity.startActivity(intent);
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				// %02x writes each byte as two lowercase hex digits, giving 32 characters that the
				// caller then uppercases.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
