/*
 * Shows the search screen from its layout and adds no behaviour beyond the base activity.
 */
package com.jalbezo.liuhaizi.activity;

import android.os.Bundle;

import com.jalbezo.liuhaizi.R;

/**
 * 搜索
 * 
 */
public class SearchActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
	}
}
