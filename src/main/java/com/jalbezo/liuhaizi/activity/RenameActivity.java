/*
 * Lets the user change their nickname. The field is pre-filled from the "intent_key_modify_name"
 * extra. The done button checks that the trimmed name is not empty and sends it in a POST, as a
 * body parameter and as a URL-encoded query parameter, with the user's access token. When the
 * response's meta code is 0, the user object in the app is updated and saved through
 * UserDataManager, then the screen closes with a toast; other outcomes dismiss the loading dialog
 * and show a retry message.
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
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.model.CommonHttpResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.utils.JsonUtils;
import com.jalbezo.liuhaizi.utils.UserDataManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RenameActivity extends BaseActivity implements View.OnClickListener {

	private View mBack;
	private TextView mTitle;
	private TextView tvRight;
	private View layoutRight;
	private EditText mNickName;
	Dialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rename);
        initTopBar();
        mNickName = (EditText) findViewById(R.id.nickName);
        
        if(getIntent() != null) {
        	String nickName = getIntent().getStringExtra("intent_key_modify_name");
			mNickName.setText(nickName);
			// Puts the cursor after the last character of the pre-filled name.
			mNickName.setSelection(nickName.length());
        }
	}
	
	@Override
	protected void initTopBar() {
		mTitle = (TextView) findViewById(R.id.tvTitle);
        mTitle.setText("修改个人资料");
        mBack = findViewById(R.id.layout_left);
        mBack.setOnClickListener(this);
        
        tvRight = (TextView) findViewById(R.id.tvRight);
        tvRight.setText(getString(R.string.finish));
        tvRight.setVisibility(View.VISIBLE);
        
        layoutRight = findViewById(R.id.layout_right);
        layoutRight.setVisibility(View.VISIBLE);
        layoutRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.layout_left:
			finish();
			break;
		case R.id.layout_right:
			// Leading and trailing spaces are removed; a name that is only spaces counts as empty
			// and shows the hint toast.
			String nickName = mNickName.getText().toString().trim();
			if(TextUtils.isEmpty(nickName)) {
				AbToastUtil.showToast(this, R.string.hint_user_name);
				return;
			}
			
			// The loading dialog is created once and reused for later attempts.
			if(loadingDialog == null) {
				loadingDialog = DialogUtil.createLoadingDialog(this);
			}
			
			excuteModifyName(mNickName.getText().toString().trim(), 
					LiuhaiziApp.mUser.accessToken);
			
			break;
		}
	}

	private void excuteModifyName(final String nickName, String accessToken) {
		HttpUtils http = new HttpUtils();
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", nickName);
		
		// encode the name so that characters like '&' cannot add query parameters
		String encodedName;
		try {
			// Example: "a&b" becomes "a%26b", so it stays one query value.
			encodedName = URLEncoder.encode(nickName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were unsupported, the name would be sent as it is.
			encodedName = nickName;
		}
		
		http.send(HttpRequest.HttpMethod.POST,
				UrlContainer.getModifyNickNameUrl(accessToken)+"&username="+encodedName, 
				new RequestCallBack<String>() {

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						// The dialog is shown from the progress callback; onStart does nothing.
						loadingDialog.show();
					}
					
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						DebugUtils.msg("result = " + responseInfo.result);
						// Only the meta part of the JSON is read; code 0 means the rename
						// succeeded.
						CommonHttpResult result = JsonUtils.findMetaFromJson(responseInfo.result);
						if(result.code == 0) {
							// The in-memory user is updated first, so the saved copy holds the new
							// name.
							LiuhaiziApp.mUser.userName = nickName;
							UserDataManager.updateUserData(LiuhaiziApp.mUser);
							
							// Dismissing, toasting and finishing are posted to the UI thread
							// together.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									loadingDialog.dismiss();
									AbToastUtil.showToast(RenameActivity.this, "修改成功！");
									RenameActivity.this.finish();
								}
							});
						}else {
							loadingDialog.dismiss();
							AbToastUtil.showToast(RenameActivity.this, "修改失败，请重试");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A transport failure dismisses the dialog and keeps the screen open so
						// the user can retry.
						loadingDialog.dismiss();
						AbToastUtil.showToast(RenameActivity.this, "网络错误，请重试");
					}
			
		});
	}
	
}
