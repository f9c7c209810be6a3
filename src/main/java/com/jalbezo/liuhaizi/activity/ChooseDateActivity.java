/*
 * Shows a date picker whose earliest date is the moment the screen was created. When the
 * right-hand title-bar button is pressed, it returns the chosen day as a "yyyy-MM-dd" string under
 * CHOOSE_DATE_INTENT_EXTRA with RESULT_OK. Pressing back returns no data.
 */
package com.jalbezo.liuhaizi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jalbezo.liuhaizi.Constants;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.DatepickerParam;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 选择日期：从今天起选一天，按"确定"以yyyy-MM-dd返回给提交订单页
 */
public class ChooseDateActivity extends BaseActivity implements View.OnClickListener {

	TextView tvTitle;

	View layoutRight;

	TextView tvRight;

	DatePicker dpDate;

	DatepickerParam mParam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_date);
		mParam = new DatepickerParam();
		// This captures the current date and time. It serves as the lower bound passed to
		// setMinDate.
		mParam.startDate = Calendar.getInstance();
		initUI();
	}

	private void initUI() {
		initTopBar();

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(mParam.title);

		layoutRight = findViewById(R.id.layout_right);
		layoutRight.setOnClickListener(this);
		tvRight = (TextView) findViewById(R.id.tvRight);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setText(getString(R.string.ok));

		// 不能选今天以前的日期
		dpDate = new DatePicker(this);
		// The bound includes the current time of day, so today itself can still be chosen.
		dpDate.setMinDate(mParam.startDate.getTimeInMillis());
		((ViewGroup) findViewById(R.id.layout_scrollview)).addView(dpDate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_right:
				// A fresh Calendar keeps the current time of day, but only the date part is
				// formatted, so the time does not matter.
				mParam.selectedDay = Calendar.getInstance();
				// DatePicker months are zero-based, as Calendar months are, so they can be passed
				// straight through. Month index 2 formats as "03".
				mParam.selectedDay.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth());
				Intent data = new Intent();
				data.putExtra(Constants.CHOOSE_DATE_INTENT_EXTRA,
						new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(mParam.selectedDay.getTime()));
				setResult(RESULT_OK, data);
				finish();
				break;
		}
	}
}
