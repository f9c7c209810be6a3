/*
 * Confirms a submitted review. It shows the star rating passed in the "my_rating" extra and fills
 * a list with recommendations fetched for the "goods_id" extra and a stored location pair. The top
 * bar hides its left area and shows a "完成" text that finishes the screen. getLocation is static,
 * so it can be called without an instance.
 */
package com.jalbezo.liuhaizi.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.RelatedAdapter;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.RelatedResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;
import com.jalbezo.liuhaizi.widget.MyRatingBar;

import java.util.ArrayList;

/**
 * 评价成功
 * 
 */
public class ReviewSuccessActivity extends BaseActivity {

	private TextView mTitle; // 顶部栏中间的标题

	private View mLayoutLeft; // 顶部栏左侧区域
	private View mLayoutRight; // 顶部栏右侧区域
	private TextView mTvRight; // 顶部栏右侧区域的文字

	String mGoodsId;

	private MyRatingBar rbStar;

	private ListView lvRelated;

	RelatedAdapter relatedAdapter;

	int mRating;
	
	private View mBack; 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_success);
		
		if (getIntent() != null) {
			// Defaults to 0 stars when the extra is absent.
			mRating = getIntent().getIntExtra("my_rating", 0);
		}

		initTopBar();
		if (getIntent() != null) {
			mGoodsId = getIntent().getStringExtra("goods_id");
		}
		lvRelated = (ListView) findViewById(R.id.lvRelated);
		
		rbStar = (MyRatingBar) findViewById(R.id.rbStar);
		// The rating is set from the intent and cannot be changed from this screen.
		rbStar.setRating(mRating);

		relatedAdapter = new RelatedAdapter(this, new ArrayList<>());
		lvRelated.setAdapter(relatedAdapter);

		// The request starts only after the adapter is attached, because onSuccess writes into
		// relatedAdapter.
		excuteGetRecommentData();

	}

	@Override
	protected void initTopBar() {

		mTitle = (TextView) findViewById(R.id.tvTitle);
		mTitle.setText("评价成功");

		mLayoutLeft = findViewById(R.id.layout_left);
		mLayoutLeft.setVisibility(View.INVISIBLE);
		mLayoutRight = findViewById(R.id.layout_right);
		mLayoutRight.setVisibility(View.VISIBLE);
		mTvRight = (TextView) findViewById(R.id.tvRight);
		mTvRight.setVisibility(View.VISIBLE);
		mTvRight.setText("完成");

		mTvRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	private void excuteGetRecommentData() {
		HttpUtils httpUtils = new HttpUtils();
		// Index 0 and index 1 of the location pair become the two location arguments of the
		// recommendation URL.
		final String[] locations = getLocation();
		httpUtils.send(HttpRequest.HttpMethod.GET,
				UrlContainer.getRecommendUrl(mGoodsId, locations[0], locations[1]),
				new RequestCallBackForJson<RelatedResult>() {

					@Override
					public void onSuccess(RelatedResult relatedResult) {
						// A null result or null data leaves the list empty, with no toast.
						if (relatedResult != null && relatedResult.data != null) {
							relatedAdapter.setData(relatedResult.data);
							relatedAdapter.notifyDataSetChanged();
						} 
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						AbToastUtil.showToast(ReviewSuccessActivity.this, "获取推荐失败");
					}
				});
	}

	/**
	 * Reads "current_location" and splits it on ':' into two parts. An empty or missing value
	 * falls back to "1:1", which gives {"1", "1"}. A stored value without a colon gives a
	 * one-element array, and the caller's read of index 1 then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String[] getLocation() {
		String location = ShareePrefUtil.getPreferenceString("current_location");
		if (TextUtils.isEmpty(location)) {
			location = "1:1";
		}
		
		String[] latlng = location.split(":");
		return latlng;
	}

}
