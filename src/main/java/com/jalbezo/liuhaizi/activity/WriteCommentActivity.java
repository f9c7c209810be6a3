/*
 * Lets a user star-rate a goods item, write a text comment and attach up to nine photos, then
 * posts them to the server. Tapping publish checks the input, shows a progress dialog and
 * compresses the chosen photos on a background thread. The thread stores the result in
 * uploadPhotos and sends MSG_COMPRESSED, and the handler then starts the multipart POST on the
 * main thread. Upload callbacks report progress and completion back through the same handler.
 * photoList is shared by the grid adapter and the photo callbacks, and holds an extra album tile
 * entry while fewer than nine photos are chosen.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.Constants;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.ChoosenPhotoAdapter;
import com.jalbezo.liuhaizi.adapter.PhotoViewTypeConfig;
import com.jalbezo.liuhaizi.model.PhotoModel;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.utils.FileSizeUtil;
import com.jalbezo.liuhaizi.widget.MyRatingBar;
import com.jalbezo.liuhaizi.widget.TextViewRorateable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the adapter's callback for choosing and deleting photos, and as the callback for the
 * dialog that offers album or camera.
 */
public class WriteCommentActivity extends BaseActivity implements ChoosenPhotoAdapter.ChoosePhotoCallback,
		ChoosenPhotoAdapter.DeletePhotoCallback, DialogUtil.ChoosePhoteDialogCallback {

	final String TAG = WriteCommentActivity.class.getSimpleName();
	String mGoodsId;
	MyRatingBar rbStar;
	TextView tvStarNum;
	EditText etComment;
	GridView gvPhotos;
	ChoosenPhotoAdapter adapter;
	/**
	 * Backing list of the photo grid: chosen photos plus, while there is room, the album tile, so
	 * "photos chosen" is size() - 1 whenever the tile is present.
	 */
	ArrayList<PhotoModel> photoList;
	/**
	 * The album tile entry; it is found and removed by object, so this same instance must be the
	 * one added back later.
	 */
	PhotoModel openAlbumPhotoMode;
	TextViewRorateable tvTitle;
	ScrollView scrollView;
	ViewGroup layoutRoot;
	TextView rightButton;
	ProgressDialog loadingDialog;
	/**
	 * Written by the compression thread before it sends MSG_COMPRESSED, and read by the handler
	 * only after that message arrives.
	 */
	ArrayList<PhotoModel> uploadPhotos;

	final int MSG_PROGRESS_CHANGED = 1;
	final int MSG_FINISHED = 2;
	final int MSG_COMPRESSED = 3;
	/**
	 * Receives messages from the compression thread and the HTTP callbacks, so that the dialog and
	 * the upload are driven from the main thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_PROGRESS_CHANGED:
					int progress = (Integer) msg.obj;
					DebugUtils.d(TAG, "进度=" + progress);
					// A 0 progress is skipped, so the dialog keeps its value until the first real
					// upload bytes are reported.
					if (progress > 0) {
						loadingDialog.setProgress(progress);
					}
					break;
				case MSG_FINISHED:
					loadingDialog.dismiss();
					break;
				case MSG_COMPRESSED:
					// Runs only after compression has finished, so uploadPhotos is already filled;
					// the rating is truncated to a whole number of stars.
					excuteUploadComment(mGoodsId, etComment.getText().toString().trim(), (int) rbStar.getRating(), uploadPhotos);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_comment);
		this.initUI();
	}

	private void initUI() {
		this.initTopBar();
		this.tvTitle = (TextViewRorateable) this.findViewById(R.id.layout_title);
		this.tvTitle.setRotateDrawableVisibility(View.GONE);
		if (this.getIntent() != null) {
			this.mGoodsId = this.getIntent().getStringExtra("goods_id");
			String title = this.getIntent().getStringExtra("goods_title");
			if(TextUtils.isEmpty(title)) {
				this.tvTitle.setText("");
			} else {
				this.tvTitle.setText(title);
			}
		}
		layoutRoot = (ViewGroup) this.findViewById(R.id.layout_root);
		rightButton = (TextView) findViewById(R.id.tvRight);
		rightButton.setText(getString(R.string.comment_publish));
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The star label is visible only when the rating is at least 1, so its visibility
				// doubles as the "has rated" check.
				if (tvStarNum.getVisibility() != View.VISIBLE) {
					AbToastUtil.showToast(WriteCommentActivity.this, R.string.comment_not_rating);
				} else {
					if (TextUtils.isEmpty(etComment.getText().toString().trim())) {
						AbToastUtil.showToast(WriteCommentActivity.this, R.string.comment_empty_error);
					} else {
						// More than one entry means at least one photo beyond the album tile, so a
						// horizontal bar is used to show upload percentage; otherwise a spinner.
						if (photoList != null && photoList.size() > 1) {
							loadingDialog = DialogUtil.createProgressDialog(WriteCommentActivity.this, "正在发表评论", "请稍等", ProgressDialog.STYLE_HORIZONTAL);
						} else {
							loadingDialog = DialogUtil.createProgressDialog(WriteCommentActivity.this, "正在发表评论", "请稍等", ProgressDialog.STYLE_SPINNER);
						}
						loadingDialog.setProgress(0);
						loadingDialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Compression decodes and re-encodes every photo, so it is kept
								// off the main thread; the upload itself starts from the handler.
								uploadPhotos = compressUploadPhoto(photoList);
								handler.sendEmptyMessage(MSG_COMPRESSED);
							}
						}).start();
					}
				}
			}
		});

		tvStarNum = (TextView) this.findViewById(R.id.tvStarNum);
		rbStar = (MyRatingBar) this.findViewById(R.id.rbStar);
		scrollView = (ScrollView) this.findViewById(R.id.scrollView);
		rbStar.setParentScrollView(scrollView);

		etComment = (EditText) this.findViewById(R.id.etComment);
		etComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etComment.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.smoothScrollTo(0, etComment.getTop());
					}
				}, 200);

			}
		});
		rbStar.setOnRatingBarChangeListener(new MyRatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(MyRatingBar ratingBar, float rating) {
				// Fractional ratings below 1, such as 0.5, truncate to 0 and hide the label, which
				// then blocks publishing.
				if ((int) rating > 0) {
					tvStarNum.setVisibility(View.VISIBLE);
					tvStarNum.setText((int) rating + "星");
				} else {
					tvStarNum.setVisibility(View.INVISIBLE);
				}
			}
		});
		this.gvPhotos = (GridView) this.findViewById(R.id.gvPhotos);
		photoList = new ArrayList<PhotoModel>();
		// The grid starts with only the album tile, which the adapter shows with the tail layout.
		openAlbumPhotoMode = preparePhotoData();
		photoList.add(openAlbumPhotoMode);
		choosePhotoDialog = DialogUtil.createChoosePhotoDialog(this, this);
		adapter = new ChoosenPhotoAdapter(this, photoList, this, this);
		adapter.AddType(R.layout.item_chosen_photo_common);
		adapter.AddType(R.layout.item_chosen_photo_tail);
		gvPhotos.setAdapter(adapter);

	}

	private PhotoModel preparePhotoData() {
		PhotoModel photoModel = new PhotoModel();
		// The tail view type matches the second type added to the adapter, the tail layout.
		photoModel.setViewType(PhotoViewTypeConfig.TYPE_TAIL);
		return photoModel;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the ones passed to startActivityForResult: 0 for the album picker, 1
		// for the camera.
		switch (requestCode) {
			case 0:
				if (data != null) {
					ArrayList<PhotoModel> photoModels = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
					// Counts the chosen photos without the tile: with 3 chosen (list size 4) and 5
					// picked, 5 + 3 = 8 stays under nine, so the tile is kept.
					if (photoModels != null && photoModels.size() + (photoList.size() - 1) < 9) {
						adapter.setData(photoModels);
					} else if (photoModels != null && photoModels.size() + (photoList.size() - 1) == 9) {
						photoList.remove(openAlbumPhotoMode);
						adapter.setData(photoModels);
					}
				}

				break;
			case 1:
				if (data != null && data.getData() != null) {
					PhotoModel photoModel = new PhotoModel(CommonUtils.query(getApplicationContext(), data.getData()));
					ArrayList<PhotoModel> list = new ArrayList<PhotoModel>();
					list.add(photoModel);
					// Here the size still includes the tile: size 9 means 8 photos plus the tile,
					// so this photo fills the ninth slot and the tile is removed.
					if (photoModel != null && photoList.size() < 9) {
						adapter.setData(list);
					} else if (photoModel != null && photoList.size() == 9) {
						photoList.remove(openAlbumPhotoMode);
						adapter.setData(list);
					}
				} else {
					// A cancelled capture returns no data, and this path returns before the super
					// call.
					return;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Dialog choosePhotoDialog;

	@Override
	public void onChoosePhotoSource() {
		choosePhotoDialog.show();
	}

	@Override
	protected void onDestroy() {
		photoList = null;
		adapter = null;
		gvPhotos = null;
		super.onDestroy();
	}

	@Override
	public void onDeletePhoto(int position) {
		photoList.remove(position);
		// Deleting from a full grid of nine photos leaves eight, so the album tile is appended
		// again at the end.
		if (photoList.size() < 9 && !photoList.contains(openAlbumPhotoMode)) {
			photoList.add(photoList.size(), openAlbumPhotoMode);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onOpenAlbum() {
		AbToastUtil.showToast(this, "打开相册");
		Intent intentAlbum = new Intent(this, PhotoSelectorActivity.class);
		intentAlbum.putExtra(Constants.PHOTO_CHOOSEN_MODE, Constants.PHOTO_CHOOSEN_MODE_MULTI);
		// With the tile present, the picker limit is the remaining room: 3 photos (list size 4)
		// gives 9 - 3 = 6.
		if (photoList.contains(openAlbumPhotoMode)) {
			intentAlbum.putExtra("key_max", 9 - (photoList.size() - 1));
		}
		startActivityForResult(intentAlbum, 0);
	}

	@Override
	public void onOpenCamera() {
		AbToastUtil.showToast(this, "打开相机");
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			AbToastUtil.showToast(this, "未找到系统相机程序");
		}
	}

	private void excuteUploadComment(String goodsId, String content, int score,
	                                 ArrayList<PhotoModel> photoList) {
		RequestParams params = new RequestParams();
		// The auth token is sent only when a user is logged in; otherwise the request goes out
		// without it.
		if (LiuhaiziApp.mUser != null) {
			params.addBodyParameter("auth_token", LiuhaiziApp.mUser.accessToken);
		}
		params.addBodyParameter("content", content);
		params.addBodyParameter("score", String.valueOf(score));

		// The list here is the compressed copy, which holds no album tile, so the file indexes run
		// from file[0] upward without gaps.
		for (int i = 0; i < photoList.size(); i++) {

			if (!TextUtils.isEmpty(photoList.get(i).getOriginalPath())) {
				File imageFile = new File(photoList.get(i).getOriginalPath());
				params.addBodyParameter("file[" + i + "]", imageFile);
				DebugUtils.d(TAG, "file path=" + photoList.get(i).getOriginalPath());
			}
		}
		HttpUtils httpUtils = new HttpUtils();

		DebugUtils.d(TAG, "url" + UrlContainer.getWriteComment(goodsId));
		httpUtils.send(HttpRequest.HttpMethod.POST, UrlContainer.getWriteComment(goodsId),
				params, new RequestCallBack<String>() {
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						if (isUploading) {
							DebugUtils.d(TAG, "current=" + current + ";total=" + total);
							// The multiplication comes before the division so the percentage is
							// not truncated to 0: 512000 of 1024000 bytes gives 50.
							int progress = (int) (100 * current / total);
							Message msg = handler.obtainMessage();
							msg.what = MSG_PROGRESS_CHANGED;
							msg.obj = progress;
							handler.sendMessage(msg);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendEmptyMessage(MSG_FINISHED);
						AbToastUtil.showToast(WriteCommentActivity.this, R.string.comment_failed);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						//更新我的评论数
						if (LiuhaiziApp.mUser != null) {
							// The user's comment count is stored as a string, so it is parsed,
							// incremented and turned back into a string.
							LiuhaiziApp.mUser.comment_num = "" + (Integer.parseInt(LiuhaiziApp.mUser.comment_num) + 1);
						}
						handler.sendEmptyMessage(MSG_FINISHED);
						AbToastUtil.showToast(WriteCommentActivity.this, R.string.comment_success);
						Intent intent = new Intent(WriteCommentActivity.this, ReviewSuccessActivity.class);
						intent.putExtra("my_rating", (int) rbStar.getRating());
						intent.putExtra("goods_id", mGoodsId);
						startActivity(intent);
						// Closing this screen after starting the success screen keeps the user
						// from going back to the finished form.
						finish();
					}
				});
	}


	private ArrayList<PhotoModel> compressUploadPhoto(ArrayList<PhotoModel> photos) {
		ArrayList<PhotoModel> uploadPhotos = new ArrayList<PhotoModel>();
		// Entries without an original path, such as the album tile, are skipped, and so are photos
		// that are missing or cannot be decoded, so the result holds only compressed copies of real
		// photos.
		for (int i = 0; i < photos.size(); i++) {
			if (!TextUtils.isEmpty(photos.get(i).getOriginalPath())) {
				Bitmap image = this.getimage(photos.get(i).getOriginalPath());
				if (image == null) {
					continue;
				}
				PhotoModel photoModel = new PhotoModel();
				// The compressed bitmap is written to a local file, and only that file path is
				// carried into the upload.
				photoModel.setOriginalPath(FileSizeUtil.saveToLocal(this, image, 100));
				uploadPhotos.add(photoModel);
			}
		}
		return uploadPhotos;
	}

	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		// Integer division means sizes up to 205,823 bytes count as 200 KB and end the loop; each
		// pass re-encodes the original bitmap at the current quality, which steps down by 10.
		while (baos.toByteArray().length / 1024 > 200) { // 循环判断如果压缩后图片是否大于200kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		DebugUtils.d(TAG, "image=" + image + ";size=" + baos.toByteArray().length / 1024 + "k");
		// The bitmap returned is decoded from the compressed JPEG bytes, so its pixels show the
		// quality loss.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

	private Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设为true
		newOpts.inJustDecodeBounds = true;
		// Decoding with inJustDecodeBounds fills outWidth and outHeight without allocating pixels,
		// which the scale factor below needs.
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		// 缩放的目标最大高和宽
		float hh = 1280f;// 这里设置高度为1280f
		float ww = 720f;// 这里设置宽度为720f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// Only the longer side is checked against 720 or 1280, and the factor truncates: 3000x2000
		// gives 3000 / 720 = 4, 1080x1920 gives 1. A square image is scaled by its width.
		if (w >= h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		// A missing or undecodable file gives no bitmap, and so no image.
		return bitmap == null ? null : compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
	}
}
