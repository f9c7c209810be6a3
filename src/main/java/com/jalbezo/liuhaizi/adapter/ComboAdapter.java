/*
 * Names-only adapter for purchase combos, using each combo's name field as its label.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;

import com.jalbezo.liuhaizi.model.Combo;

import java.util.List;

/**
 * 下单页的套餐选项，显示套餐名称。选中的套餐由界面自己改变颜色。
 */
public class ComboAdapter extends NameAdapter<Combo> {

	public ComboAdapter(Context context, int resource, int textViewResourceId, List<Combo> list) {
		super(context, resource, textViewResourceId, list);
	}

	@Override
	protected String getName(Combo combo) {
		return combo.name;
	}
}
