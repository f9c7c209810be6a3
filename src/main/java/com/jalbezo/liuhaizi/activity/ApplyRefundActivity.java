/*
 * Shows one order and lets the user ask for its refund. initUI finds the views and sets the back
 * listener, then initData fills them from the starting intent's extras, so the two must run in
 * that order. The refund button calls requestRefundOrder, which checks the network and login, then
 * posts to a refund URL built from the user's access token and the order id. The server's result
 * code is reported by toast, and the activity finishes as soon as the request has been sent.
 */
package com.jalbezo.liuhaizi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.order.OrderDeleteResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.NetworkUtils;

/**
 * 申请退款
 *
 */
public class ApplyRefundActivity extends BaseActivity implements View.OnClickListener{
	
	TextView tvTitle;
	View layoutBack;
	
	TextView tvOrderId;//订单
	ImageView ivImage;//图片
	TextView tvName;
	TextView tvNumAndMoney;
	TextView tvOrderTime;
	
	Button btnApplyRefund;
	
	//data
	private String orderId; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appliy_refund);
		initUI();
		initData();
	}
	
	private void initData(){
		// The starting intent must carry extras with the keys order_id, order_title, order_count,
		// order_total, order_time and order_thumb. The count and total are read as strings and
		// fill the two slots of order_item_num_and_money.
		Bundle bundle=getIntent().getExtras();
		orderId=bundle.getString("order_id");
		tvOrderId.setText(orderId);
		tvName.setText(bundle.getString("order_title"));
		tvNumAndMoney.setText(String.format( getString(R.string.order_item_num_and_money),bundle.getString("order_count"),bundle.getString("order_total")));
		tvOrderTime.setText(String.format(getString(R.string.order_time),bundle.getString("order_time")));
		ImageLoader.getInstance().displayImage(bundle.getString("order_thumb"), ivImage);
	}
	
	
	private void initUI(){
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.title_activity_apply_refund));
		
		layoutBack=findViewById(R.id.layout_left);
		layoutBack.setOnClickListener(this);
		
		
		tvOrderId=(TextView) findViewById(R.id.tvOrderId);
		// The texts written here into the id, count-and-money and time views are replaced by
		// initData, which runs right after initUI.
		tvOrderId.setText(String.format(tvOrderId.getText().toString(), "2015060711258"));
		
		ivImage=(ImageView) findViewById(R.id.tvOrderImage);
		
		tvName=(TextView) findViewById(R.id.tvName);
		
		tvNumAndMoney=(TextView) findViewById(R.id.tvNumAndMoney);
		tvNumAndMoney.setText(String.format(getString(R.string.order_item_num_and_money), "1","150"));
		
		tvOrderTime=(TextView) findViewById(R.id.tvOrderTime);
		tvOrderTime.setText(String.format(getString(R.string.order_time), "2015-03-21 18:00"));
		
		btnApplyRefund=(Button) findViewById(R.id.btnApplyRefund);
		btnApplyRefund.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnApplyRefund:
			requestRefundOrder();
			// finish() runs as soon as the request is queued, without waiting for the server's
			// answer. The callback's toast still uses this activity as its context.
			finish();
			break;
		case R.id.layout_left:
			finish();
			break;
		}
		
	}
	

	
	//申请退款
	private void requestRefundOrder(){
		if(!NetworkUtils.isNetworkAvalible(this)){
			AbToastUtil.showToast(this, "请连网重试");
			return;
		}
		// When the user is not logged in, no request is sent: the login screen opens and a toast
		// is shown.
		if(LiuhaiziApp.isLogined){
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST,
					UrlContainer.getApplyRefundUrl(LiuhaiziApp.mUser.accessToken,orderId),
					new RequestCallBackForJson<OrderDeleteResult>() {

						@Override
						public void onSuccess(OrderDeleteResult result) {
							// meta.code 0 shows the success toast. The codes 10004, 60005 and
							// 60003 each pick their own string resource, and any other code falls
							// back to request_failed, as a null result does.
							if (result!=null) {
								if(result.meta.code==0)
									AbToastUtil.showToast(ApplyRefundActivity.this, "退款成功");
								else if(result.meta.code==10004)
									AbToastUtil.showToast(ApplyRefundActivity.this, R.string.no_such_order);
								else if(result.meta.code==60005)
									AbToastUtil.showToast(ApplyRefundActivity.this, R.string.has_reund_order);
								else if(result.meta.code==60003)
									AbToastUtil.showToast(ApplyRefundActivity.this, R.string.can_not_redund_order);
								else
									AbToastUtil.showToast(ApplyRefundActivity.this, R.string.request_failed);
								
							} else {
								AbToastUtil.showToast(ApplyRefundActivity.this, R.string.request_failed);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							AbToastUtil
									.showToast(ApplyRefundActivity.this, R.string.request_failed);
						}
					});
		}else {
			CommonUtils.launchActivity(this, LoginActivity.class);
			AbToastUtil.showToast(this, R.string.login_to_favor);
		}
		
	}

}
