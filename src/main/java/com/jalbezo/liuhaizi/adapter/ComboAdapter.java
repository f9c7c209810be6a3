package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbezo.liuhaizi.model.Combo;

import java.util.List;

/**
 * 下单页的套餐选项，显示套餐名称。选中的套餐由界面自己改变颜色。
 */
public class ComboAdapter extends BaseAdapter {

	private List<Combo> mList;
	private Context mContext;
	private int mResource;
	private int mTextViewResourceId;

	public ComboAdapter(Context context, int resource, int textViewResourceId, List<Combo> list) {
		mContext = context;
		mResource = resource;
		mTextViewResourceId = textViewResourceId;
		mList = list;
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
		Combo combo = mList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mResource, null);
			viewHolder = new ViewHolder();

			viewHolder.tvComboName = (TextView) convertView.findViewById(mTextViewResourceId);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvComboName.setText(combo.name);

		return convertView;
	}

	private static class ViewHolder {
		TextView tvComboName;
	}
}
