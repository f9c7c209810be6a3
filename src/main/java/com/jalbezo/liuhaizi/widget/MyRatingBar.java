/*
 * A row of star views that shows a whole-number rating and, when not set as an indicator, lets the
 * user set it by touch. The constructor reads the styled attributes, adds one empty child view per
 * star and colours the stars through refreshRating. Every later change also goes through
 * refreshRating, which notifies the listener. Touches map the x coordinate to a star count and
 * also go to a GestureDetector that blocks or frees a registered parent ScrollView or ListView
 * according to the scroll direction.
 */
package com.jalbezo.liuhaizi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.jalbezo.liuhaizi.R;

public class MyRatingBar extends LinearLayout {
	private int mRating;
	private int mStarWidth;
	//星与星之间的距离
	private int mSpace;
	private int mNumStars;
	private int mStarOn;
	private int mStarOff;
	private ListView parentListView;
	//是否是只用来显示，不能触发
	private boolean isIndicator;
	private ScrollView parentScrollView;
	private final GestureDetector mGestureDetector;
	
	public MyRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MyRatingBar);
		mNumStars=array.getInteger(R.styleable.MyRatingBar_numStars, 5);
		mRating = array.getInteger(R.styleable.MyRatingBar_rating, 0);
		int starHeight = array.getDimensionPixelSize(R.styleable.MyRatingBar_starHeight, 0);
		mStarWidth = array.getDimensionPixelSize(R.styleable.MyRatingBar_starWidth, 0);
		mSpace = array.getDimensionPixelSize(R.styleable.MyRatingBar_space, 0);
		mStarOn = array.getResourceId(R.styleable.MyRatingBar_starOn, -1);
		mStarOff = array.getResourceId(R.styleable.MyRatingBar_starOff, -1);
		// Defaults to true, so without the attribute the bar only displays and ignores touches.
		isIndicator = array.getBoolean(R.styleable.MyRatingBar_isIndicator, true);
		array.recycle();
		// A value of -1 means the attribute is absent, which selects the built-in big star
		// drawables.
		if(mStarOn==-1){
			mStarOn=R.drawable.ratingbar_big_filled;
		}
		if(mStarOff==-1){
			mStarOff=R.drawable.ratingbar_big_empty;
		}

		for (int i = 0; i < mNumStars; i++) {
			View v = new View(getContext());
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(mStarWidth,starHeight);
			// The last star gets no right margin; five 40px stars with 10px gaps take 5*40+4*10 =
			// 240px.
			if(i==mNumStars-1){
				param.setMargins(0, 0, 0, 0);
			}else{
				param.setMargins(0, 0, mSpace, 0);
			}
			this.addView(v,param);
		}
		// Must follow the loop, since refreshRating reads the stars with getChildAt;
		// onChangeListener is still null here, so the initial rating notifies nobody.
		refreshRating(mRating);
		mGestureDetector = new GestureDetector(this.getContext(), new YScrollDetector());
	}

	private void refreshRating(int rating) {
		// An out-of-range value only prints a stack trace and is still stored; the loop then turns
		// all stars on for a value above numStars, or all off for a negative one.
		if ((rating < 0) || (rating > mNumStars)) {
			try {
				throw new Exception("the rating is invalidate");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.mRating = rating;
		for(int i=0;i<mNumStars;i++){
			View v = this.getChildAt(i);
			if(i<mRating){
				v.setBackgroundResource(mStarOn);
			}else{
				v.setBackgroundResource(mStarOff);
			}
		}
		if(onChangeListener!=null){
			onChangeListener.onRatingChanged(this, mRating);
		}
	}
	public void setRating(int rating){
		refreshRating(rating);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!isIndicator){
			int x = (int)event.getX();
			// Touches left or right of the view are consumed without changing the rating and
			// without reaching the gesture detector.
			if(x<0||x>getWidth()){
				return true;
			}
			int paddingLeft = getPaddingLeft();
			// Each star plus its gap spans mStarWidth+mSpace. With 40px stars, 10px gaps and no
			// padding: x=0 gives 1, x=39 gives 1, x=40 gives 2, so a touch in a gap counts as the
			// next star. A touch past the last star counts as the last star.
			int rating = (x-paddingLeft+mSpace)/(mStarWidth+mSpace)+1;
			// Only the top is clamped: with 60px left padding, 40px stars and 10px gaps, x=0 gives
			// (0-60+10)/50+1 = -1+1 = 0.
			refreshRating(Math.min(rating, mNumStars));
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}
	
	private OnRatingBarChangeListener onChangeListener;
	public void setOnRatingBarChangeListener(OnRatingBarChangeListener onRatingBarChangeListener){
		this.onChangeListener = onRatingBarChangeListener;
	}
	public interface OnRatingBarChangeListener{
		public void onRatingChanged(MyRatingBar ratingBar,float rating);
	}
	
	public int getRating(){
		return mRating;
	}

	/**
	 * 是否需要父类scrollview滚动
	 * @param isAllowed 为false时禁止父控件拦截触摸事件
	 */
	private void setParentScrollAble(boolean isAllowed) {
		if (parentScrollView!=null)
		{
			parentScrollView.requestDisallowInterceptTouchEvent(!isAllowed);
		}
			if (parentListView != null)
		{
			parentListView.requestDisallowInterceptTouchEvent(!isAllowed);
		}
	}
	/**
	 * 调用这个方法时的注意啊！这里的竖直方向和横向方向是相对于RatingBar来说的，而不是父类的ScrollView
	 * mGestureDetector消费掉得返回值是true，相当于一个拦截器
	 *
	 */
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			//水平方向滚动的距离不小于竖直方向时，不允许父类滚动，
            //否则允许父类滚动
			if(Math.abs(distanceX)>=Math.abs(distanceY)){
				setParentScrollAble(false);
				return true;
			}else{
				setParentScrollAble(true);
				return false;
			}
		}
	}

	public void setParentScrollView(ScrollView sc){
		this.parentScrollView=sc;
	}
	public void setParentListView(ListView lv){
		this.parentListView = lv;
	}

}
