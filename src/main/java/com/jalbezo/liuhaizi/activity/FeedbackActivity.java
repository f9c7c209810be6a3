/*
 * Collects free-text feedback and posts it. The top bar's right item, labeled commit, checks the
 * text box, shows a loading dialog and sends the content as a POST body parameter. Either outcome
 * dismisses that dialog; success shows a thanks toast and closes the screen, while failure shows a
 * toast and keeps the text for another try.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.DialogUtil;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	TextView tvTitle;

	EditText etFeedback;

	View layoutRight;

	TextView tvRight;

	/**
	 * Created anew for each submit and dismissed by either request callback, so it must exist
	 * before excuteGetFeedBackUrl runs.
	 */
	Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initUI();
	}

	private void initUI() {
		initTopBar();

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.title_activity_settings_for_feedback));

		layoutRight = findViewById(R.id.layout_right);
		layoutRight.setOnClickListener(this);
		tvRight = (TextView) findViewById(R.id.tvRight);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setText(getString(R.string.commit));

		etFeedback = (EditText) findViewById(R.id.etFeedback);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_right:
				// Only empty text is rejected; whitespace-only input passes and is sent.
				if (TextUtils.isEmpty(etFeedback.getText().toString())) {
					AbToastUtil.showToast(this, "请输入反馈意见");
				} else {
					loadingDialog = DialogUtil.createLoadingDialog(this);
					loadingDialog.show();
					excuteGetFeedBackUrl();
				}
				break;
		}
	}

	private void excuteGetFeedBackUrl() {
		RequestParams params = new RequestParams();
		// The text is sent untrimmed as the "content" form field.
		params.addBodyParameter("content", etFeedback.getText().toString());
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, UrlContainer.getFeedBackUrl(), params,
				new RequestCallBackForJson<String>() {
					@Override
					public void onSuccess(String result) {
						loadingDialog.dismiss();
						AbToastUtil.showToast(FeedbackActivity.this, "提交成功，感谢您的反馈");
						// The screen closes only on success; after a failure the user stays here
						// with the text intact.
						finish();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						loadingDialog.dismiss();
						AbToastUtil.showToast(FeedbackActivity.this, "提交失败");
					}
				});
	}
}
