/*
 * A WebView with JavaScript turned on that keeps every link inside itself, shows an optional
 * progress dialog from the start of each page load to its finish, and hands page titles and load
 * errors to an optional WebDataCallback. Both the dialog and the callback are set after
 * construction and may stay null, in which case those steps are skipped.
 */
package com.jalbezo.liuhaizi.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalbezo.liuhaizi.callback.WebDataCallback;

/**
 * 内置浏览器：开启 JavaScript，链接在本控件内打开，加载时显示进度框，标题和错误交给回调。
 */
public class CustomWebview extends WebView {

	private Dialog mProgressDialog;
	private WebDataCallback<String> mCallback;

	public CustomWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomWebview(Context context) {
		super(context);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 在本控件内打开
				view.loadUrl(url);
				// Returning true tells WebView this method has handled the URL, so the link is not
				// passed to another app.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (mProgressDialog != null) {
					// The dialog is only shown and dismissed here; whoever supplies it creates it
					// and decides its style.
					mProgressDialog.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (mCallback != null) {
					// Only the failing URL is passed on; the error code and description are not
					// forwarded.
					mCallback.onReceivedError(failingUrl);
				}
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (mCallback != null) {
					// Titles arrive after the page starts loading and may come more than once per
					// page.
					mCallback.setTitle(title);
				}
			}
		});
	}

	public void setProgressDialog(Dialog dialog) {
		mProgressDialog = dialog;
	}

	public void setDataCallBack(WebDataCallback<String> callback) {
		mCallback = callback;
	}
}
