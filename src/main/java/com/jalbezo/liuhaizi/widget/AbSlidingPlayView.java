/*
 * A carousel where each addView call appends a page to mListViews, makes a click on it report the
 * page index, and adds one nav dot. A PagerAdapter over mListViews feeds an AbInnerViewPager, and
 * every page change recolours the dots so only the current one is red. startPlay posts a Runnable
 * on the view's Handler that moves one page forward every 5 seconds, wrapping to the first, and
 * reposts itself until stopPlay removes it. The pager and dot row are attached with super.addView
 * because this class's own addView is taken over for pages.
 */
package com.jalbezo.liuhaizi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalbezo.liuhaizi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：AbInnerViewPager 显示各页，底部一排导航圆点，可自动播放。
 * addView(View) 添加的是一页，不是子控件。
 */
public class AbSlidingPlayView extends FrameLayout {

	/** 自动播放的间隔 */
	private static final int PLAY_INTERVAL = 5000;

	/** 各页，按添加顺序 */
	public List<View> mListViews = new ArrayList<View>();

	/**
	 * Shows the pages; its adapter reads mListViews directly, so each change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	private AbInnerViewPager mViewPager;
	private PagerAdapter mAdapter;
	/**
	 * Holds one ImageView dot per page, in page order, so dot i stands for page i.
	 */
	private LinearLayout mNavLayout;
	/**
	 * May stay null; page clicks are then ignored.
	 */
	private AbOnItemClickListener mOnItemClickListener;
	private Handler mHandler = new Handler();

	/**
	 * Each run moves to (current + 1) % count, e.g. with 3 pages index 2 goes to 0, and
	 * reschedules itself even when there are no pages yet.
	 */
	private Runnable mPlayRunnable = new Runnable() {
		@Override
		public void run() {
			int count = mListViews.size();
			if (count > 0) {
				mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count, true);
			}
			mHandler.postDelayed(this, PLAY_INTERVAL);
		}
	};

	public AbSlidingPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The navHigh attribute sets the height of the dot row, defaulting to WRAP_CONTENT.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.abSlidingPageView);
		int navHigh = array.getDimensionPixelSize(R.styleable.abSlidingPageView_navHigh,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		array.recycle();
		initView(navHigh);
	}

	public AbSlidingPlayView(Context context) {
		super(context);
		initView(LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private void initView(int navHigh) {
		mViewPager = new AbInnerViewPager(getContext());
		mAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return mListViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = mListViews.get(position);
				// A page can still be attached to the pager from an earlier instantiation after a
				// rebuild; detaching it first avoids the exception addView throws for a view that
				// already has a parent.
				if (page.getParent() != null) {
					((ViewGroup) page.getParent()).removeView(page);
				}
				// The page object itself is returned as the key, which is why isViewFromObject can
				// compare by identity.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object) {
				// 页面被清空重加时全部重建
				return POSITION_NONE;
			}
		};
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refreshNav(position);
			}
		});
		super.addView(mViewPager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mNavLayout = new LinearLayout(getContext());
		mNavLayout.setOrientation(LinearLayout.HORIZONTAL);
		mNavLayout.setGravity(Gravity.CENTER);
		// 5 dp of padding, converted to pixels with the screen density.
		int padding = (int) (5 * getResources().getDisplayMetrics().density);
		mNavLayout.setPadding(padding, padding, padding, padding);
		super.addView(mNavLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, navHigh, Gravity.BOTTOM));
	}

	/**
	 * 添加一页
	 */
	@Override
	public void addView(final View child) {
		mListViews.add(child);
		// The index is fixed when the page is added, so clicks report correct positions while
		// pages are only appended; after removeAllViews numbering starts again at 0.
		final int position = mListViews.size() - 1;
		child.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onClick(position);
				}
			}
		});
		ImageView point = new ImageView(getContext());
		// 3 dp of side spacing between dots, converted to pixels.
		int space = (int) (3 * getResources().getDisplayMetrics().density);
		point.setPadding(space, 0, space, 0);
		mNavLayout.addView(point);
		mAdapter.notifyDataSetChanged();
		// Recolours all dots, so the new one turns white, or red if it is the current page, as
		// with the first page added.
		refreshNav(mViewPager.getCurrentItem());
	}

	/**
	 * 清空所有页
	 */
	@Override
	public void removeAllViews() {
		mListViews.clear();
		// Pages and dots are cleared together so the dot count keeps matching the page count.
		mNavLayout.removeAllViews();
		mAdapter.notifyDataSetChanged();
	}

	private void refreshNav(int position) {
		for (int i = 0; i < mNavLayout.getChildCount(); i++) {
			ImageView point = (ImageView) mNavLayout.getChildAt(i);
			point.setImageResource(i == position ? R.drawable.point_red : R.drawable.point_white);
		}
	}

	/**
	 * 导航圆点的水平位置
	 */
	public void setNavHorizontalGravity(int gravity) {
		mNavLayout.setHorizontalGravity(gravity);
	}

	/**
	 * 开始自动播放
	 */
	public void startPlay() {
		// Removing any pending run first keeps repeated startPlay calls from stacking several
		// timers.
		mHandler.removeCallbacks(mPlayRunnable);
		mHandler.postDelayed(mPlayRunnable, PLAY_INTERVAL);
	}

	/**
	 * 停止自动播放
	 */
	public void stopPlay() {
		// Until this is called, the Runnable keeps reposting itself every 5 seconds.
		mHandler.removeCallbacks(mPlayRunnable);
	}

	public void setOnItemClickListener(AbOnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public static interface AbOnItemClickListener {
		public void onClick(int position);
	}
}
