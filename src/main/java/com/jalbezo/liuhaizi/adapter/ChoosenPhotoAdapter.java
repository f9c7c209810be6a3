/*
 * Shows PhotoModel items in two row kinds chosen by each item's getViewType. The common kind loads
 * a local photo from its file path and reports a tap through DeletePhotoCallback with the row
 * position. The tail kind asks ChoosePhotoCallback for a photo source when tapped. AddType must
 * have registered a layout resource for every kind before rows are drawn.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.PhotoModel;
import com.jalbezo.liuhaizi.utils.AbToastUtil;

import java.util.ArrayList;

public class ChoosenPhotoAdapter extends BaseAdapter {
	private ArrayList<PhotoModel> mData;
	/**
	 * Layout resource ids indexed by view type: an item's type value is used directly as the
	 * index, so layouts must be added with AddType in type order 0, 1 and so on.
	 */
	private ArrayList<Integer> viewTypeList = new ArrayList<Integer>();
	private LayoutInflater mInflater = null;
	private ChoosePhotoCallback mCallback;

	private DeletePhotoCallback mDeletePhotoCallback;
	private Context mContext;


	public ChoosenPhotoAdapter(Context context, ArrayList<PhotoModel> data,
                               ChoosePhotoCallback callback, DeletePhotoCallback deleteCallback) {
		this.mInflater = LayoutInflater.from(context);
		this.mCallback = callback;
		this.mData = data;
		this.mDeletePhotoCallback= deleteCallback;
		this.mContext = context;
	}

	public void AddType(int resource) {
		this.viewTypeList.add(resource);
	}

	@Override
	public int getItemViewType(int position) {
		return mData.get(position).getViewType();
	}

	@Override
	public int getViewTypeCount() {
		// Falls back to 1 when no layout is registered, because the list view needs at least one
		// view type.
		return viewTypeList.size() == 0 ? 1 : viewTypeList.size();
	}

	public void setData(ArrayList<PhotoModel> appendData) {
		if (mData != null) {
			// New photos go before the existing ones; for example, [tail] plus [a, b] becomes [a,
			// b, tail]. When mData is null nothing is added or redrawn.
			mData.addAll(0, appendData);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PhotoModel photoModel = mData.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Each kind finds its image under a different id, which works because the list view
			// only hands back a recycled view to a row of the same type.
			convertView = mInflater.inflate(
					viewTypeList.get(getItemViewType(position)), null);
			switch (getItemViewType(position)) {
			case PhotoViewTypeConfig.TYPE_COMMON:
				
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.ivImage);

				break;
			case PhotoViewTypeConfig.TYPE_TAIL:
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.ivTakePhoto);
				viewHolder.imageView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mCallback != null) {
									mCallback.onChoosePhotoSource();
								}
							}
						});
				break;
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		switch (getItemViewType(position)) {
		case PhotoViewTypeConfig.TYPE_COMMON:
			ImageLoader.getInstance().displayImage("file://"+photoModel.getOriginalPath(),viewHolder.imageView);
			viewHolder.imageView
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					AbToastUtil.showToast(mContext, "删除照片");
					// The listener is replaced on each bind, so the position reported is the one
					// this row holds at its latest binding.
					mDeletePhotoCallback.onDeletePhoto(position);
				
				}
			});
			break;
		case PhotoViewTypeConfig.TYPE_TAIL:
			viewHolder.imageView
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mCallback != null) {
						mCallback.onChoosePhotoSource();
					}
				}
			});
			break;
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		ImageView imageView;
	};

	public interface ChoosePhotoCallback {
		public void onChoosePhotoSource();
	}
	public interface DeletePhotoCallback{
		public void onDeletePhoto(int position);
	}


}
