/*
 * Shown after a payment: reads the order id, voucher codes, points and goods id from the intent,
 * shows the points inside the layout's own text and the first voucher code, then requests related
 * goods for a recommendation list. The call order in onCreate matters: initTopBar sets mTitle
 * before initUI overwrites its text, and getIntentData fills the fields that initUI and the
 * request read.
 */
package com.jalbezo.liuhaizi.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.RelatedAdapter;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.RelatedResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;

import java.util.ArrayList;

public class PurchaseSuccessActivity extends BaseActivity {

	private View mBack;
	private TextView mTitle;
	private TextView mTvRight;
	TextView tvPaySuccess;
	TextView tvPwd;
	int mIntegral;
	String mOrderId;
	String mGoodsId;
	ArrayList<String> mVouchers;
	private ListView lvRelated;
	RelatedAdapter relatedAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_success);
		
        initTopBar();
        getIntentData();
        initUI();
        excuteGetRecommentData();
	}
	
	private void initUI() {
		// Replaces the title text set in initTopBar.
		mTitle.setText("支付成功");
		tvPaySuccess = (TextView) findViewById(R.id.tvPaySuccess);
		tvPwd = (TextView) findViewById(R.id.tvPwd);
		
		// The layout's text for this view is used as a format template, with mIntegral filled into
		// it.
		tvPaySuccess.setText(String.format(tvPaySuccess.getText().toString(), mIntegral));
		// Only the first voucher code is shown; a missing or empty list leaves the text blank.
		if(mVouchers != null && mVouchers.size() > 0) {
			tvPwd.setText(mVouchers.get(0));
		}else {
			tvPwd.setText("");
		}
		
		lvRelated = (ListView) findViewById(R.id.lvRelated);
		
		// Starts with an empty list so the screen shows no rows until the response fills the
		// adapter.
		relatedAdapter = new RelatedAdapter(this, new ArrayList<>()); 
		lvRelated.setAdapter(relatedAdapter);
	}
	
	private void getIntentData() {
		if(getIntent() != null) {
			mOrderId = getIntent().getStringExtra("order_id");
			mVouchers = (ArrayList<String>) getIntent().getSerializableExtra("pay_vouchers");
			// Defaults to 1 when the extra is absent.
			mIntegral = getIntent().getIntExtra("pay_integral", 1);
			mGoodsId = getIntent().getStringExtra("goods_id");
		}
	}

	@Override
	protected void initTopBar() {
		mTitle = (TextView) findViewById(R.id.tvTitle);
        mTitle.setText("购买成功");
        
        mLayoutLeft = findViewById(R.id.layout_left);
        // INVISIBLE hides the back area but keeps its space, so the title stays in place.
        mLayoutLeft.setVisibility(View.INVISIBLE);
        
        mLayoutRight = findViewById(R.id.layout_right);
        mLayoutRight.setVisibility(View.VISIBLE);
        
        mTvRight = (TextView) findViewById(R.id.tvRight);
        mTvRight.setVisibility(View.VISIBLE);
        mTvRight.setText("完成");
        mTvRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
	}
	
	private View mLayoutRight;
	private View mLayoutLeft;

	/**
	 * Opens the detail screen with the order id read from this screen's intent, under the
	 * "order_id" key that the detail screen expects.
	 */
	public void onShowOrderDetailClick(View v) {
		CommonUtils.launchActivity(this, OrderDetailActivity.class, "order_id", mOrderId);
	}
	
	private void excuteGetRecommentData() {
		HttpUtils httpUtils = new HttpUtils();
		
		// The two location parts become the second and third recommendation URL arguments.
		String[] locations = getLocation();
		
		httpUtils.send(HttpRequest.HttpMethod.GET, 
				UrlContainer.getRecommendUrl(mGoodsId,locations[0], locations[1]), 
				new RequestCallBackForJson<RelatedResult>() {

					@Override
					public void onSuccess(RelatedResult result) {
						// A null result or null data leaves the list empty with no message; only a
						// request failure shows a toast.
						if(result == null || result.data == null) {
							return;
						}
						
						relatedAdapter.setData(result.data);
						relatedAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						AbToastUtil.showToast(PurchaseSuccessActivity.this, "获取推荐失败");
					}
		});
	}

	/**
	 * Reads the stored "current_location" and splits it on ':'; when nothing is stored, "1:1" is
	 * used, giving {"1", "1"}.
	 */
	public static String[] getLocation() {
		String location = ShareePrefUtil.getPreferenceString("current_location");
		if(TextUtils.isEmpty(location)) {
			location = "1:1";
		}
		return location.split(":");
	}

}
