/*
 * Names-only adapter for first-level categories, using each category's name field as its label.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;

import com.jalbezo.liuhaizi.model.Category;

import java.util.List;

/**
 * 分类下拉框中的一级分类，显示分类名称。选中项的外观由界面自己设置。
 */
public class CategoriesAdapter extends NameAdapter<Category> {

	public CategoriesAdapter(Context context, int resource, int textViewResourceId, List<Category> list) {
		super(context, resource, textViewResourceId, list);
	}

	@Override
	protected String getName(Category category) {
		return category.name;
	}
}
