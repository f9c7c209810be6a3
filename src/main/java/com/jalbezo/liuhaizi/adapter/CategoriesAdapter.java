package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbezo.liuhaizi.model.Category;

import java.util.List;

/**
 * 分类下拉框中的一级分类，显示分类名称。选中项的外观由界面自己设置。
 */
public class CategoriesAdapter extends BaseAdapter {

	private List<Category> mList;
	private Context mContext;
	private int mResource;
	private int mTextViewResourceId;

	public CategoriesAdapter(Context context, int resource, int textViewResourceId, List<Category> list) {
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
	public Category getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category category = mList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mResource, null);
			viewHolder = new ViewHolder();

			viewHolder.tvCategoryName = (TextView) convertView.findViewById(mTextViewResourceId);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvCategoryName.setText(category.name);

		return convertView;
	}

	private static class ViewHolder {
		TextView tvCategoryName;
	}
}
