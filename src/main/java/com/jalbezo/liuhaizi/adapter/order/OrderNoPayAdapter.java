/*
 * Order list for unpaid orders: the command button's text, colour and action depend on
 * order.statu. A payable order's button packs the order fields into a Bundle and starts
 * ConfirmOrderActivity with it, and edit mode simply hides the button.
 */
package com.jalbezo.liuhaizi.adapter.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.activity.ConfirmOrderActivity;
import com.jalbezo.liuhaizi.model.Orders;

import java.util.List;

public class OrderNoPayAdapter extends OrderAdapter {

	public OrderNoPayAdapter(Context ctx, List<Orders> data) {
		super(ctx, data);
	}

	@Override
	protected String getOrderState(Orders order) {
		// 未支付
		return "未支付";
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void configCmdButton(Button btn, final Orders order) {
		btn.setVisibility(View.VISIBLE);
		// Only 1 and 2 are gray with no action; any other value, including 0 or an unknown code,
		// falls to the payable default.
		int statu = order.statu;
		
		switch (statu) {
		/* 已过期 */
		case 1:
			btn.setText("已过期");
			// Resources.getColor(int) is deprecated, hence the suppression on this method.
			btn.setBackgroundColor(mContext.getResources().getColor(R.color.gray1));
			btn.setOnClickListener(null);
			break;
		/* 无库存 */
		case 2:
			btn.setText("无库存");
			btn.setBackgroundColor(mContext.getResources().getColor(R.color.gray1));
			btn.setOnClickListener(null);
			break;
		/* 有效的 */
		default:
			btn.setText("付款");
			btn.setBackgroundColor(mContext.getResources().getColor(R.color.orange));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("goods_title", order.name);
					b.putString("combo_id", order.comboId);
					b.putString("combo_name", order.comboName);
					// Parsed only when tapped; a non-numeric count throws NumberFormatException
					// here.
					b.putInt("buy_count", Integer.parseInt(order.count));
					b.putString("goods_id", order.itemId);
					b.putString("coupon_id", order.couponId);
					b.putString("real_money", order.realPrice);
					b.putString("total_money", order.total);
					b.putString("order_id", order.order);
					// True only for the exact string "1"; TextUtils.equals gives false for null
					// instead of throwing.
					b.putBoolean("is_use_coupon", TextUtils.equals(order.isUseCoupon, "1"));
					b.putString("coupon_money", order.denomination);
					b.putString("order_thumb", order.picture);
					
					Intent i = new Intent(mContext, ConfirmOrderActivity.class);
					// The whole Bundle travels under one extra key, so ConfirmOrderActivity has to
					// read bundle_buy first.
					i.putExtra("bundle_buy", b);
					mContext.startActivity(i);
				}
			});
			break;
		}
	}

	@Override
	protected void configButtonInEditMode(Button btn) {
		// Only hides the button; its text and background colour stay as the last configCmdButton
		// left them.
		btn.setVisibility(View.INVISIBLE);
	}
}
