/*
 * A vertical LinearLayout that stacks a hidden header, the content from XML and a footer, and
 * moves the whole stack by changing the header's top margin. onInterceptTouchEvent takes over a
 * drag when the content sits at its top (pull down) or bottom (pull up) and the matching listener
 * is set; onTouchEvent then moves the margin. On release it either starts a refresh and calls the
 * listener or springs back to minus the header height. Until the caller calls
 * onHeaderRefreshComplete or onFooterRefreshComplete, further pulls are refused.
 */
package com.jalbezo.liuhaizi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;

/**
 * 下拉刷新、上拉加载更多的布局。
 * 子控件依次为：头部(负的上边距藏在顶部之上)、XML 中的内容(AdapterView 或 ScrollView)、尾部(在底部之下)。
 * 拖动时改变头部的上边距，整体上下移动，露出头部或尾部。
 */
public class PullToRefreshView extends LinearLayout {

	// 头部状态
	protected static final int PULL_TO_REFRESH = 2; // 下拉刷新
	/**
	 * Set while dragging down once the header is fully visible; releasing in this state starts the
	 * refresh.
	 */
	protected static final int RELEASE_TO_REFRESH = 3; // 松开即刷新
	/**
	 * Set while a refresh or load runs; isRefreshViewScroll refuses every drag until the matching
	 * complete method resets it.
	 */
	protected static final int REFRESHING = 4; // 刷新中

	// 拖动方向
	private static final int PULL_UP_STATE = 0;
	/**
	 * mPullState takes one of these two values when isRefreshViewScroll takes over a drag and
	 * keeps it until the next takeover.
	 */
	private static final int PULL_DOWN_STATE = 1;

	/** 为 false 时不响应下拉刷新 */
	public boolean canPullDown = true;

	protected LayoutInflater mInflater;
	protected View mHeaderView;
	protected ImageView mHeaderImageView;
	private TextView mHeaderTextView;
	/**
	 * Measured once before layout; the hidden position is its negative, e.g. a 60px header sits at
	 * topMargin -60.
	 */
	protected int mHeaderViewHeight;
	/**
	 * Moves PULL_TO_REFRESH to RELEASE_TO_REFRESH to REFRESHING and back to PULL_TO_REFRESH on
	 * completion.
	 */
	protected int mHeaderState;

	private View mFooterView;
	private ImageView mFooterImageView;
	/**
	 * The footer counts as fully shown once the header margin reaches -(header height + footer
	 * height).
	 */
	private int mFooterViewHeight;
	/**
	 * Only ever PULL_TO_REFRESH (idle) or REFRESHING; the footer has no release state.
	 */
	private int mFooterState;

	private AdapterView<?> mAdapterView;
	private ScrollView mScrollView;

	/**
	 * Raw screen Y of the last touch; onTouchEvent updates it after every move, so each deltaY is
	 * the distance since the previous event.
	 */
	private int mLastMotionY;
	private int mPullState;
	/**
	 * Drags shorter than this are left to the content, so taps and small jitters still reach it.
	 */
	private int mTouchSlop;

	protected Animation mFlipAnimation;
	private Animation mReverseFlipAnimation;
	private Animation mLoadingAnimation;

	/**
	 * Appended to the header text when non-empty; set through setLastUpdated or
	 * onHeaderRefreshComplete(CharSequence).
	 */
	private CharSequence mLastUpdated;

	protected OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	/**
	 * 子类构造时会再调用一次，头部只加一次
	 */
	protected void init() {
		if (mHeaderView != null) {
			return;
		}
		setOrientation(LinearLayout.VERTICAL);
		// The platform's touch slop, already scaled for screen density.
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mInflater = LayoutInflater.from(getContext());

		// Turns the header arrow 180 degrees when the pull passes the refresh point; fillAfter
		// keeps it turned once the animation ends.
		mFlipAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		// Turns the arrow back when the pull drops below the refresh point again.
		mReverseFlipAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);
		// 加载更多时尾部图片一直转
		mLoadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// 800 ms per full turn, repeating until onFooterRefreshComplete clears it.
		mLoadingAnimation.setInterpolator(new LinearInterpolator());
		mLoadingAnimation.setDuration(800);
		mLoadingAnimation.setRepeatCount(Animation.INFINITE);

		// Both states start at PULL_TO_REFRESH, which also serves as idle.
		mHeaderState = PULL_TO_REFRESH;
		mFooterState = PULL_TO_REFRESH;
		addHeaderView();
	}

	protected void addHeaderView() {
		mHeaderView = mInflater.inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		// The header is not laid out yet, so it is measured by hand to know the height needed for
		// the negative margin.
		measureView(mHeaderView);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 负的上边距把头部藏在顶部之上
		params.topMargin = -mHeaderViewHeight;
		// Added before inflation adds the XML children, so the header ends up as the first child.
		addView(mHeaderView, params);
	}

	private void addFooterView() {
		mFooterView = mInflater.inflate(R.layout.refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		measureView(mFooterView);
		// Read here so the pull-up threshold and footerRefreshing know how far the stack must
		// move.
		mFooterViewHeight = mFooterView.getMeasuredHeight();
		// 固定高度：内容已占满整个布局，WRAP_CONTENT 会被量成 0
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				mFooterViewHeight);
		addView(mFooterView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 尾部加在 XML 的内容之后
		addFooterView();
		// Runs after the footer is in place; header and footer are neither AdapterView nor
		// ScrollView, so the first such XML child is found.
		initContentView();
	}

	/**
	 * 找到内容：第一个 AdapterView 或 ScrollView 子控件
	 */
	private void initContentView() {
		// If no such child exists, both stay null and isRefreshViewScroll never takes a drag.
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) view;
				return;
			}
			if (view instanceof ScrollView) {
				mScrollView = (ScrollView) view;
				return;
			}
		}
	}

	/**
	 * 在布局之前测量，之后 getMeasuredHeight() 可用
	 */
	protected void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The parent spec 0 means no size and no constraint, so the width is measured
		// unconstrained, since the view has no parent width yet.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		// A fixed positive height is used exactly; MATCH_PARENT or WRAP_CONTENT gets unlimited
		// height, so the child reports its natural height.
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN is never intercepted, so the content still receives the touch and can scroll or
			// handle a click.
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// The drag is taken only once it passes the slop and the content sits at the right
			// edge; mLastMotionY is not updated here, so the first move in onTouchEvent carries
			// the whole distance since DOWN.
			if (Math.abs(deltaY) > mTouchSlop && isRefreshViewScroll(deltaY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// Pulling down also updates the header text and arrow; pulling up only moves the
			// margin.
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP_STATE) {
				changingHeaderViewTopMargin(deltaY);
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release the margin decides the outcome; ACTION_CANCEL is treated the same as a
			// release.
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN_STATE) {
				// A margin of 0 or more means the header is fully out, e.g. with a 60px header,
				// dragging 70px from -60 reaches 10 and refreshes, while 40px reaches -20 and
				// springs back to -60.
				if (topMargin >= 0) {
					// 头部完全拉出，开始刷新
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else if (mPullState == PULL_UP_STATE) {
				// With a 60px header and a 50px footer, a pull up to -110 or beyond starts
				// loading, while -90 springs back.
				if (Math.abs(topMargin) >= mHeaderViewHeight + mFooterViewHeight) {
					// 尾部完全拉出，开始加载更多
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 是否由本布局处理这次拖动：内容在顶部时下拉，在底部时上拉
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// During either refresh, no drag is taken and the content scrolls normally.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING) {
			return false;
		}
		if (mAdapterView != null) {
			if (deltaY > 0) {
				if (!canPullDown || mOnHeaderRefreshListener == null) {
					return false;
				}
				// Child 0 is the first visible row, not necessarily item 0.
				View child = mAdapterView.getChildAt(0);
				// With no rows there is no top to check, so the pull is allowed directly.
				if (child == null) {
					// 列表为空也可以下拉刷新
					mPullState = PULL_DOWN_STATE;
					return true;
				}
				// First item showing with its top at or below the top padding means the list is
				// scrolled to its very top.
				if (mAdapterView.getFirstVisiblePosition() == 0
						&& child.getTop() >= mAdapterView.getPaddingTop()) {
					mPullState = PULL_DOWN_STATE;
					return true;
				}
			} else if (deltaY < 0) {
				if (mOnFooterRefreshListener == null) {
					return false;
				}
				// The last visible row; with no rows there is nothing to load more of, so the pull
				// is refused.
				View lastChild = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
				if (lastChild == null) {
					return false;
				}
				// Last row's bottom inside the padded height and the last item visible means the
				// list is scrolled to its very end.
				if (lastChild.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom()
						&& mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1) {
					mPullState = PULL_UP_STATE;
					return true;
				}
			}
		}
		if (mScrollView != null) {
			View child = mScrollView.getChildAt(0);
			// A scroll offset of 0 means the ScrollView is at its top.
			if (deltaY > 0 && canPullDown && mOnHeaderRefreshListener != null && mScrollView.getScrollY() == 0) {
				mPullState = PULL_DOWN_STATE;
				return true;
			} else if (deltaY < 0 && mOnFooterRefreshListener != null && child != null
					&& child.getMeasuredHeight() <= getHeight() + mScrollView.getScrollY()) {
				mPullState = PULL_UP_STATE;
				return true;
			}
		}
		return false;
	}

	/**
	 * 下拉过程中，头部完全拉出时改为"松开即刷新"
	 */
	protected void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// Text and arrow change only on a state change, so the flip plays once each time the
		// margin crosses 0.
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			setHeaderText(R.string.release_to_refresh);
			mHeaderImageView.clearAnimation();
			mHeaderImageView.startAnimation(mFlipAnimation);
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && newTopMargin > -mHeaderViewHeight && mHeaderState != PULL_TO_REFRESH) {
			// Below 0 but not fully hidden, the header shows the pull hint again and the arrow
			// turns back.
			setHeaderText(R.string.pull_to_refresh);
			mHeaderImageView.clearAnimation();
			mHeaderImageView.startAnimation(mReverseFlipAnimation);
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	/**
	 * 按拖动距离改变头部的上边距，返回新的上边距
	 */
	protected int changingHeaderViewTopMargin(int deltaY) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		// deltaY is positive when dragging down, so the margin grows and the stack moves down.
		int newTopMargin = params.topMargin + deltaY;
		if (mPullState == PULL_DOWN_STATE && newTopMargin < -mHeaderViewHeight) {
			// 下拉时头部最多藏回原处
			newTopMargin = -mHeaderViewHeight;
		} else if (mPullState == PULL_UP_STATE && newTopMargin > -mHeaderViewHeight) {
			// 上拉时不露出头部
			newTopMargin = -mHeaderViewHeight;
		}
		params.topMargin = newTopMargin;
		// Setting the layout params again requests a new layout, which moves the whole stack.
		mHeaderView.setLayoutParams(params);
		invalidate();
		return params.topMargin;
	}

	protected void headerRefreshing() {
		// The state changes first, so isRefreshViewScroll refuses drags while the listener runs.
		mHeaderState = REFRESHING;
		// A margin of 0 holds the header fully visible for the whole refresh.
		setHeaderTopMargin(0);
		mHeaderImageView.clearAnimation();
		// The arrow is hidden while refreshing; onHeaderRefreshComplete makes it visible again.
		mHeaderImageView.setVisibility(View.GONE);
		setHeaderText(R.string.refreshing);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// 头部藏好，尾部完全露出
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		// Spins without end until onFooterRefreshComplete clears it.
		mFooterImageView.startAnimation(mLoadingAnimation);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	protected void setHeaderTopMargin(int topMargin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		// Unlike changingHeaderViewTopMargin, this sets the value directly with no clamping.
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private int getHeaderTopMargin() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		return params.topMargin;
	}

	/**
	 * 头部的状态文字，后面跟着最后更新时间(单行，头部高度不变)
	 */
	private void setHeaderText(int resId) {
		// Guards against a layout without the text view, where findViewById returned null.
		if (mHeaderTextView == null) {
			return;
		}
		if (mLastUpdated == null || mLastUpdated.length() == 0) {
			mHeaderTextView.setText(resId);
		} else {
			// The status text and the time are joined by two spaces on one line.
			mHeaderTextView.setText(getContext().getString(resId) + "  " + mLastUpdated);
		}
	}

	/**
	 * 下拉刷新完成，头部藏回去
	 */
	public void onHeaderRefreshComplete() {
		// -header height is the resting position, hiding the header above the top.
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderImageView.clearAnimation();
		setHeaderText(R.string.pull_to_refresh);
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * 下拉刷新完成，同时记下更新时间
	 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		onHeaderRefreshComplete();
	}

	/**
	 * 加载更多完成，尾部藏回去
	 */
	public void onFooterRefreshComplete() {
		// The same resting margin also pushes the footer back below the bottom.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterImageView.clearAnimation();
		mFooterState = PULL_TO_REFRESH;
	}

	/**
	 * 最后更新时间，显示在头部文字后面
	 */
	public void setLastUpdated(CharSequence lastUpdated) {
		mLastUpdated = lastUpdated;
		// While idle the text updates at once; in other states the time appears with the next
		// status text.
		if (mHeaderState == PULL_TO_REFRESH) {
			setHeaderText(R.string.pull_to_refresh);
		}
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public static interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public static interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}
}
