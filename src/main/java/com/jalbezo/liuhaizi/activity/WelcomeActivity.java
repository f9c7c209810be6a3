/*
 * Shows a welcome slideshow of four images in an AbSlidingPlayView. Tapping the last image opens
 * MainActivity and closes this screen, which is the only way to leave it because Back is ignored.
 */
package com.jalbezo.liuhaizi.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.widget.AbSlidingPlayView;
import com.jalbezo.liuhaizi.widget.AbSlidingPlayView.AbOnItemClickListener;

public class WelcomeActivity extends BaseActivity {
	private static final String TAG = WelcomeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		initSliding();
	}

	private void initSliding() {
		// The order of these drawables sets the slide order, and the last one is the slide that
		// leads on.
		final int[] ids = { R.drawable.border_1, R.drawable.border_2,
				R.drawable.border_3, R.drawable.border_4 };

		AbSlidingPlayView mSlidingPlayView = (AbSlidingPlayView) findViewById(R.id.firstOpenSlidingWelcome);

		mSlidingPlayView.setVisibility(View.VISIBLE);
		mSlidingPlayView.setBackgroundColor(Color.BLUE);
		mSlidingPlayView.setNavHorizontalGravity(Gravity.CENTER_HORIZONTAL);

		// Adds one ImageView per drawable, stretched with FIT_XY to fill its slide.
		for (int i = 0; i < ids.length; i++) {
			ImageView mPlayImage = new ImageView(this);
			mPlayImage.setAdjustViewBounds(true);
			mPlayImage.setScaleType(ScaleType.FIT_XY);
			mPlayImage.setImageResource(ids[i]);
			mSlidingPlayView.addView(mPlayImage);
		}
		// 添加点击事件
		mSlidingPlayView.setOnItemClickListener(new AbOnItemClickListener() {
			@Override
			public void onClick(int position) {
				// Position is compared with ids.length - 1, so with four images only position 3
				// opens MainActivity; taps on the other slides do nothing.
				if (position == ids.length - 1) {
					Intent intent = new Intent(WelcomeActivity.this,
							MainActivity.class);
					startActivity(intent);
					// Finishing removes this screen from the back stack, so Back from MainActivity
					// does not return to the slideshow.
					finish();
				}

			}
		});

	}
	
	/**
	 * The empty override means the Back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		
	}
}
