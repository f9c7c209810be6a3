/*
 * Shows the logged-in user's profile from LiuhaiziApp.mUser and links to the rename and
 * phone-verification screens. onResume, rather than onCreate, fills the fields, so edits made on
 * those screens show up on return. Logging out goes through a confirmation dialog that clears the
 * user data and closes the screen. Every redraw needs LiuhaiziApp.mUser to be set; when it is
 * null, onResume closes the screen instead.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.utils.UserDataManager;
import com.jalbezo.liuhaizi.widget.RoundedImageView;

/**
 * 个人资料：头像、昵称（点击修改）、绑定的手机号（点击换绑），以及退出登录
 */
public class UserInfoActivity extends BaseActivity {

	TextView tvTitle;

	RoundedImageView ivAvatar;

	TextView tvNickName;

	TextView tvCellphoneNo;

	Dialog logoutDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		initUI();
	}

	private void initUI() {
		initTopBar();

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.title_activity_user_info));

		ivAvatar = (RoundedImageView) findViewById(R.id.ivAvatar);
		tvNickName = (TextView) findViewById(R.id.tvNickName);
		tvCellphoneNo = (TextView) findViewById(R.id.tvCellphoneNo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 改名、换绑手机号回来后重新显示；用户已被登出时关闭本页
		if (LiuhaiziApp.mUser == null) {
			// Returning here skips the field updates below, which would otherwise dereference the
			// null user.
			finish();
			return;
		}
		// A transparent placeholder is shown while the avatar loads, so a recycled image does not
		// flash.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.transparent).build();
		ImageLoader.getInstance().displayImage(LiuhaiziApp.mUser.avatar, ivAvatar, options);
		tvNickName.setText(LiuhaiziApp.mUser.userName);
		tvCellphoneNo.setText(LiuhaiziApp.mUser.mobile);
	}

	public void onNickNameClick(View v) {
		// The current name is passed under "intent_key_modify_name" so the rename screen can start
		// from it.
		CommonUtils.launchActivity(this, RenameActivity.class, "intent_key_modify_name",
				LiuhaiziApp.mUser.userName);
	}

	public void onCellphoneNoClick(View v) {
		CommonUtils.launchActivity(this, VerifyPhoneActivity.class);
	}

	public void onLogoutClick(View v) {
		// The dialog is kept in a field so both listeners can close it. The first listener only
		// closes it; the second also logs out and leaves.
		logoutDialog = DialogUtil.createOkCancelDialog(this, getString(R.string.dialog_content_logout),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						logoutDialog.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the activity finishes, so its window is
						// not left attached to a finished activity.
						logoutDialog.dismiss();
						UserDataManager.logout();
						finish();
					}
				});
		logoutDialog.show();
	}
}
