/*
 * A horizontal, centred pair of a text label and an arrow image whose arrow flips between two
 * rotation animations. The two-argument constructor reads text size, colour, arrow drawable and
 * clickability from attributes and builds both children. The one-argument constructor builds
 * neither child. Each click and each rotate() call toggles flagRotate and starts the matching
 * animation. A click then passes the view to the callback set through setClickCallBack.
 */
package com.jalbezo.liuhaizi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;

public class TextViewRorateable extends LinearLayout implements View.OnClickListener {
	private static final int DEFAULT_TEXT_SIZE = 0;
	private static final int DEFAULT_TEXT_COLOR = Color.BLACK;
	private TextView tvTitle;
	private ImageView ivArrow;
	private int mTextColor = DEFAULT_TEXT_COLOR;
	private int mTextSize = DEFAULT_TEXT_SIZE;
	private boolean flagRotate;
	private boolean isClickAble = true;
	OnClickListener mOnClickListener;
	private Context mContext;

	public TextViewRorateable(Context context) {
		super(context);
		this.mContext = context;
	}

	public TextViewRorateable(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.TextViewRotateable);
		// The default size is 0px, so the attribute is needed for the text to show.
		mTextSize = typedArray.getDimensionPixelSize(R.styleable.TextViewRotateable_text_size, DEFAULT_TEXT_SIZE);
		mTextColor = typedArray.getColor(R.styleable.TextViewRotateable_text_color, DEFAULT_TEXT_COLOR);
		setGravity(Gravity.CENTER);
		// The arrow's size comes from the px42 and px24 dimension resources, not from its
		// drawable.
		LayoutParams lp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.px42), getResources()
				.getDimensionPixelSize(R.dimen.px24));
		Drawable arrowDrawable = typedArray.getDrawable(R.styleable.TextViewRotateable_android_src);
		isClickAble = typedArray.getBoolean(R.styleable.TextViewRotateable_android_clickable, true);
		typedArray.recycle();
		setOrientation(HORIZONTAL);
		tvTitle = new TextView(mContext);
		ivArrow = new ImageView(mContext);
		ivArrow.setBackgroundDrawable(arrowDrawable);
		tvTitle.setTextColor(mTextColor);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		addView(tvTitle);
		addView(ivArrow, lp);

		// With android:clickable false no listener is set, so taps neither rotate the arrow nor
		// reach the callback, though rotate() still works.
		if (isClickAble) {
			setOnClickListener(this);
		}
	}

	public void setClickCallBack(OnClickListener l) {
		mOnClickListener = l;
	}

	@Override
	public void onClick(View v) {
		flagRotate = setAnimationForView(flagRotate, ivArrow);
		if (mOnClickListener != null) {
			mOnClickListener.onClick(v);
		}
	}

	public void setRotateDrawableVisibility(int visibiity) {
		ivArrow.setVisibility(visibiity);
	}

	public void setText(String str) {
		tvTitle.setText(str);
	}

	public CharSequence getText() {
		return tvTitle.getText();
	}

	public void rotate() {
		flagRotate = setAnimationForView(flagRotate, ivArrow);
	}

	/**
	 * The parameter shadows the field, and callers store the returned flag. A false flag starts
	 * anim_rotate and returns true, and the next call then starts anim_rotate2 and returns false.
	 */
	private boolean setAnimationForView(boolean flagRotate, View view) {
		if (!flagRotate) {
			view.startAnimation(rotateAnimation(R.anim.anim_rotate));
			flagRotate = true;
		} else {
			view.startAnimation(rotateAnimation(R.anim.anim_rotate2));
			flagRotate = false;
		}
		return flagRotate;
	}

	private Animation rotateAnimation(int anim) {
		return AnimationUtils.loadAnimation(mContext, anim);
	}
}
