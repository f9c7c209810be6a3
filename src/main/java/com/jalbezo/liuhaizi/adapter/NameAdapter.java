/*
 * Base adapter for option lists that show one text label per item. Subclasses supply only getName;
 * the row layout and the TextView id inside it come from the constructor.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 只显示名称的选项列表：分类、子分类及排序方式、套餐。选中项的外观由界面自己设置。
 */
public abstract class NameAdapter<T> extends BaseAdapter {

	/**
	 * This is package-visible rather than private, so classes in the adapter package can reach the
	 * list directly.
	 */
	List<T> mList;
	private Context mContext;
	private int mResource;
	private int mTextViewResourceId;

	public NameAdapter(Context context, int resource, int textViewResourceId, List<T> list) {
		mContext = context;
		mResource = resource;
		mTextViewResourceId = textViewResourceId;
		mList = list;
	}

	/** 选项显示的名称 */
	protected abstract String getName(T item);

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout is inflated without a parent, and its label TextView is stored as the tag
			// itself. That saves a holder class, because the row has only one view to update.
			convertView = LayoutInflater.from(mContext).inflate(mResource, null);
			convertView.setTag(convertView.findViewById(mTextViewResourceId));
		}
		((TextView) convertView.getTag()).setText(getName(mList.get(position)));
		// The same cell is reused for other positions, so the label is always reset from the item
		// at the current position.
		return convertView;
	}
}
