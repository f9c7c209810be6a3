/*
 * Binds a list of related goods to rows of the item_related layout. getView reuses a recycled row
 * through the ViewHolder kept in its tag, then fills the image, name, category, distance, sold
 * count and rating from the Related at that position. When the parent AdapterView has no item
 * click listener of its own, the row itself opens DetailActivity with that item's id. setData
 * either appends to the list already held or takes the new one, and it does not call
 * notifyDataSetChanged, so the caller must do that to redraw.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.activity.DetailActivity;
import com.jalbezo.liuhaizi.model.Related;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.widget.MyRatingBar;

import java.util.List;

/**
 * 相关推荐的商品列表。The list is kept by reference, so a screen can look items up by
 * position in the very list it passed.
 */
public class RelatedAdapter extends BaseAdapter {

	private List<Related> mList;
	private Context mContext;

	public RelatedAdapter(Context context, List<Related> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * When the list is non-empty, appending changes the very list passed to the constructor, so
	 * the caller's list grows too. With a null or empty list the reference is replaced instead,
	 * and later appends then go into appendData.
	 */
	public void setData(List<Related> appendData) {
		if (mList != null && mList.size() > 0) {
			mList.addAll(appendData);
		} else {
			mList = appendData;
		}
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
		final Related related = mList.get(position);
		ViewHolder viewHolder;

		// A null convertView means there is no recycled row: the row is inflated once and its
		// child views are cached in the tag, so reused rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_related, null);
			viewHolder = new ViewHolder();

			viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			viewHolder.tvCategory = (TextView) convertView.findViewById(R.id.tvCategory);
			viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
			viewHolder.tvSoldNum = (TextView) convertView.findViewById(R.id.tvSoldNum);
			viewHolder.rbStar = (MyRatingBar) convertView.findViewById(R.id.rbStar);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 商品详情页面. Only where the screen sets no item click listener of its own; a row
		// listener would keep the list's own item clicks from firing.
		if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemClickListener() == null) {
			// The listener is set again on each bind, so a recycled row opens the goods now at its
			// position, not the one it showed first.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.launchActivity(mContext, DetailActivity.class, "goods_id", related.id);
				}
			});
		}

		ImageLoader.getInstance().displayImage(related.image, viewHolder.ivImage);
		viewHolder.tvName.setText(related.name);
		viewHolder.tvCategory.setText(related.category);
		viewHolder.tvDistance.setText(related.distance);
		// The sold count is placed after the label, e.g. a sold_num of 12 shows 已售12.
		viewHolder.tvSoldNum.setText("已售" + related.sold_num);
		viewHolder.rbStar.setRating(related.rating);

		return convertView;
	}

	private static class ViewHolder {
		ImageView ivImage;
		TextView tvName;
		TextView tvCategory;
		TextView tvDistance;
		TextView tvSoldNum;
		MyRatingBar rbStar;
	}
}
