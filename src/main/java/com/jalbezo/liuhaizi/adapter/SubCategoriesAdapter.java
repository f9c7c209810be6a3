package com.jalbezo.liuhaizi.adapter;

import android.content.Context;

import com.jalbezo.liuhaizi.model.Category;

import java.util.List;

/**
 * 子分类及排序方式的列表，显示名称。选中项的颜色由界面自己设置。
 */
public class SubCategoriesAdapter extends NameAdapter<Category.SubCategory> {

	public SubCategoriesAdapter(Context context, int resource, int textViewResourceId, List<Category.SubCategory> list) {
		super(context, resource, textViewResourceId, list);
	}

	/**
	 * Replaces the list (switching category swaps in that category's children) and redraws it.
	 */
	public void setData(List<Category.SubCategory> data) {
		mList = data;
		notifyDataSetChanged();
	}

	@Override
	protected String getName(Category.SubCategory subCategory) {
		return subCategory.name;
	}
}
