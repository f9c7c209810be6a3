/*
 * List adapter for an order's vouchers: getView inflates or reuses an item_voucher row, keeping
 * its three TextViews in a ViewHolder stored as the view tag, and fills them with the voucher
 * code, expiry and a status label. The status label is looked up by treating the voucher's statu
 * string as an index into OrderDetailResult.State. The data list may start null and is set later
 * through setData.
 */
package com.jalbezo.liuhaizi.adapter.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.OrderDetailResult;

import java.util.List;

public class OrderVouchersAdapter extends BaseAdapter {
	protected Context mContext;

	private List<OrderDetailResult.OrderDetail.Voucher> mList;

	public OrderVouchersAdapter(Context ctx,
			List<OrderDetailResult.OrderDetail.Voucher> data) {
		this.mContext = ctx;
		this.mList = data;
	}

	/**
	 * Leaves mList null, so the list shows nothing until setData is called.
	 */
	public OrderVouchersAdapter(Context ctx) {
		this.mContext = ctx;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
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
		// Only reached for positions below getCount, so mList is non-null here.
		OrderDetailResult.OrderDetail.Voucher data = mList.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_voucher, null);
			viewHolder = bindViewHolder(convertView);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		updateUIData(convertView, viewHolder, data);
		return convertView;
	}

	private void updateUIData(View convertView, ViewHolder viewHolder,
			OrderDetailResult.OrderDetail.Voucher data) {
		viewHolder.voucher.setText(data.voucher);
		viewHolder.expoiry.setText(data.expiry);
		// The parsed number is used as an ordinal: "2", for example, picks the third State
		// constant. A non-numeric statu throws NumberFormatException, and a number outside the
		// constant range throws ArrayIndexOutOfBoundsException.
		int statusId = Integer.parseInt(data.statu);
		viewHolder.status
				.setText(OrderDetailResult.State.values()[statusId].value);
	}

	protected ViewHolder bindViewHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.voucher = (TextView) convertView.findViewById(R.id.voucher);
		viewHolder.status = (TextView) convertView
				.findViewById(R.id.voucher_status);
		viewHolder.expoiry = (TextView) convertView.findViewById(R.id.expiry);
		convertView.setTag(viewHolder);
		return viewHolder;
	}

	private static class ViewHolder {
		TextView voucher;
		TextView status;
		TextView expoiry;
	}

	public void setData(List<OrderDetailResult.OrderDetail.Voucher> data) {
		this.mList = data;
		notifyDataSetChanged();
	}

	/**
	 * Does nothing until setData has supplied a list, and does nothing for null data.
	 */
	public void addData(List<OrderDetailResult.OrderDetail.Voucher> data) {
		if (this.mList != null && data != null) {
			this.mList.addAll(data);
			notifyDataSetChanged();
		}
	}
}
