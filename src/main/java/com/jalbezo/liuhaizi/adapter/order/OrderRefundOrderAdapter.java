/*
 * Order list for refunded orders: the state label comes from parsing refund_statu, and the command
 * button stays INVISIBLE in both normal and edit mode, so rows offer no action beyond the base row
 * click.
 */
package com.jalbezo.liuhaizi.adapter.order;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jalbezo.liuhaizi.model.Order;
import com.jalbezo.liuhaizi.model.Orders;
import com.jalbezo.liuhaizi.utils.DebugUtils;

import java.util.List;

public class OrderRefundOrderAdapter extends OrderAdapter {

	public OrderRefundOrderAdapter(Context ctx, List<Orders> data) {
		super(ctx, data);
	}

	@Override
	protected String getOrderState(Orders order) {
		// Defaults to 1, so a null or non-numeric refund_statu, which makes parseInt throw, shows
		// the refunded label.
		int num = 1;
		try {
			num = Integer.parseInt(order.refund_statu);
		} catch (NumberFormatException e) {
			DebugUtils.e(OrderRefundOrderAdapter.class,
					Log.getStackTraceString(e));
		}

		// Only 1 means refunded; any other number, such as 0 or 2, shows the in-progress label.
		return (num == 1 ? "已退款" : "退款中");
	}

	@Override
	protected void configCmdButton(Button btn, Orders order) {
		btn.setVisibility(View.INVISIBLE);
		DebugUtils.d(Order.class, "config refund cmd button");
	}

	@Override
	protected void configButtonInEditMode(Button btn) {
		btn.setVisibility(View.INVISIBLE);
	}
}
