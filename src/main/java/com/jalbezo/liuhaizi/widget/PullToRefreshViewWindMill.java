package com.jalbezo.liuhaizi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalbezo.liuhaizi.R;

/**
 * 刷新和加载更多的类
 */
public class PullToRefreshViewWindMill extends PullToRefreshView {

	private static final String TAG = "PullToRefreshViewWindMill";

	public PullToRefreshViewWindMill(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PullToRefreshViewWindMill(Context context) {
		super(context);
		init();
	}
	@Override
	protected void addHeaderView() {
		mHeaderView = mInflater.inflate(R.layout.refresh_footer, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_load_image);
		measureView(mHeaderView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		this.mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		// The height comes from the measure pass just above; a negative top margin of that size
		// hides the header above the top edge.
		params.topMargin = -(this.mHeaderViewHeight);
		addView(mHeaderView,params);
	}
	@Override
	protected void headerPrepareToRefresh(int moveY) {
		int newTopMargin = changingHeaderViewTopMargin(moveY);
		// A margin of 0 or more means the header is fully pulled out; the state check starts the
		// flip animation only once, on entering RELEASE_TO_REFRESH.
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderImageView.startAnimation(mFlipAnimation);
			mHeaderState = RELEASE_TO_REFRESH; // 松开即刷新
		} else if (newTopMargin < 0 && newTopMargin > -mHeaderViewHeight) {
			mHeaderState = PULL_TO_REFRESH; // 下拉刷新
		}
	}
	
	@Override
	protected void headerRefreshing() {
		// State and margin are set before the listener runs, so it sees the header pinned open in
		// REFRESHING.
		mHeaderState = REFRESHING; // 刷新中
		setHeaderTopMargin(0);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	@Override
	public void onHeaderRefreshComplete() {
		// Hides the header again and returns to PULL_TO_REFRESH.
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderState = PULL_TO_REFRESH;
		mHeaderImageView.clearAnimation();
	}
}
