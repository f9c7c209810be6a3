/*
 * A ViewPager that decides, on each scroll step, whether an enclosing ScrollView or ListView may
 * take over the touch stream. dispatchTouchEvent feeds every event to a GestureDetector before
 * normal paging. The detector's listener compares the horizontal and vertical scroll deltas and
 * calls setParentScrollAble, which tells whichever parents were registered through the setters to
 * stop or resume intercepting. With no parent registered, the pager behaves like a plain
 * ViewPager.
 */
package com.jalbezo.liuhaizi.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ScrollView;

import com.jalbezo.liuhaizi.utils.DebugUtils;

public class AbInnerViewPager extends ViewPager {
	private ScrollView parentScrollView;
	/**
	 * Built in the field initializer, which runs after the ViewPager constructor has set the
	 * context, so both constructors get it.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(getContext(),new YScrollDetector());
	private ListView parentListView;
	public AbInnerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFadingEdgeLength(0);
	}

	public AbInnerViewPager(Context context) {
		super(context);
		setFadingEdgeLength(0);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 手势检测器据每次触摸的方向决定父控件能否拦截
		mGestureDetector.onTouchEvent(ev);
		// The detector's return value is dropped, so the detector never consumes events; it only
		// toggles parent interception before the pager handles the event.
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * 是否需要父类scrollview滚动
	 * @param isAllowed 为false时禁止父控件拦截触摸事件
	 */
	private void setParentScrollAble(boolean isAllowed) {
		// Either parent may be null; only the registered ones are told.
		if(parentScrollView!=null)
		parentScrollView.requestDisallowInterceptTouchEvent(!isAllowed);
		if(parentListView!=null)
		parentListView.requestDisallowInterceptTouchEvent(!isAllowed);
	}
	/**
	 * 调用这个方法时的注意啊！这里的竖直方向和横向方向是相对于ViewPager来说的，而不是父类的ScrollView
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
				// A tie, such as a step with no movement at all, counts as horizontal and keeps
				// the parents blocked.
				setParentScrollAble(false);
				return true;
			}else{
				setParentScrollAble(true);
				return false;
			}
		}

		@Override
		public boolean onDown(MotionEvent e) {
			DebugUtils.msg("onDown") ;
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
								float velocityY) {
			DebugUtils.msg("onFling") ;
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			DebugUtils.msg("onDoubleTap") ;
			return super.onDoubleTap(e);
		}
		
	}

	public void setParentScrollView(ScrollView sc){
		this.parentScrollView=sc;
	}
	public void setParentListView(ListView lv){
		this.parentListView = lv;
	}
}
