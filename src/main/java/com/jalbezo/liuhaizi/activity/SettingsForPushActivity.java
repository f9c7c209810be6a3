/*
 * Two checkbox rows store the "is_allow_push" and "is_allow_order_tip" booleans in preferences,
 * and both default to true. Any change of a checkbox writes its current state. Tapping the row
 * around a checkbox toggles it.
 */
package com.jalbezo.liuhaizi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;

/**
 * 推送设置
 * 
 */
public class SettingsForPushActivity extends BaseActivity implements View.OnClickListener{

	View layoutPushTip;
	View layoutOrderTip;
	
	TextView tvTitle;
	
	CheckBox cbPushTip;
	CheckBox cbOrderTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_for_push);
		
		initUI();
	}

	private void initUI() {
		initTopBar();
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.title_activity_settings_for_push));
		
		layoutPushTip = findViewById(R.id.layout_push_tip);
		((TextView) layoutPushTip.findViewById(R.id.tvName)).setText(getString(R.string.settings_activity_push));
		((TextView) layoutPushTip.findViewById(R.id.tvDesc)).setText(getString(R.string.settings_activity_push_desc));
		cbPushTip = (CheckBox) layoutPushTip.findViewById(R.id.cbCheckbox);
		
		boolean isAllowPush = ShareePrefUtil.getPreferenceBoolean("is_allow_push", true);
		// The state is restored before the listener is attached, so this setChecked writes
		// nothing.
		cbPushTip.setChecked(isAllowPush);
		
		cbPushTip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				togglePushTip();
			}
		});
		
		
		layoutPushTip.setOnClickListener(this);
		
		layoutOrderTip = findViewById(R.id.layout_order_tip);
		((TextView) layoutOrderTip.findViewById(R.id.tvName)).setText(getString(R.string.settings_order_push));
		((TextView) layoutOrderTip.findViewById(R.id.tvDesc)).setText(getString(R.string.settings_order_push_desc));
		cbOrderTip = (CheckBox) layoutOrderTip.findViewById(R.id.cbCheckbox);
		
		// Here the listener is attached before setChecked. Restoring a true value therefore fires
		// it once and writes the same value back.
		cbOrderTip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleOrderTip();
			}
		});
		
		boolean isAllowOrderTip = ShareePrefUtil.getPreferenceBoolean("is_allow_order_tip", true);
		cbOrderTip.setChecked(isAllowOrderTip);
		
		layoutOrderTip.setOnClickListener(this);	
	}

	private void togglePushTip() {
		// Stores whatever the checkbox shows now, so the preference always follows the visible
		// state.
		ShareePrefUtil.putPreferenceBoolean("is_allow_push", cbPushTip.isChecked());
	}
	
	private void toggleOrderTip() {
		ShareePrefUtil.putPreferenceBoolean("is_allow_order_tip", cbOrderTip.isChecked());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_push_tip:
			// toggle() already fires the change listener, which stores the new state, and the next
			// call stores the same value again.
			cbPushTip.toggle();
			togglePushTip();
			break;
		case R.id.layout_order_tip:
			cbOrderTip.toggle();
			toggleOrderTip();
			break;

		default:
			break;
		}
		
	}
}
