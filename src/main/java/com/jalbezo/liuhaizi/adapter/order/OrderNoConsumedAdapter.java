/*
 * Order list for unconsumed orders: rows get a fixed state label, and a row click opens
 * OrderDetailActivity with the order id rather than the goods page. The command button stays
 * INVISIBLE in both modes, keeping its layout space; an invisible view receives no taps, so its
 * toast listener does not fire.
 */
package com.jalbezo.liuhaizi.adapter.order;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.jalbezo.liuhaizi.activity.OrderDetailActivity;
import com.jalbezo.liuhaizi.model.Orders;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;

import java.util.List;

public class OrderNoConsumedAdapter extends OrderAdapter {

	public OrderNoConsumedAdapter(Context ctx, List<Orders> data) {
		super(ctx, data);
	}

	@Override
	protected String getOrderState(Orders order) {
		return "未消费";
	}

	@Override
	protected void configCmdButton(Button btn, Orders order) {
		btn.setVisibility(View.INVISIBLE);
		btn.setText("申请退款");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AbToastUtil.showToast(mContext, "退款去");
			}
		});
	}

	@Override
	protected void goDetail(Orders order) {
		CommonUtils.launchActivity(mContext, OrderDetailActivity.class,
				"order_id", order.order);
	}

	@Override
	protected void configButtonInEditMode(Button btn) {
		btn.setVisibility(View.INVISIBLE);
		btn.setText("申请退款");
	}
}
