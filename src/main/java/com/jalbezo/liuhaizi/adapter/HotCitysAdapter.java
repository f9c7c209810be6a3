/*
 * Adapter for the hot-city grid that shows only each city's name. setData swaps in a new list;
 * until the caller refreshes the view, nothing on screen changes.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.CityD;

import java.util.List;

/**
 * 热门城市
 */
public class HotCitysAdapter extends BaseAdapter {

	private List<CityD.HotCity> mList;
	private Context mContext;

	public HotCitysAdapter(Context context, List<CityD.HotCity> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * Replaces the list. This does not call notifyDataSetChanged.
	 */
	public void setData(List<CityD.HotCity> data) {
		mList = data;
	}

	@Override
	public int getCount() {
		// A null list, either from the constructor or from setData, counts as empty.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is returned as the id, so callers look the city up by position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CityD.HotCity city = mList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_hot_city, null);
			viewHolder = new ViewHolder();

			viewHolder.tvCityName = (TextView) convertView.findViewById(R.id.tvCityName);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvCityName.setText(city.name);

		return convertView;
	}

	private static class ViewHolder {
		TextView tvCityName;
	}
}
