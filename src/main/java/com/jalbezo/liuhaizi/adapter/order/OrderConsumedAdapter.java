/*
 * Order list for consumed orders: each row gets a fixed consumed state label, and outside edit
 * mode the command button opens WriteCommentActivity with the item id and name in a Bundle. In
 * edit mode the button is hidden and takes no space.
 */
package com.jalbezo.liuhaizi.adapter.order;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalbezo.liuhaizi.activity.WriteCommentActivity;
import com.jalbezo.liuhaizi.model.Orders;
import com.jalbezo.liuhaizi.utils.CommonUtils;

import java.util.List;

public class OrderConsumedAdapter extends OrderAdapter {

	public OrderConsumedAdapter(Context context, List<Orders> list) {
		super(context, list);
	}

	@Override
	protected String getOrderState(Orders order) {
		// 已消费
		return "已消费";
	}

	@Override
	protected void configCmdButton(final Button btn, final Orders order) {
		// Shown again here because the recycled button may have been set GONE by edit mode.
		btn.setVisibility(View.VISIBLE);
		btn.setText("去评价");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("goods_id", order.itemId);
				bundle.putString("goods_title", order.name);
				// The Bundle overload of launchActivity carries both keys to the comment screen.
				CommonUtils.launchActivity(mContext, WriteCommentActivity.class,
						bundle);
			}
		});
	}

	@Override
	protected void configButtonInEditMode(Button btn) {
		btn.setVisibility(View.GONE);
		btn.setText("去评价");
	}
}
