/*
 * Loads the address passed in the "intent_key_url" extra into a CustomWebview and writes page
 * titles reported through WebDataCallback into the top bar.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.callback.WebDataCallback;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.widget.CustomWebview;

public class WebActivity extends BaseActivity {
	private static final String TAG = WebActivity.class.getSimpleName();
	
	CustomWebview webView;
	
	TextView tvTitle;
	
	Dialog loadingDialog;
	
	String mURL;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		if (getIntent() != null) {
			mURL = getIntent().getStringExtra("intent_key_url");
		}
		tvTitle =(TextView)findViewById(R.id.tvTitle);
		loadingDialog  = DialogUtil.createLoadingDialog(this);
		webView = (CustomWebview) findViewById(R.id.webview);
		webView.setProgressDialog(loadingDialog);
		webView.setDataCallBack(new WebDataCallback<String>() {

			@Override
			public void setTitle(String title) {
				tvTitle.setText(title);
			}

			@Override
			public void onReceivedError(String title) {
				
			}
		});
		
		// If the URL is missing or empty, nothing is loaded and the page stays blank.
		if(!TextUtils.isEmpty(mURL)){
			webView.loadUrl(mURL);
		}
	}
	
	@Override
	protected void onPause() {
		// The page is reloaded each time the screen pauses, before the parent's onPause runs.
		webView.reload();
		super.onPause();
	}
	
}
