/*
 * Binds NearBy.Result items into rows with an icon, a title, a large image and a variable list of
 * sub-items built in code. Tapping the image or a sub-item opens WebActivity with that entry's URL
 * under the "intent_key_url" extra. setData appends to the list or replaces it, then redraws.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.activity.WebActivity;
import com.jalbezo.liuhaizi.model.NearBy;
import com.jalbezo.liuhaizi.model.SubItem;

import java.util.ArrayList;
import java.util.List;

public class FindAdapter extends BaseAdapter {

	private List<NearBy.Result>	mList;
	private Context	mContext;

    /**
     * Shows a transparent placeholder while the icon loads, so a recycled row does not keep
     * showing the previous item's icon.
     */
    DisplayImageOptions options;

	public FindAdapter(Context context, ArrayList<NearBy.Result> list) {
		mContext = context;
		mList = list;

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.color.transparent).build();
	}
	
	/**
	 * Appends when the list has items; a null or empty list is replaced by appendData, which then
	 * becomes the list that later appends go into.
	 */
	public void setData(List<NearBy.Result> appendData){
		if(mList != null && mList.size()>0){
			mList.addAll(appendData);
		}
		else
		{
			mList = appendData;
		}
		notifyDataSetChanged();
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
		final NearBy.Result nearBy = mList.get(position);
		// May be null; it is checked before the sub-item loop.
		ArrayList<SubItem> subItems = nearBy.subItems;
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_find, null);
			viewHolder = new ViewHolder();

			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			viewHolder.layoutSubitemContainer = (LinearLayout) convertView.findViewById(R.id.layout_subitem_container);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

        ImageLoader.getInstance().displayImage(nearBy.icon, viewHolder.ivIcon, options);
        viewHolder.tvName.setText(nearBy.title);

        // Loaded without the options above, so no loading placeholder is set for the large image.
        ImageLoader.getInstance().displayImage(nearBy.image, viewHolder.ivImage);

        viewHolder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("intent_key_url", nearBy.url);
                mContext.startActivity(intent);
            }
        });
        // A recycled row still holds the previous item's sub-item views, so they are removed and
        // the container hidden before rebuilding.
        viewHolder.layoutSubitemContainer.removeAllViews();
        viewHolder.layoutSubitemContainer.setVisibility(View.GONE);
        if(subItems != null && subItems.size() > 0){
            View subItemView;
            ImageView imageView;
            TextView  tvTitle;
            for(int i = 0; i< subItems.size(); i++)
            {
                // A fresh sub-item view is inflated for every sub-item on every bind; these views
                // are not recycled.
                subItemView = LayoutInflater.from(mContext).inflate(R.layout.sub_item_find, null);
                final SubItem subItem = subItems.get(i);
                imageView   = (ImageView)subItemView.findViewById(R.id.ivThumb);
                tvTitle     = (TextView) subItemView.findViewById(R.id.tvName);

                // An empty or null img hides the thumbnail, leaving only the title.
                if(TextUtils.isEmpty(subItem.img)){
                    imageView.setVisibility(View.GONE);
                }
                else
                {
                    imageView.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(subItem.img, imageView);
                }
                tvTitle.setText(subItem.title);
                viewHolder.layoutSubitemContainer.addView(subItemView);

                // Captures the final subItem, so each view opens its own URL.
                subItemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("intent_key_url", subItem.url);
                        mContext.startActivity(intent);
                    }
                });
            }
            // Shown only after at least one sub-item was added; an item with null or no sub-items
            // leaves the container hidden.
            viewHolder.layoutSubitemContainer.setVisibility(View.VISIBLE);
        }
		return convertView;
	}
	
	private static class ViewHolder {
		public TextView tvName;
		public ImageView ivImage;
		public ImageView ivIcon;
		public LinearLayout layoutSubitemContainer;
	}
}
