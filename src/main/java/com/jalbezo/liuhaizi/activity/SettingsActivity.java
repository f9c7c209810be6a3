/*
 * Settings screen with rows for push settings, clearing the cache, feedback, version update and
 * about. The cache size is computed on a worker thread and written to a field. A Handler on the
 * main thread then shows it when a message code arrives. Clearing the cache runs on another worker
 * that posts show-loading, then success or failure, so all dialog and text changes happen on the
 * main thread. The update row uses the app-wide LiuhaiziApp.mUpdate. The update dialog reports
 * back through updateStateChanged, which installs a downloaded apk or exits the app.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.update.UpdateState;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DeleteFileUtil;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.utils.FileSizeUtil;
import com.jalbezo.liuhaizi.widget.UpdateDialog;

import java.io.File;

/**
 * 设置
 * 
 */
public class SettingsActivity extends BaseActivity implements
		View.OnClickListener, UpdateDialog.UpdateStateNewListener {

	View layoutPush;
	View layoutCache;
	View layoutFeedback;
	View layoutUpdate;
	View layoutAbout;

	TextView tvTitle;
	TextView tvCacheSizeDesc;

	String cacheSize;

	TextView tvUpdateDesc;

	private Dialog mDialog;

	private UpdateDialog updateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		initUI();

		// Measuring the cache directory walks the file system, so it runs off the main thread. The
		// worker stores cacheSize before sending the message, and the handler reads it only
		// afterwards.
		new Thread(new Runnable() {

			@Override
			public void run() {

				cacheSize = FileSizeUtil
						.getAutoFileOrFilesSize(StorageUtils.getCacheDirectory(
								SettingsActivity.this).getAbsolutePath());
				handler.sendEmptyMessage(MSG_CALC_SIZE_SUCCESS);
			}
		}).start();
	}

	private void initUI() {
		initTopBar();
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.title_activity_settings));

		layoutPush = findViewById(R.id.layout_push);
		((TextView) layoutPush.findViewById(R.id.tvName))
				.setText(getString(R.string.settings_push_tip));
		layoutPush.setOnClickListener(this);

		layoutCache = findViewById(R.id.layout_cache);
		((TextView) layoutCache.findViewById(R.id.tvName))
				.setText(getString(R.string.settings_clear_cache));
		layoutCache.setId(R.id.layout_cache);
		layoutCache.setOnClickListener(this);
		tvCacheSizeDesc = (TextView) layoutCache.findViewById(R.id.tvDesc);

		layoutFeedback = findViewById(R.id.layout_feedback);
		((TextView) layoutFeedback.findViewById(R.id.tvName))
				.setText(getString(R.string.settings_feedback));
		TextView tvFeedbackDesc = (TextView) layoutFeedback
				.findViewById(R.id.tvDesc);
		tvFeedbackDesc.setText(getString(R.string.settings_do_more));
		tvFeedbackDesc.setVisibility(View.VISIBLE);
		layoutFeedback.setOnClickListener(this);

		layoutUpdate = findViewById(R.id.layout_update);
		((TextView) layoutUpdate.findViewById(R.id.tvName))
				.setText(getString(R.string.settings_version_update));
		tvUpdateDesc = (TextView) layoutUpdate.findViewById(R.id.tvDesc);
		tvUpdateDesc.setVisibility(View.VISIBLE);
		// Example: an installed versionCode of 5 against an update with 6 shows the new-version
		// text, while 6 or higher shows the newest-version string. With no update info, the text
		// is made INVISIBLE so the row keeps its height.
		if (LiuhaiziApp.mUpdate != null) {
			if (LiuhaiziApp.versionCode < LiuhaiziApp.mUpdate.versionCode) {
				tvUpdateDesc.setText("有新版本发布哦");
			} else {
				tvUpdateDesc
						.setText(getString(R.string.settings_version_newest));
			}
		} else {
			tvUpdateDesc.setVisibility(View.INVISIBLE);
		}
		layoutUpdate.setOnClickListener(this);

		layoutAbout = findViewById(R.id.layout_about);
		((TextView) layoutAbout.findViewById(R.id.tvName))
				.setText(getString(R.string.settings_about_us));
		layoutAbout.setOnClickListener(this);
		
		// The loading dialog must exist before any clear-cache message arrives, since the handler
		// shows and dismisses it without a null check.
		loadingDialog = DialogUtil.createLoadingDialog(this);
	}

	/**
	 * Message codes for the handler below; each must be distinct for the switch to route it.
	 */
	final int MSG_CALC_SIZE_SUCCESS = 1;
	final int MSG_CLEAR_CACHE_SUCCESS = 2;
	final int MSG_CLEAR_CACHE_FAIL = 3;
	final int MSG_SHOW_LOADING = 4;

	private Dialog loadingDialog;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so handleMessage can touch views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CALC_SIZE_SUCCESS:
				tvCacheSizeDesc.setVisibility(View.VISIBLE);
				tvCacheSizeDesc.setText(cacheSize);
				break;
			case MSG_CLEAR_CACHE_SUCCESS:
				loadingDialog.dismiss();
				AbToastUtil.showToast(SettingsActivity.this, "清除成功");
				// The label is set to "0B" directly instead of measuring the directory again.
				tvCacheSizeDesc.setText("0B");
				break;
			case MSG_CLEAR_CACHE_FAIL:
				loadingDialog.dismiss();
				AbToastUtil.showToast(SettingsActivity.this, "清除失败");
				break;
			case MSG_SHOW_LOADING:
				loadingDialog.show();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_push:
			CommonUtils.launchActivity(this, SettingsForPushActivity.class);
			break;
		case R.id.layout_cache:
			// The confirm dialog is built on first click and reused afterwards.
			if (mDialog == null) {
				mDialog = DialogUtil.createOkCancelDialog(this, "提示",
						"你确定要清空所有缓存码?", "取消", "清除", new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mDialog.dismiss();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mDialog.dismiss();

								new Thread(new Runnable() {

									@Override
									public void run() {
										// Posted from the worker before deletion starts. The
										// handler processes messages in order, so the show always
										// comes before the matching dismiss.
										handler.sendEmptyMessage(MSG_SHOW_LOADING);
										boolean deleted = DeleteFileUtil
												.deleteDir(StorageUtils
														.getCacheDirectory(SettingsActivity.this));
										if (deleted) {
											handler.sendEmptyMessage(MSG_CLEAR_CACHE_SUCCESS);
										} else {
											handler.sendEmptyMessage(MSG_CLEAR_CACHE_FAIL);
										}

									}
								}).start();
							}
						});
			}

			mDialog.show();
			break;
		case R.id.layout_feedback:
			CommonUtils.launchActivity(this, FeedbackActivity.class);
			break;
		case R.id.layout_update:
			// With no update info the click does nothing. A new dialog is built on each click, and
			// it is shown only when it reports UpdateState.SHOW back through updateStateChanged.
			if (LiuhaiziApp.mUpdate != null) {
				updateDialog = new UpdateDialog(this, R.style.dialog_update);
				updateDialog.setUpdateStateListener(this);
				updateDialog.parseUpdate(LiuhaiziApp.mUpdate);
			}
			break;
		case R.id.layout_about:
			CommonUtils.launchActivity(this, AboutUsActivity.class);
			break;
		default:
			break;
		}
	}

	// 安装已下载的apk
	@Override
	public void updateStateChanged(int state, File apk) {
		// A non-null apk means a download finished. The apk is opened with ACTION_VIEW and the
		// package-archive MIME type in a new task, and then the app exits so the installer can
		// replace it.
		if (apk != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			CommonUtils.exitApp(SettingsActivity.this);
		} else {
			// State codes come from UpdateDialog; states other than EXIT and SHOW are ignored.
			switch (state) {
			case UpdateState.EXIT:
				CommonUtils.exitApp(SettingsActivity.this);
				break;
			case UpdateState.SHOW:
				if (updateDialog != null && !updateDialog.isShowing()) {
					updateDialog.show();
				}
				break;
			default:
				break;
			}
		}
	}
}
