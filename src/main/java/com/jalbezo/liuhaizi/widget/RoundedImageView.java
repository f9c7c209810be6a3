/*
 * Draws the image clipped to a rounded rectangle or, when oval is set, to an oval filling the
 * view, with an optional stroke border on top. The constructor reads the five styled attributes
 * and sets up the border paint once. draw() clips the whole view, background included, only when
 * mutate_background is true, while onDraw() always clips the image content. Both get their clip
 * from shapePath(), which shares mRect with the border drawing, so each user sets the rectangle
 * before using it.
 */
package com.jalbezo.liuhaizi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalbezo.liuhaizi.R;

/**
 * 圆角或圆形的图片，可带边框。mutate_background 为 true 时背景也裁成同样形状。
 */
public class RoundedImageView extends ImageView {

	/**
	 * Radius for both x and y of the corners; it is not used while mOval is true.
	 */
	private float mCornerRadius;
	private float mBorderWidth;
	private int mBorderColor;
	private boolean mMutateBackground;
	private boolean mOval;

	/**
	 * Reused on every draw instead of allocating, so each call to shapePath() resets it before
	 * adding the shape.
	 */
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Missing attributes fall back to a radius and border width of 0, black, and false for
		// both flags.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		mCornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
		mBorderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK);
		mMutateBackground = a.getBoolean(R.styleable.RoundedImageView_mutate_background, false);
		mOval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
		a.recycle();
		// The paint is set up after the attributes are read because its width and color come from
		// them; a STROKE style centres the line on the shape's outline.
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
		mBorderPaint.setColor(mBorderColor);
	}

	@Override
	public void draw(Canvas canvas) {
		if (!mMutateBackground) {
			super.draw(canvas);
			return;
		}
		// canvas.save() returns the count that restoreToCount() needs, so the clip only applies to
		// this view's drawing. When this branch runs, onDraw() adds the same clip again inside
		// this one.
		int save = canvas.save();
		canvas.clipPath(shapePath());
		super.draw(canvas);
		canvas.restoreToCount(save);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int save = canvas.save();
		canvas.clipPath(shapePath());
		super.onDraw(canvas);
		// The clip is removed before the border is drawn, so the border is not cut by the shape.
		canvas.restoreToCount(save);
		if (mBorderWidth > 0) {
			// 边框画在形状里面
			float half = mBorderWidth / 2;
			// Insetting by half the stroke keeps the whole stroke inside the view, e.g. a width of
			// 4 gives a rect from (2,2) to (w-2,h-2), so the stroke covers 0 to 4 at each edge.
			mRect.set(half, half, getWidth() - half, getHeight() - half);
			if (mOval) {
				canvas.drawOval(mRect, mBorderPaint);
			} else {
				canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mBorderPaint);
			}
		}
	}

	private Path shapePath() {
		// The view's current size is read on each draw, so a change in size needs no extra
		// handling.
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		if (mOval) {
			mClipPath.addOval(mRect, Path.Direction.CW);
		} else {
			mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		}
		return mClipPath;
	}
}
