/*
 * Builds the app's dialogs from layouts in the MyDialog style: a spinning loading dialog, a
 * two-button confirm dialog, a standard ProgressDialog, and an album/camera picker that reports
 * the choice through ChoosePhoteDialogCallback. The shorter createOkCancelDialog overloads fill in
 * default button texts and fall through to the full one, where setButton hides each button whose
 * listener is null. All dialogs are returned without being shown; the caller calls show.
 */
package com.jalbezo.liuhaizi.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;

/**
 * 自定义样式的对话框。按钮的监听不会自动关闭对话框，由调用者关闭。
 */
public class DialogUtil {

	/**
	 * Picker callbacks; the dialog has already been dismissed when either of them runs.
	 */
	public interface ChoosePhoteDialogCallback {
		void onOpenAlbum();

		void onOpenCamera();
	}

	/**
	 * 加载中对话框
	 */
	public static Dialog createLoadingDialog(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading_circle, null);
		ImageView loadingImage = (ImageView) view.findViewById(R.id.loadingImage);
		// The animation is started on the view before the dialog exists, so the image is already
		// spinning when the dialog is shown.
		loadingImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_loading_circle));
		Dialog dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * 左右两个按钮的对话框，文字和监听按位置对应：第一个为左按钮。监听为null时隐藏该按钮。
	 */
	public static Dialog createOkCancelDialog(Context context, String title, String message, String leftText,
			String rightText, View.OnClickListener leftListener, View.OnClickListener rightListener) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_ok_cancel, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		// A null or empty title sets the title view to GONE, so it takes no space.
		if (TextUtils.isEmpty(title)) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		((TextView) view.findViewById(R.id.dialog_content)).setText(message);
		setButton((Button) view.findViewById(R.id.dialog_left_button), leftText, leftListener);
		setButton((Button) view.findViewById(R.id.dialog_right_button), rightText, rightListener);
		Dialog dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * 取消（左）/确定（右）对话框
	 */
	public static Dialog createOkCancelDialog(Context context, String title, String message,
			View.OnClickListener cancelListener, View.OnClickListener okListener) {
		// Cancel is the left button and OK the right; passing null for one listener hides that
		// button, e.g. a null cancelListener gives an OK-only dialog.
		return createOkCancelDialog(context, title, message, "取消", "确定", cancelListener, okListener);
	}

	/**
	 * 无标题的取消（左）/确定（右）对话框
	 */
	public static Dialog createOkCancelDialog(Context context, String message, View.OnClickListener cancelListener,
			View.OnClickListener okListener) {
		// The null title goes through the empty check in the full overload, so no title row
		// appears.
		return createOkCancelDialog(context, null, message, cancelListener, okListener);
	}

	private static void setButton(Button button, String text, View.OnClickListener listener) {
		if (listener == null) {
			// With no listener the button text is ignored and the button is removed from layout
			// with GONE.
			button.setVisibility(View.GONE);
		} else {
			button.setText(text);
			button.setOnClickListener(listener);
		}
	}

	/**
	 * 进度对话框，style为ProgressDialog.STYLE_SPINNER(0)或STYLE_HORIZONTAL(1)
	 */
	public static ProgressDialog createProgressDialog(Context context, String title, String message, int style) {
		// The style must be ProgressDialog.STYLE_SPINNER or STYLE_HORIZONTAL; title and message
		// are applied as given.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setProgressStyle(style);
		return dialog;
	}

	/**
	 * 选择图片来源（相册/拍照）的对话框，选择后关闭
	 */
	public static Dialog createChoosePhotoDialog(Context context, final ChoosePhoteDialogCallback callback) {
		View view = LayoutInflater.from(context).inflate(R.layout.choose_avatar, null);
		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(view);
		view.findViewById(R.id.choose_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before the callback means the callback can open the album or camera
				// with this dialog already gone.
				dialog.dismiss();
				callback.onOpenAlbum();
			}
		});
		view.findViewById(R.id.choose_cam).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callback.onOpenCamera();
			}
		});
		view.findViewById(R.id.choose_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
}
