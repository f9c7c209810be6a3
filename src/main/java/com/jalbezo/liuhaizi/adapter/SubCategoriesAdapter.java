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
 * 子分类及排序方式的列表，显示名称。选中项的颜色由界面自己设置。
 */
public class SubCategoriesAdapter extends BaseAdapter {

	private List<Category.SubCategory> mList;
	private Context mContext;
	private int mResource;
	private int mTextViewResourceId;

	public SubCategoriesAdapter(Context context, int resource, int textViewResourceId, List<Category.SubCategory> list) {
		mContext = context;
		mResource = resource;
		mTextViewResourceId = textViewResourceId;
		mList = list;
	}

	/**
	 * Replaces the list (switching category swaps in that category's children) and redraws it.
	 */
	public void setData(List<Category.SubCategory> data) {
		mList = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Category.SubCategory getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category.SubCategory subCategory = mList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mResource, null);
			viewHolder = new ViewHolder();

			viewHolder.tvSubCategoryName = (TextView) convertView.findViewById(mTextViewResourceId);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvSubCategoryName.setText(subCategory.name);

		return convertView;
	}

	private static class ViewHolder {
		TextView tvSubCategoryName;
	}
}
