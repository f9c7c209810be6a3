/*
 * Shows one merchandise item's details. onCreate reads the goods_id extra (falling back to "1"),
 * binds the views and sends one GET request whose parsed DetailResult fills the slideshow, tags,
 * text fields, comment list and related list. The same response stores the location, combos,
 * detail and notice URLs and the first picture, which the later click handlers read. A failed or
 * unparsable response shows the network-error view, and its retry sends the same request again.
 * Buying, commenting and favoriting branch on the app-wide login state; buying through login
 * resumes through request code 20 in onActivityResult.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.CommentAdapter;
import com.jalbezo.liuhaizi.adapter.RelatedAdapter;
import com.jalbezo.liuhaizi.callback.NetworkErrorCallback;
import com.jalbezo.liuhaizi.model.Combo;
import com.jalbezo.liuhaizi.model.Comment;
import com.jalbezo.liuhaizi.model.DetailResult;
import com.jalbezo.liuhaizi.model.PhotoModel;
import com.jalbezo.liuhaizi.model.Position;
import com.jalbezo.liuhaizi.model.Related;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.utils.NetworkUtils;
import com.jalbezo.liuhaizi.widget.AbSlidingPlayView;
import com.jalbezo.liuhaizi.widget.MyRatingBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情页
 */
public class DetailActivity extends BaseActivity implements View.OnClickListener, NetworkErrorCallback {

	AbSlidingPlayView mSlidingPlayView;

	// 商品标题
	TextView tvMerchandiseName;
	// 评分
	MyRatingBar rbStar;
	// 商品描述
	TextView tvMerchandiseDesc;
	// 原价
	TextView tvOrigPrice;
	// 折扣价
	TextView tvDiscountPrice;
	// 距离
	TextView tvDistance;
	// 收藏
	CheckBox cbFavorite;
	// 已售数量
	TextView tvSoldCount;
	// 标签container
	LinearLayout layoutTags;
	// 地址
	TextView tvAdress;
	// 导航layout
	View layoutNavigation;
	// 电话layout
	View layoutCall;
	// 电话号码
	TextView tvPhoneNO;

	// 商品详情
	TextView tvDesc;
	// 图文详情layout
	View layoutPicInfo;

	// 预定须知
	TextView tvNotice;

	// 预定须知
	View layoutNotice;

	// 评论数量
	TextView tvCommentNum;

	// 评论列表
	ListView lvCommentList;

	// 查看全部评论
	View layoutShowAllComment;

	// 相关推荐
	ListView lvRelated;

	// 写评论
	View layoutWriteComment;

	// 商品信息容器
	View layoutGoodsInfo;

	// 购买
	Button btnBuy;

	// 拨打电话确认框
	Dialog confirmCalldialog;

	/**
	 * Default id used when the launching intent has no goods_id extra or an empty one.
	 */
	String merchandiseId = "1";

	/**
	 * This field and the others down to mProductImageUrl are set only in the detail request's
	 * success callback. Before that, the navigation handler toasts, the picture-info and notice
	 * taps do nothing, and the buy path sends no combos.
	 */
	Position mPosition;

	ArrayList<Combo> listCombos;

	String detailUrl;
	String noticeUrl;

	private String mProductImageUrl;

	TextView tvTitle;

	/**
	 * This is the same list handed to RelatedAdapter, so an item position from lvRelated indexes
	 * it directly.
	 */
	ArrayList<Related> listRelated;
	String commentNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		// initUI must run before the request so the success callback finds bound views and a
		// registered loading view.
		initUI();
		if (getIntent() != null) {
			merchandiseId = getIntent().getStringExtra("goods_id");
			if (TextUtils.isEmpty(merchandiseId)) {
				merchandiseId = "1";
			}
		}
		Log.d("lb", "goodsid=" + merchandiseId);
		excuteGetDetail();
	}

	public void initUI() {
		initTopBar();

		View loadView = findViewById(R.id.loading);
		// Registers the view that showLoading and hideLoading toggle around the detail request.
		setLoading(loadView);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getResources().getText(R.string.title_activity_detail));

		mSlidingPlayView = (AbSlidingPlayView) findViewById(R.id.mAbSlidingPlayView);
		mSlidingPlayView.setNavHorizontalGravity(Gravity.CENTER);
		tvMerchandiseName = (TextView) findViewById(R.id.tvMerchandiseName);
		rbStar = (MyRatingBar) findViewById(R.id.rbStar);
		tvMerchandiseDesc = (TextView) findViewById(R.id.tvMerchandiseDesc);
		tvOrigPrice = (TextView) findViewById(R.id.tvOrigPrice);
		// 设置中划线
		tvOrigPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvDiscountPrice = (TextView) findViewById(R.id.tvDiscountPrice);
		tvDistance = (TextView) findViewById(R.id.tvDistance);
		cbFavorite = (CheckBox) findViewById(R.id.cbFavorite);
		// CheckBox flips its checked state before this listener runs, so excuteAddOrDeleteFavorite
		// sees the new state and calls toggle to undo it when the change cannot be synced.
		cbFavorite.setOnClickListener(this);
		tvSoldCount = (TextView) findViewById(R.id.tvSoldCount);
		layoutTags = (LinearLayout) findViewById(R.id.layoutTags);
		tvAdress = (TextView) findViewById(R.id.tvAdress);
		layoutNavigation = findViewById(R.id.layout_navigation);
		layoutNavigation.setOnClickListener(this);
		layoutCall = findViewById(R.id.layout_call);
		layoutCall.setOnClickListener(this);
		tvPhoneNO = (TextView) findViewById(R.id.tvPhoneNO);
		tvDesc = (TextView) findViewById(R.id.tvDesc);
		layoutPicInfo = findViewById(R.id.layout_pic_info);
		layoutPicInfo.setOnClickListener(this);
		tvNotice = (TextView) findViewById(R.id.tvNotice);
		layoutNotice = findViewById(R.id.layout_notice);
		layoutNotice.setOnClickListener(this);

		tvCommentNum = (TextView) findViewById(R.id.tvCommentNum);
		layoutWriteComment = findViewById(R.id.layout_write_comment);
		layoutWriteComment.setOnClickListener(this);
		lvCommentList = (ListView) findViewById(R.id.lvCommentList);

		layoutShowAllComment = findViewById(R.id.layout_all_comment);
		layoutShowAllComment.setOnClickListener(this);
		lvRelated = (ListView) findViewById(R.id.lvRelated);
		// Each tap stacks a new DetailActivity for the tapped item, passing the related entry's id
		// as its goods_id.
		lvRelated.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Related related = listRelated.get(position);
				if (related != null) {
					Intent intent = new Intent(DetailActivity.this, DetailActivity.class);
					intent.putExtra("goods_id", related.id);
					startActivity(intent);
				}
			}
		});

		layoutGoodsInfo = findViewById(R.id.layout_container);

		btnBuy = (Button) findViewById(R.id.btnBuy);
		btnBuy.setOnClickListener(this);

		// Lets the network-error view's retry reach onNetworkErrorRetry, which repeats the detail
		// request.
		setNetworkErrorRetryCallback(this);
	}

	private void excuteGetDetail() {
		showLoading();
		HttpUtils httpUtils = new HttpUtils();
		// Without a logged-in user, the token goes into the URL as an empty string.
		String authToken = "";
		if (LiuhaiziApp.mUser != null) {
			authToken = LiuhaiziApp.mUser.accessToken;
		}
		httpUtils.send(HttpRequest.HttpMethod.GET, UrlContainer.getDetail(merchandiseId, authToken, GpsUtils.getLocation()),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						hideLoading();
						showNetworkError();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						hideLoading();
						String result = "";
						DetailResult detailResult = null;
						if (responseInfo != null) {
							result = responseInfo.result;
						}
						try {
							// A parse exception is only printed; detailResult then stays null and
							// the else branch shows the network error.
							detailResult = JSON.parseObject(result, DetailResult.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (detailResult != null && detailResult.data != null) {
							mPosition = detailResult.data.location;
							detailUrl = detailResult.data.urlDetail;
							noticeUrl = detailResult.data.ulrNotice;
							listCombos = detailResult.data.combos;
							// The view's current text serves as the format pattern, so the comment
							// count is placed wherever that text holds its placeholder.
							tvCommentNum.setText(String.format(tvCommentNum.getText().toString(), detailResult.data.commentNum));
							// 是否收藏
							cbFavorite.setChecked(detailResult.data.isFavorite);
							prepareHDPictures(detailResult.data.pictures);
							// 取第一张作为商品展示图
							if (detailResult.data.pictures != null && !detailResult.data.pictures.isEmpty()) {
								mProductImageUrl = detailResult.data.pictures.get(0);
							}
							prepareTags(detailResult.data.tags);
							// 更新详情UI
							updateDetailUI(detailResult.data);
							// 更新评论
							showComments(detailResult.data.comments);
							// 更新关联内容
							prepareRelated(detailResult.data.relates);
							// Stored after the adapter is set; the item click listener reads this
							// list by position.
							listRelated = detailResult.data.relates;
							// The goods container is made visible only here, after every section
							// has been filled.
							layoutGoodsInfo.setVisibility(View.VISIBLE);
						} else {
							showNetworkError();
						}

					}
				});
	}

	/**
	 * 添加或者删除收藏
	 */
	private void excuteAddOrDeleteFavorite() {
		// 判断网络连接是不是好的
		if (!NetworkUtils.isNetworkAvalible(this)) {
			// With no network the checkbox has already flipped on click, so toggle restores the
			// previous state.
			AbToastUtil.showToast(this, "请连网重试");
			cbFavorite.toggle();
		} else if (LiuhaiziApp.isLogined) {
			// 同步后台收藏状态
			String accessToken = LiuhaiziApp.mUser.accessToken;
			HttpUtils httpUtils = new HttpUtils();
			// Sets the xUtils cache expiry for this instance to 1000 ms before the POST is sent.
			httpUtils.configCurrentHttpCacheExpiry(1000L);
			httpUtils.send(HttpRequest.HttpMethod.POST, UrlContainer.getToggleFavorate(merchandiseId, accessToken),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// 更新用户的收藏数量
							if (cbFavorite.isChecked()) {
								AbToastUtil.showToast(DetailActivity.this, "收藏成功");
								LiuhaiziApp.mUser.favorite_num = "" + (Integer.parseInt(LiuhaiziApp.mUser.favorite_num) + 1);
							} else {
								AbToastUtil.showToast(DetailActivity.this, "取消收藏成功");
								LiuhaiziApp.mUser.favorite_num = "" + (Integer.parseInt(LiuhaiziApp.mUser.favorite_num) - 1);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							AbToastUtil.showToast(DetailActivity.this, "收藏状态同步失败");
							// The server state did not change, so the click-flipped checkbox is
							// reverted.
							cbFavorite.toggle();
						}
					});
		} else {
			// When not logged in, this opens login, explains why, and undoes the checkbox flip.
			CommonUtils.launchActivity(DetailActivity.this, LoginActivity.class);
			AbToastUtil.showToast(this, R.string.login_to_favor);
			cbFavorite.toggle();
		}
	}

	/**
	 * A null list leaves the slideshow empty and without a click listener.
	 */
	private void prepareHDPictures(final ArrayList<String> pics) {
		if (pics != null) {
			for (int i = 0; i < pics.size(); i++) {
				// One page is added per URL in list order, so a slideshow position equals its
				// index in pics.
				View mPlayView = LayoutInflater.from(this).inflate(R.layout.play_view_item, null);
				ImageView mPlayImage = (ImageView) mPlayView.findViewById(R.id.mPlayImage);
				ImageLoader.getInstance().displayImage(pics.get(i), mPlayImage);
				mPlayImage.setBackgroundResource(R.color.red);
				mSlidingPlayView.addView(mPlayView);
			}

			mSlidingPlayView.setOnItemClickListener(new AbSlidingPlayView.AbOnItemClickListener() {

				@Override
				public void onClick(int position) {
					Intent previewIntent = new Intent(DetailActivity.this, PhotoPreviewActivity.class);
					Bundle bundle = new Bundle();
					// The whole list is converted on each click; position tells the preview which
					// photo to show first.
					bundle.putSerializable("photos", preparePhotoPreview(pics));
					bundle.putInt("position", position);
					previewIntent.putExtras(bundle);
					startActivity(previewIntent);
				}
			});
		}
	}

	private ArrayList<PhotoModel> preparePhotoPreview(List<String> pics) {
		ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
		for (String pic : pics) {
			PhotoModel photo = new PhotoModel(pic);
			photos.add(photo);
		}
		return photos;
	}

	private void prepareTags(ArrayList<String> tags) {
		for (String tagName : tags) {
			View mTagView = LayoutInflater.from(this).inflate(R.layout.view_tag, null);
			TextView tvTag = (TextView) mTagView.findViewById(R.id.tvTag);
			tvTag.setText(tagName);
			RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Puts a 20-pixel left margin before each tag so the tags do not touch.
			margin.setMargins(20, 0, 0, 0);
			layoutTags.addView(mTagView, margin);
		}
	}

	private void showComments(ArrayList<Comment> comments) {
		CommentAdapter commentAdapter = new CommentAdapter(this, comments);
		lvCommentList.setAdapter(commentAdapter);
	}

	/**
	 * Prices get a yen sign prepended: an origPrice of 99 displays as "￥99". The other fields are
	 * set as received.
	 */
	private void updateDetailUI(DetailResult.Detail detail) {
		tvMerchandiseName.setText(detail.title);
		rbStar.setRating(detail.score);
		tvMerchandiseDesc.setText(detail.description);
		tvOrigPrice.setText("￥" + detail.origPrice);
		tvDiscountPrice.setText("￥" + detail.discountPrice);
		tvDistance.setText(detail.distance);
		tvSoldCount.setText(detail.soldCount);
		tvAdress.setText(detail.address);
		tvPhoneNO.setText(detail.mobile);
		tvDesc.setText(detail.detail);
		tvNotice.setText(detail.notice);
	}

	private void prepareRelated(ArrayList<Related> relates) {
		RelatedAdapter relatedAdapter = new RelatedAdapter(this, relates);
		lvRelated.setAdapter(relatedAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Autoplay runs only while the activity is in the foreground; onResume restarts it.
		mSlidingPlayView.stopPlay();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSlidingPlayView.startPlay();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBuy:
				if (LiuhaiziApp.isLogined) {
					goCommitOrderActivity();
				} else {
					// Request code 20 is matched in onActivityResult, so a successful login
					// continues straight to the order screen.
					CommonUtils.launchActivityForResult(DetailActivity.this, LoginActivity.class, 20);
				}
				break;
			case R.id.layout_write_comment:
				if (LiuhaiziApp.isLogined) {
					Intent writeCommentIntent = new Intent(this, WriteCommentActivity.class);
					writeCommentIntent.putExtra("goods_title", tvMerchandiseName.getText().toString().trim());
					writeCommentIntent.putExtra("goods_id", merchandiseId);
					startActivity(writeCommentIntent);
				} else {
					// Here login is started without a result, so after logging in the user taps
					// write comment again.
					CommonUtils.launchActivity(DetailActivity.this, LoginActivity.class);
				}
				break;
			case R.id.layout_all_comment:
				CommonUtils.launchActivity(this, ReviewActivity.class, "goods_id", merchandiseId);
				break;
			case R.id.cbFavorite:
				excuteAddOrDeleteFavorite();
				break;
			case R.id.layout_navigation:
				// mPosition stays null until the detail loads, or if the response carried no
				// location.
				if (mPosition != null) {
					goNavigation(mPosition, tvAdress.getText().toString());
				} else {
					AbToastUtil.showToast(this, "暂未获取到位置信息");
				}
				break;
			case R.id.layout_call:
				// The dialog is kept in a field so its own listeners can dismiss it. The first
				// listener only closes it; the second closes it and dials the number shown in
				// tvPhoneNO.
				confirmCalldialog = DialogUtil.createOkCancelDialog(DetailActivity.this, "确定拨打商家电话吗？", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmCalldialog.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmCalldialog.dismiss();
						CommonUtils.goCall(DetailActivity.this, tvPhoneNO.getText().toString());
					}
				});
				confirmCalldialog.show();
				break;
			case R.id.layout_pic_info:
				// A null or empty URL, as before the detail loads, makes the tap do nothing.
				if (!TextUtils.isEmpty(detailUrl)) {
					Intent detailIntent = new Intent(this, WebActivity.class);
					detailIntent.putExtra("intent_key_url", detailUrl);
					startActivity(detailIntent);
				}
				break;
			case R.id.layout_notice:
				if (!TextUtils.isEmpty(noticeUrl)) {
					Intent noticeIntent = new Intent(this, WebActivity.class);
					noticeIntent.putExtra("intent_key_url", noticeUrl);
					startActivity(noticeIntent);
				}
				break;
		}
	}

	private void goCommitOrderActivity() {
		Intent mIntent = new Intent(DetailActivity.this, CommitOrderActivity.class);
		mIntent.putExtra("goods_id", merchandiseId);
		mIntent.putExtra("order_thumb", mProductImageUrl);
		// Combos are attached only when the response supplied them.
		if (listCombos != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("combos", listCombos);
			mIntent.putExtras(bundle);
		}
		// The title is read from the displayed name view, not from the response object.
		mIntent.putExtra("goods_title", tvMerchandiseName.getText().toString());
		startActivity(mIntent);
	}

	private void goNavigation(Position position, String name) {
		// For example, lat 31.2, lon 121.5 and name "A B" give "geo:31.2,121.5?q=A%20B", with the
		// name encoded as the query.
		Uri mUri = Uri.parse("geo:" + position.lat + "," + position.lon + "?q=" + Uri.encode(name));
		Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
		// The intent starts only when CommonUtils reports an app that can handle it; otherwise the
		// no-map toast is shown.
		if (CommonUtils.isIntentAvailabel(mIntent)) {
			startActivity(mIntent);
		} else {
			AbToastUtil.showToast(this, R.string.error_have_no_map);
		}
	}

	@Override
	public void onNetworkErrorRetry() {
		excuteGetDetail();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 20 comes only from the buy button's login launch; a result without data intent is
		// ignored.
		if (requestCode == 20 && resultCode == RESULT_OK && data != null) {
			// 去预定
			goCommitOrderActivity();
		}
	}
}
