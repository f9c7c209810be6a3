/*
 * Shows Coupon items as rows with the amount and the expiry text, colouring each row's head by
 * amount. addData appends to the held list or replaces it when it is empty, without redrawing.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.Coupon;

import java.util.List;

public class CouponAdapter extends BaseAdapter {

	private List<Coupon>	mList;
	private Context mContext;
	
	public CouponAdapter(Context context, List<Coupon> list) {
		mContext = context;
		mList = list;
	}
	
	/**
	 * Shares the list with the caller; a null or empty list is swapped for the given one.
	 */
	public void addData(List<Coupon> appendData){
		if(mList != null && mList.size()>0){
			mList.addAll(appendData);
		}
		else
		{
			mList = appendData;
		}
	}
	
	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Coupon coupon = mList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_coupon, null);
			viewHolder = new ViewHolder();

			viewHolder.layoutCouponHead = convertView.findViewById(R.id.layout_coupon_head);
			viewHolder.tvAccount = (TextView) convertView.findViewById(R.id.tvAccount);
			viewHolder.tvDeadline = (TextView) convertView.findViewById(R.id.tvDeadline);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The denomination string must hold an integer; anything else makes parseInt throw
		// NumberFormatException and the row fails to bind.
		int denomination = Integer.parseInt(coupon.denomination);
		// Bands: up to 5 is yellow, 6 to 10 is blue, above 10 is red; for example "8" is blue, and
		// "0" or a negative value is yellow.
		if(denomination <= 5){
			viewHolder.layoutCouponHead.setBackgroundResource(R.drawable.bg_coupon_yellow);
		}
		else if(denomination >5 && denomination <=10)
		{
			viewHolder.layoutCouponHead.setBackgroundResource(R.drawable.bg_coupon_blue);
		}
		else if(denomination > 10)
		{
			viewHolder.layoutCouponHead.setBackgroundResource(R.drawable.bg_coupon_red);
		}
		
		// Shows the original string, not the parsed number.
		viewHolder.tvAccount.setText(coupon.denomination+"");
		viewHolder.tvDeadline.setText(coupon.expiry);
		
		return convertView;
	}
	
	private static class ViewHolder {
		View layoutCouponHead;
		TextView tvAccount;
		TextView tvDeadline;
	};
	

}
