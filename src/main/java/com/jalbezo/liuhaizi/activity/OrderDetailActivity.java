/*
 * Shows the details of one order loaded from the server. onCreate binds the views and adds a
 * footer holding the refund button to the voucher list, then requestData fetches the order named
 * by the "order_id" intent extra. On success updateData fills the views, shows the refund button
 * only when the order allows it, and stores the order in mOrder. The refund and product click
 * handlers read that stored order later.
 */
package com.jalbezo.liuhaizi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.order.OrderVouchersAdapter;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.OrderDetailResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.utils.NetworkUtils;

import java.util.List;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener{

	private ImageView productImage;
	private TextView productName;
	private TextView productDesc;
	private TextView productPrice;
	private TextView orderId;;
	private TextView orderPayTime;
	private TextView orderCount;
	private TextView orderTotalPrice;
	private ListView lvVochers;
	private OrderVouchersAdapter adapter;
	private View refundButton;
	private View mBack;
	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_consumed_order_detail);
		initUI();
		requestData();
	}

	private void requestData() {
		// Each guard (network, login, order id) shows a toast and returns before any request is
		// sent, so the screen keeps its empty views.
		if(!NetworkUtils.isNetworkAvalible(this)) {
			AbToastUtil.showToast(this, getString(R.string.err_no_network));
			return;
		}
		
		GpsUtils.getCurrentCityCode();
		
		if(!LiuhaiziApp.isLogined) {
			AbToastUtil.showToast(this, getString(R.string.no_login));
			return;
		}
		
		// The token is read only after the login check, because mUser is dereferenced here.
		final String token = LiuhaiziApp.mUser.accessToken;
		
		String orderId = getIntent().getStringExtra("order_id");
		if(TextUtils.isEmpty(orderId)) {
			AbToastUtil.showToast(this, getString(R.string.empty_order_id));
			return;
		}
		
		final HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, 
				UrlContainer.getOrderDetailUrl(token, orderId), 
				new RequestCallBackForJson<OrderDetailResult>(){
					
					@Override
					public void onSuccess(OrderDetailResult result) {
						// A meta code of 0 means success; a null result or any other code shows
						// the same toast as a transport failure.
						if(result != null && result.meta.code == 0) {
							DebugUtils.msg(JSON.toJSONString(result.data));
							updateData(result.data);
						}else {
							AbToastUtil.showToast(OrderDetailActivity.this, getString(R.string.err_network));
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						AbToastUtil.showToast(OrderDetailActivity.this, getString(R.string.err_network));
					}
			
		});
	}
	
	/**
	 * Set only by a successful load, so it stays null until the response arrives.
	 */
	private OrderDetailResult.OrderDetail mOrder;
	private void updateData(final OrderDetailResult.OrderDetail data) {
		mOrder = data;
		productName.setText(data.title);
		productDesc.setText(data.description);
		productPrice.setText(data.price);
		
		ImageLoader.getInstance().displayImage(data.picture, productImage);
		orderPayTime.setText(data.time);
		orderCount.setText(data.count);
		orderTotalPrice.setText(data.total);
		orderId.setText(data.order);
		
		// The server's canRefund flag alone decides whether the footer's refund button is shown;
		// GONE also removes its space.
		refundButton.setVisibility(mOrder.canRefund?View.VISIBLE:View.GONE);
		
		updateVochers(data.vouchers);
	}

	/**
	 * The adapter is built on the first call and reused after that; the new voucher list replaces
	 * the old data before the adapter is attached.
	 */
	private void updateVochers(List<OrderDetailResult.OrderDetail.Voucher> vouchers) {
		if(adapter == null) {
			adapter = new OrderVouchersAdapter(this);
		}
		
		adapter.setData(vouchers);
		lvVochers.setAdapter(adapter);
	}

	private void initUI() {
		initTopbar();
		productImage = (ImageView) findViewById(R.id.productImage);
		productName = (TextView) findViewById(R.id.productName);
		productDesc = (TextView) findViewById(R.id.productDesc);
		productPrice = (TextView) findViewById(R.id.productPrice);
		orderId = (TextView) findViewById(R.id.orderId);
		orderPayTime = (TextView) findViewById(R.id.orderPayTime);
		orderCount = (TextView) findViewById(R.id.orderCount);
		orderTotalPrice = (TextView) findViewById(R.id.orderTotalPrice);
		lvVochers = (ListView) findViewById(R.id.vochers);
		
		// The footer is inflated without a parent and added here, before updateVochers sets any
		// adapter, so the refund button scrolls below the voucher rows.
		footer = getLayoutInflater().inflate(R.layout.footer_order_detail_vochers, null);
		refundButton = footer.findViewById(R.id.refund);
		lvVochers.addFooterView(footer);
	}
	
	private void initTopbar() {
		mTitle = (TextView) findViewById(R.id.tvTitle);
		mTitle.setText(getString(R.string.order_detail));
        mBack = findViewById(R.id.layout_left);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.layout_left:
			finish();
			break;
		}
	}

	private View footer;
	/**
	 * Copies the loaded order's fields into extras for the refund form, which is started with
	 * request code 1; it relies on mOrder already being set by updateData.
	 */
	public void onRefundButtonClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("order_id", mOrder.order);
		bundle.putString("order_title", mOrder.title);
		bundle.putString("order_count", mOrder.count);
		bundle.putString("order_total", mOrder.total);
		bundle.putString("order_time", mOrder.time);
		bundle.putString("order_thumb", mOrder.picture);
		
		Intent i = new Intent(this, ApplyRefundActivity.class);
		i.putExtras(bundle);
		
		CommonUtils.launchActivityForResult(this, i, 1);
	}

	/**
	 * Only delegates to super, so the refund result does not reload this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ignored until the order has loaded; the order's itemId is passed to the product screen under
	 * the "goods_id" key.
	 */
	public void onProductClick(View v) {
		if(mOrder != null) {
			CommonUtils.launchActivity(this, DetailActivity.class, "goods_id", mOrder.itemId);
		}
	}
}
