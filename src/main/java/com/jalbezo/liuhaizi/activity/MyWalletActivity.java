/*
 * Wallet menu that sets the screen title and opens the score or coupon screen from its buttons.
 * The welfare button only shows an "under construction, stay tuned" toast.
 */
package com.jalbezo.liuhaizi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.utils.AbToastUtil;

public class MyWalletActivity extends BaseActivity {
	
	private View mBack;
	
	private TextView mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_wallet);
		initTopBar();
	}

	@Override
	protected void initTopBar() {
		super.initTopBar();
		
		mTitle = (TextView) findViewById(R.id.tvTitle);
		mTitle.setText("我的钱包");
	}
	
	/**
	 * The three handlers are public and take a View, the form a layout's android:onClick attribute
	 * requires. Each starts a new activity or shows a toast.
	 */
	public void onScoreButtonClick(View v) {
		Intent i = new Intent(this, MyScoreActivity.class);
		startActivity(i);
	}
	
	public void onCashButtonClick(View v) {
		Intent i = new Intent(this, MyCouponActivity.class);
		startActivity(i);
	}
	
	public void onWelfareButtonClick(View v) {
		AbToastUtil.showToast(this, "正在建设中，敬请期待");
	}

}
