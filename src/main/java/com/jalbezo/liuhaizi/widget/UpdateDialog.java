/*
 * Shows an update prompt, downloads the new package through UpdateManager, shows its progress and
 * passes the finished file to a listener that carries out the install. A caller sets the listener,
 * then calls parseUpdate, which compares version codes and fills in the URL, type, title and
 * message. The type picks the button layout when the dialog is created, and the auto type starts
 * downloading at once. Download callbacks post messages to mHandler, which updates the widgets and
 * installs or dismisses. The fields progress, isCancelInstall and dialogIsHide are shared between
 * those callbacks, the button handlers and the handler.
 */
package com.jalbezo.liuhaizi.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.activity.SettingsActivity;
import com.jalbezo.liuhaizi.model.Update;
import com.jalbezo.liuhaizi.update.UpdateInfo;
import com.jalbezo.liuhaizi.update.UpdateManager;
import com.jalbezo.liuhaizi.update.UpdateState;

import java.io.File;
import java.io.IOException;

public class UpdateDialog extends Dialog {

	/**
	 * The three dialog types decide which buttons appear and whether leaving means exit (force) or
	 * a plain cancel (optional, auto).
	 */
	public static final int OPTIONAL_UPDATE = 1;
	public static final int FORCE_UPDATE = 2;
	public static final int AUTO_UPDATE = 3;

	/**
	 * These are message codes for mHandler, and 99 is kept apart from 1 to 4, so a message whose
	 * code is left at 0 matches no case and is dropped.
	 */
	private final static int UPDATE_PROGRESS = 1;
	private final static int UPDATE_ERROR = 2;
	private final static int SHOW_PROGRESSBAR = 3;
	private final static int SHOW_INSTALL = 4;
	// "download not complete"
	private final static int UPDATE_DOWNLOAD_NOT_COMPLETE = 99;

	// 外部监听接口定义
	private UpdateStateNewListener mListener;
	// 弹出框中间按钮
	private Button btn_centre;
	// 弹出框上确认按钮
	private Button btn_left;
	// 弹出框上退出按钮
	private Button btn_right;
	// 两个按钮所在的LinearLayout
	private LinearLayout ll_two;
	// 一个按钮所在的LinearLayout
	private LinearLayout ll_one;
	// 显示进度的LinearLayout
	private LinearLayout ll_proper;
	// 进度条
	private ProgressBar pb_progress;
	// 显示下载的百分比
	private TextView tv_percent;
	// 标题
	private TextView tv_title;
	// 显示的详情信息
	private TextView tv_message;
	// 下载需要的url
	private String mDownloadUrl;
	// 提示框的类型
	public int mUpdateType;
	// 下载进度（0~100）
	private int progress = 0;

	// 是否取消安装
	private boolean isCancelInstall = false;
	// 是否取消下载任务
	private boolean isCancelDownload = false;
	// 弹框是否隐藏
	private boolean dialogIsHide = false;
	// UpdateManager
	private UpdateManager mUpdateManager;

	private Context mContext;
	private final String TAG = "UpdateDialog";

	/***
	 * 构造方法
	 * 
	 * @param context
	 */
	public UpdateDialog(Context context) {
		super(context);
		mContext = context;
	}

	/***
	 * 构造方法
	 * 
	 * @param context
	 * @param theme
	 */
	public UpdateDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	/***
	 * 构造方法
	 * 
	 * @param context
	 * @param cancelable
	 * @param cancelListener
	 */
	public UpdateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.mDownloadUrl = downloadUrl;
	}

	/***
	 * 设置弹出框的类型
	 * 
	 * @param updateType
	 */
	public void setUpdateType(int updateType) {
		this.mUpdateType = updateType;
	}

	/***
	 * 监听接口的设置
	 * 
	 * @param listener
	 */
	public void setUpdateStateListener(UpdateStateNewListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update_tips);
		initView();
		setValues();
		setListener();
	}

	/***
	 * 初始化界面
	 */
	private void initView() {
		tv_title = (TextView) this.findViewById(R.id.dialog_update_tips_title);
		tv_message = (TextView) this.findViewById(R.id.dialog_update_tips_message);
		ll_proper = (LinearLayout) this.findViewById(R.id.dialog_update_tips_progressbarpercent);
		pb_progress = (ProgressBar) this.findViewById(R.id.dialog_update_tips_progressbar);
		tv_percent = (TextView) this.findViewById(R.id.dialog_update_tips_percent);
		btn_left = (Button) this.findViewById(R.id.dialog_update_tips_left);
		btn_right = (Button) this.findViewById(R.id.dialog_update_tips_right);
		btn_centre = (Button) this.findViewById(R.id.dialog_update_tips_centre);
		ll_two = (LinearLayout) this.findViewById(R.id.dialog_update_tips_two);
		ll_one = (LinearLayout) this.findViewById(R.id.dialog_update_tips_one);
	}

	/***
	 * 为UI赋值
	 */
	private void setValues() {
		// mUpdateType is read here, during onCreate, so it must be set before the dialog is first
		// created, or no layout is chosen.
		if (mUpdateType == FORCE_UPDATE)
			showForceLayout();
		else if (mUpdateType == OPTIONAL_UPDATE)
			showOptionalLayout();
		else if (mUpdateType == AUTO_UPDATE)
			showAutoLayout();
	}

	/***
	 * 设置btn监听事件
	 */
	private void setListener() {
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpdate();
				isCancelInstall = false;
			}
		});
		// A force update may not be skipped, so its right button reports EXIT without dismissing,
		// while the other types cancel any download, dismiss and report CANCELED.
		if (mUpdateType == FORCE_UPDATE) {
			btn_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.updateStateChanged(UpdateState.EXIT, null);
					return;
				}
			});
		} else {
			btn_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mUpdateManager != null) {
						mUpdateManager.cancel();
					}
					dismiss();
					mListener.updateStateChanged(UpdateState.CANCELED, null);
				}

			});
		}
	}

	/***
	 * 强制更新的显示界面
	 */
	private void showForceLayout() {
		ll_two.setVisibility(View.VISIBLE);
		ll_one.setVisibility(View.GONE);
		ll_proper.setVisibility(View.GONE);
		btn_left.setText("现在升级");
		btn_right.setText("退出");
	}

	/***
	 * 可选更新的显示界面
	 */
	private void showOptionalLayout() {
		ll_two.setVisibility(View.VISIBLE);
		ll_one.setVisibility(View.GONE);
		ll_proper.setVisibility(View.GONE);
		btn_left.setText("现在升级");
		btn_right.setText("稍后升级");
	}

	/***
	 * 自动更新的显示界面
	 */
	private void showAutoLayout() {
		ll_two.setVisibility(View.GONE);
		ll_one.setVisibility(View.VISIBLE);
		ll_proper.setVisibility(View.VISIBLE);
		tv_percent.setText("0%");
		btn_centre.setText("取消");
		btn_centre.requestFocus();
		// Auto updates skip the confirm step and begin downloading as soon as the dialog is built.
		startUpdate();
	}

	/***
	 * 设置dialog的标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// tv_title is only assigned in initView, so this needs onCreate to have run first, and an
		// empty title hides the view instead of showing blank text.
		if (!TextUtils.isEmpty(title))
			tv_title.setText(title);
		else
			tv_title.setVisibility(View.GONE);
	}

	/***
	 * 设置dialog的内容
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		if (!TextUtils.isEmpty(message))
			tv_message.setText(message);
		else
			tv_message.setVisibility(View.GONE);
	}

	public void excuteUpdateTask(String updateURL) 
	{

	}

	/***
	 * 弹出更新的提示框
	 * 
	 * @param update
	 */
	public void parseUpdate(Update update) {
		if (update != null) {
			// A version code equal to the installed one counts as no update, and so does a null
			// update.
			if (update.versionCode > LiuhaiziApp.versionCode) {
				settingUpdateDialog(update);
			} else {
				// 已是最新版本
				mListener.updateStateChanged(UpdateState.NOUPDATE, null);
			}
		} else {
			mListener.updateStateChanged(UpdateState.NOUPDATE, null);
		}
	}

	/**
	 * 根据升级信息设置dialog的属性
	 * 
	 * @param update
	 */
	private void settingUpdateDialog(Update update) {
		// 设置下载地址
		setDownloadUrl(update.download);
		// 提示框类型
		if (LiuhaiziApp.versionCode < update.allowMinVersionCode) {
			// The minimum allowed version overrides the server type, so with installed 5 and
			// allowMinVersionCode 7 the dialog is forced whatever update.type says.
			setUpdateType(FORCE_UPDATE);
		} else {
			setUpdateType(update.type);
		}
		// dialog不可取消
		this.setCancelable(false);
		// SHOW is reported before the title and message are filled in.
		mListener.updateStateChanged(UpdateState.SHOW, null);
		// 信息提示框的标题
		if (!TextUtils.isEmpty(update.versionName))
			setTitle(mContext.getString(R.string.update_can_update, update.versionName));
		else
			setTitle("");
		// 信息提示框的具体内容
		if (!TextUtils.isEmpty(update.desc))
			setMessage(update.desc);
		else
			setMessage("");
	}

	/**
	 * 计算进度（下载百分比）
	 * 
	 * @param fileSize
	 * @param downloadedSize
	 * @return
	 */
	private int getProgressValue(long fileSize, long downloadedSize) {
		// A size of zero or less would divide by zero, so the progress stays at 0 until the size
		// is known.
		if (fileSize <= 0)
			return 0;
		// The multiply is done in long before dividing, so 500000 of 2000000 bytes gives 50000000
		// / 2000000 = 25.
		return (int) ((downloadedSize * 100) / fileSize);
	}

	/***
	 * 启动下载需要更新的线程
	 */
	private void startUpdate() {
		// 初始化升级信息
		UpdateInfo updateInfo = new UpdateInfo();
		updateInfo.setUrl(mDownloadUrl);

		mUpdateManager = UpdateManager.getInstance(mContext, updateInfo);
		// The listener is attached before update() is called, so no early state callback is
		// missed.
		mUpdateManager.setStateListener(mStateListener);
		// SHOW_PROGRESSBAR is queued before the download starts, so the layout switches to the
		// progress view right away.
		mHandler.sendEmptyMessage(SHOW_PROGRESSBAR);
		mUpdateManager.update();
	}

	/**
	 * 下载监听
	 */
	UpdateManager.DownloadStateListener mStateListener = new UpdateManager.DownloadStateListener() {
		@Override
		public void onUpdate(UpdateInfo info) {
			// progress is written here and read later by the handler, which shows whatever value
			// was last stored.
			progress = getProgressValue(info.getFileSize(), info.getDownloadedSize());
			Message msg = mHandler.obtainMessage();
			if (info.isSuccuss()) {
				msg.what = SHOW_INSTALL;
				File file = new File(info.getSaveDir(), info.getFileName());
				msg.obj = file;
			} else if (info.isFail()) {
				// An incomplete download is sent to the handler, while other failures are dealt
				// with here.
				if (info.isFailForNotCompleted()) {
					msg.what = UPDATE_DOWNLOAD_NOT_COMPLETE;
				} else {
					// alert only queues an error message, and the sleep holds this callback thread
					// for three seconds so the text can be seen before the dialog is closed.
					alert(mContext.getString(R.string.init_download_apk_fail));
					SystemClock.sleep(3000);
					if (!isCancelDownload) {
						if (mUpdateType == FORCE_UPDATE) {
							mListener.updateStateChanged(UpdateState.EXIT, null);
						} else {
							dismiss();
							mListener.updateStateChanged(UpdateState.ERROR, null);
						}
					}
				}
			} else {
				msg.what = UPDATE_PROGRESS;
			}
			// In the plain failure branch msg.what stays 0, so this message matches no handler
			// case and is ignored.
			mHandler.sendMessage(msg);
		}
	};

	/***
	 * 显示进度条的Handler
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				pb_progress.setProgress(progress);
				tv_percent.setText(progress + "%");
				break;
			case UPDATE_ERROR:
				setMessage(msg.getData().getString("ToastMsg"));
				break;
			case SHOW_PROGRESSBAR:
				ll_proper.setVisibility(View.VISIBLE);
				tv_percent.setText("0%");
				ll_two.setVisibility(View.GONE);
				ll_one.setVisibility(View.VISIBLE);
				btn_centre.setText("取消");
				btn_centre.requestFocus();
				// The centre button is rebound each time the progress view is shown, and only for
				// non-force types does cancelling also set isCancelInstall, so a SHOW_INSTALL
				// still in the queue will not install.
				if (mUpdateType == FORCE_UPDATE) {
					btn_centre.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.updateStateChanged(UpdateState.EXIT, null);
						}

					});
				} else {
					btn_centre.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mUpdateManager != null) {
								mUpdateManager.cancel();
							}
							dismiss();
							mListener.updateStateChanged(UpdateState.CANCELED, null);
							isCancelInstall = true;
						}
					});
				}
				break;
			case SHOW_INSTALL:
				ll_proper.setVisibility(View.GONE);
				ll_two.setVisibility(View.GONE);
				btn_centre.setText("安装");
				btn_centre.requestFocus();
				final File file = (File) msg.obj;
				// mContext must be an Activity here, or the cast throws ClassCastException.
				if(mUpdateType == FORCE_UPDATE && (Activity) mContext instanceof SettingsActivity)
				{
					ll_one.setVisibility(View.VISIBLE);
					btn_centre.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View view) 
						{
							try 
							{
								// Installing is skipped once the user has cancelled or the dialog
								// has stopped (dialogIsHide is set in onStop).
								if(!isCancelInstall && !dialogIsHide) {
									Log.d(TAG, "force install apk in setting");
									installApk(file);
								}
							} 
							catch (IOException e) 
							{
								Log.d(TAG, "exception of force install apk in setting");
								e.printStackTrace();
							}
						}
					});
				}
				else
				{
					ll_one.setVisibility(View.GONE);
					try {
						if(!isCancelInstall && !dialogIsHide) {
							Log.d(TAG, "install apk");
							installApk(file);
						}
					} catch (IOException e) {
						Log.d(TAG, "exception of install apk");
						e.printStackTrace();
					}
				}
				break;
			// Exceptions from the listener or the cancel call are caught and printed, so this
			// message never ends the handler.
			case UPDATE_DOWNLOAD_NOT_COMPLETE:
				try {
					if (mUpdateType == FORCE_UPDATE) {
						mListener.updateStateChanged(UpdateState.EXIT, null);
					} else {
						dismiss();
						if (mUpdateManager != null) {
							mUpdateManager.cancel();
						}
						mListener.updateStateChanged(UpdateState.CANCELED, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/***
	 * 安装apk
	 * 
	 * @param updateFile
	 * @throws IOException
	 */
	private void installApk(File updateFile) throws IOException {
		// The file is made readable by all users, not just its owner, before it is passed on.
		grant(updateFile);
		
		// installApk does not start an installer itself: it hands the file to the listener, with
		// CANCELED when opened from the settings screen and EXIT otherwise. A forced update is
		// never dismissed here.
		if (mUpdateType == UpdateDialog.FORCE_UPDATE) 
		{
			if ((Activity) mContext instanceof SettingsActivity) 
			{
				Log.d(TAG, "force update: other activity");
				mListener.updateStateChanged(UpdateState.CANCELED, updateFile);
			} 
			else 
			{
				Log.d(TAG, "force update: welcome activity");
				mListener.updateStateChanged(UpdateState.EXIT, updateFile);
			}
		} 
		else 
		{
			if ((Activity) mContext instanceof SettingsActivity) 
			{
				Log.d(TAG, "optional or auto update: other activity");
				dismiss();
				mListener.updateStateChanged(UpdateState.CANCELED, updateFile);
			} 
			else 
			{
				Log.d(TAG, "optional or auto update: welcome activity");
				dismiss();
				mListener.updateStateChanged(UpdateState.EXIT, updateFile);
			}
		}
	}

	private void grant(File updateFile) throws IOException {
		updateFile.setReadable(true, false);
	}

	/***
	 * 发送提示信息
	 * 
	 * @param msgString
	 */
	public void alert(Object msgString) {
		// The text is carried in a Bundle under ToastMsg, which the UPDATE_ERROR case reads back
		// into the message view; a null argument becomes the text null.
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("ToastMsg", msgString + "");
		msg.what = UPDATE_ERROR;
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
	
	  /** 
     * 点击键盘 
     */  
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
        	// For a force update the back key is consumed by returning true, so the dialog cannot
        	// be left that way.
        	if(mUpdateType != FORCE_UPDATE)
        	{
        		mListener.updateStateChanged(UpdateState.CANCELED, null);
        		// The listener is told first, and the install flag and download cancel follow,
        		// before the key is passed on to the default handling.
        		isCancelInstall = true;
        		if (mUpdateManager != null) 
				{
					mUpdateManager.cancel();
				}
        		return super.onKeyDown(keyCode, event);
        	}
        	else
        	{
        		return true;
        	}  
        default:
        	return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		// Setting this flag after the dialog stops keeps any later SHOW_INSTALL message from
		// calling installApk.
		dialogIsHide = true;
	}

	/**
	 * 自定义状态回调接口，用于即时更新进度显示
	 */
	public interface UpdateStateNewListener 
	{
		/**
		 * @param state(1:取消更新
					2：更新失败
					3：强制更新或自动更新
					4：所需版本已是最新
					5：检测到新版本)
		 *            
		 * @param updateFile
		 *            如果安装了则返回文件，否则为null
		 */
		public void updateStateChanged(int state, File updateFile);
	}
}
