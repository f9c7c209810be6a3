/*
 * Contact screen that shows a phone number and starts a call to it when its row is tapped.
 */
package com.jalbezo.liuhaizi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.utils.CommonUtils;

/**
 * Description:合作界面 <br>
 */

public class CooperationActivity extends BaseActivity {

	View layoutPhoneNo;
	TextView tvPhoneNo;
	TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cooperation);

		layoutPhoneNo = findViewById(R.id.laout_phone_no);
		tvPhoneNo = (TextView) findViewById(R.id.tvPhoneNo);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.title_activity_cooperation));
		layoutPhoneNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number is read from the TextView when the row is tapped, so it dials
				// whatever text the view holds at that moment.
				CommonUtils.goCall(CooperationActivity.this,
						tvPhoneNo.getText().toString());

			}
		});
	}

}
