/*
 * Grid adapter for the home screen's category entries. Each cell shows a menu's icon, loaded
 * through ImageLoader, and its name. Rows report the menu's numeric id rather than the position.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.HomeData;

import java.util.List;

/**
 * 首页的品类入口：图标和名称
 */
public class HomeCategoryAdapter extends BaseAdapter {

	private List<HomeData.Menu> mList;
	private Context mContext;

	public HomeCategoryAdapter(Context context, List<HomeData.Menu> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be created before the data arrives.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * The menu's own id, not the position: HomeActivity sends the clicked row's id to
	 * SubCategoryActivity as the category id.
	 */
	@Override
	public long getItemId(int position) {
		// The menu id must be a decimal number that fits in a long; Long.parseLong throws
		// NumberFormatException otherwise.
		return Long.parseLong(mList.get(position).id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeData.Menu menu = mList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			// The view is inflated without a parent, so layout parameters from the item's root
			// view are not applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_categories, null);
			viewHolder = new ViewHolder();

			viewHolder.ivCategoryImage = (ImageView) convertView.findViewById(R.id.ivCategoryImage);
			viewHolder.tvCategoryName = (TextView) convertView.findViewById(R.id.tvCategoryName);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImageLoader.getInstance().displayImage(menu.icon, viewHolder.ivCategoryImage);
		viewHolder.tvCategoryName.setText(menu.name);

		return convertView;
	}

	private static class ViewHolder {
		ImageView ivCategoryImage;
		TextView tvCategoryName;
	}
}
