/*
 * ArrayAdapter for the city list that sorts the given list in place by index key when it is
 * constructed. Each row shows the city's display text. Unless search mode is on, the row also
 * shows an upper-case initial above the first entry of each initial, found by comparing the row
 * with the one above it.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.widget.citylist.ContactItemInterface;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 城市列表。不在搜索状态时，每个拼音首字母的第一行上方显示该字母。
 */
public class CityAdapter extends ArrayAdapter<ContactItemInterface> {

	private int mResource;
	/**
	 * setInSearchMode does not redraw the list, so the caller must refresh it after changing the
	 * flag.
	 */
	private boolean inSearchMode = false;

	public CityAdapter(Context context, int resource, List<ContactItemInterface> list) {
		// ArrayAdapter keeps this same list reference, so sorting it afterwards still reorders
		// what the adapter shows.
		super(context, resource, list);
		mResource = resource;
		// 按拼音排序。就地排序：CityListActivity 点击时按位置从它自己的这个列表取城市
		Collections.sort(list, new Comparator<ContactItemInterface>() {
			@Override
			public int compare(ContactItemInterface a, ContactItemInterface b) {
				// Plain String ordering, which is case-sensitive.
				return a.getItemForIndex().compareTo(b.getItemForIndex());
			}
		});
	}

	public void setInSearchMode(boolean inSearchMode) {
		this.inSearchMode = inSearchMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItemInterface item = getItem(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResource, null);
			viewHolder = new ViewHolder();

			viewHolder.sectionTextView = (TextView) convertView.findViewById(R.id.sectionTextView);
			viewHolder.cityName = (TextView) convertView.findViewById(R.id.cityName);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The letter shows on the first row of each initial, comparing with the row above.
		String section = getSection(item);
		// Rows are sorted, so equal initials sit together. For example, "baoding", "beijing",
		// "chengdu" show "B" on row 0, nothing on row 1 and "C" on row 2.
		if (!inSearchMode && (position == 0 || !section.equals(getSection(getItem(position - 1))))) {
			viewHolder.sectionTextView.setText(section);
			viewHolder.sectionTextView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.sectionTextView.setVisibility(View.GONE);
		}
		viewHolder.cityName.setText(item.getDisplayInfo());

		return convertView;
	}

	/**
	 * 拼音的首字母（大写）
	 */
	private String getSection(ContactItemInterface item) {
		// The index key must not be empty, because substring(0, 1) needs at least one character.
		return item.getItemForIndex().substring(0, 1).toUpperCase();
	}

	private static class ViewHolder {
		TextView sectionTextView;
		TextView cityName;
	}
}
