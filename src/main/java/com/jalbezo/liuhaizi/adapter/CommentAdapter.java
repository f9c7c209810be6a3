/*
 * Binds Comment items into review rows showing the user's name and avatar, a star rating, the
 * text, and as many thumbnails as the layout has image slots. Long text is cut to eight lines,
 * with an expand control that toggles the full text. Tapping a thumbnail opens
 * PhotoPreviewActivity with all of the comment's images and the tapped index. Rows whose comment
 * or consumer is null are returned without their content being set.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.activity.PhotoPreviewActivity;
import com.jalbezo.liuhaizi.model.Comment;
import com.jalbezo.liuhaizi.model.PhotoModel;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.widget.MyRatingBar;
import com.jalbezo.liuhaizi.widget.TextViewRorateable;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

	/**
	 * Shares the list passed in, so setData changes that caller's list in place.
	 */
	private List<Comment>	mList;
	private Context	mContext;

    private static final int NOT_EXPANDED_COMMENT_LINE_NUM = 8;
	
	public CommentAdapter(Context context, ArrayList<Comment> list) {
		mContext = context;
		mList = list;
	}
	
	public void setData(ArrayList<Comment> appendData){
		if(mList != null && mList.size()>0){
			mList.addAll(appendData);
		}
		else
		{
			mList = appendData;
		}
	}
	
	/**
	 * With isAppend false the list is cleared and refilled in place, so mList must not be null
	 * then; with true it behaves like the one-argument setData. Neither call redraws the list.
	 */
	public void setData(ArrayList<Comment> appendData, boolean isAppend)
	{
		if(isAppend)
		{
			if(mList != null && mList.size()>0){
				mList.addAll(appendData);
			}
			else
			{
				mList = appendData;
			}
		}
		else
		{
			mList.clear();
			mList.addAll(appendData);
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
		Comment comment = mList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment, null);
			viewHolder = new ViewHolder();

			viewHolder.rbStar = (MyRatingBar) convertView.findViewById(R.id.rbStar);
			viewHolder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
			viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			viewHolder.layoutImages = (ViewGroup) convertView.findViewById(R.id.layout_Images);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
			viewHolder.ivExpandContent = (TextViewRorateable) convertView.findViewById(R.id.btnExpandContent);
            // Hidden at first; each bind then sets it visible or invisible after measuring the
            // text.
            viewHolder.ivExpandContent.setVisibility(View.GONE);
            final ViewHolder holder = viewHolder;
            viewHolder.ivExpandContent.setClickCallBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 改变是否需要展开状态
                    holder.isContentExpanded = ! holder.isContentExpanded;
                    if(holder.isContentExpanded) {
                        // 100 lines acts as the limit when expanded, in place of the eight-line
                        // limit.
                        holder.tvComment.setMaxLines(100);
                    }
                    else
                        holder.tvComment.setMaxLines(NOT_EXPANDED_COMMENT_LINE_NUM);
                }
            });
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if(comment != null && comment.consumer != null){
			if(comment.image_list == null || comment.image_list.size() == 0){
				viewHolder.layoutImages.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.layoutImages.setVisibility(View.VISIBLE);
				// Fills the layout's fixed image slots in order: with 3 slots and 2 URLs, slots 0
				// and 1 show images and slot 2 is hidden; URLs past the slot count are not shown.
				for(int i=0;i<viewHolder.layoutImages.getChildCount();i++){
					ImageView image = (ImageView)viewHolder.layoutImages.getChildAt(i).findViewById(R.id.ivImages);
					if(i<comment.image_list.size()){
						ImageLoader.getInstance().displayImage(comment.image_list.get(i), image);
						image.setVisibility(View.VISIBLE);
						// Each slot gets the whole image list as preview models plus its own
						// index, so the preview can start at the tapped image.
						image.setOnClickListener(new CommentPicClicker(preparePreviewData(comment.image_list),i));
					}
					else
					{
						image.setVisibility(View.GONE);
					}
				}
			}
			
			viewHolder.tvUserName.setText(TextUtils.isEmpty(comment.consumer.userName)?"":comment.consumer.userName);
			viewHolder.rbStar.setRating(comment.rating);

            viewHolder.tvComment.setText(TextUtils.isEmpty(comment.comment)?"":comment.comment);
			ImageLoader.getInstance().displayImage(comment.consumer.avatar, viewHolder.ivAvatar);

            if(isLinesSmall(viewHolder.tvComment, NOT_EXPANDED_COMMENT_LINE_NUM)){
                DebugUtils.d(CommentAdapter.class, "need expanded");
                viewHolder.ivExpandContent.setVisibility(View.VISIBLE);
                // The expanded flag lives on the ViewHolder, so it goes with the row view when
                // that view is recycled for another comment.
                if(viewHolder.isContentExpanded) {
                    viewHolder.tvComment.setMaxLines(100);
                }
                else viewHolder.tvComment.setMaxLines(NOT_EXPANDED_COMMENT_LINE_NUM);
            }
            else
            {
                DebugUtils.d(CommentAdapter.class, "not");
                // INVISIBLE keeps the control's space in the layout, unlike the GONE used at
                // inflation.
                viewHolder.ivExpandContent.setVisibility(View.INVISIBLE);
            }
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		boolean isContentExpanded;
		MyRatingBar	rbStar;
		TextView	tvComment;
		ViewGroup   layoutImages;
		ImageView	ivAvatar;
		TextView	tvUserName;
		TextViewRorateable ivExpandContent;
	}
	
	/**
	 * Wraps each image URL in a PhotoModel, in the same order, for the preview screen's
	 * serializable extra.
	 */
	private ArrayList<PhotoModel> preparePreviewData(ArrayList<String> pics)
	{
		ArrayList<PhotoModel> models = new ArrayList<PhotoModel>();
		for(String url : pics)
		{
			PhotoModel model = new PhotoModel(url);
			models.add(model);
		}
		return models;
	}

    // 文本按当前宽度测量超过 num 行时返回 true
    private boolean isLinesSmall(TextView tvComment, int num){
        int lineLength = tvComment.getWidth();
        DebugUtils.d(CommentAdapter.class, "lineLength = " + lineLength);
        DebugUtils.d(CommentAdapter.class, "content length = " + tvComment.getPaint().measureText(tvComment.getText().toString()));
        // Compares the text's width on one line with num full lines: at a width of 300 px and num
        // 8, text measuring over 2400 px counts as long. Before layout the width is 0, so any text
        // of nonzero width counts.
        return tvComment.getPaint().measureText(tvComment.getText().toString()) > num * lineLength;
    }
	
	private class CommentPicClicker implements View.OnClickListener{
		
		ArrayList<PhotoModel> models;
		int position;
		
		public CommentPicClicker(ArrayList<PhotoModel> previewPhotos, int position){
			models = previewPhotos;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Passes the photos as a Serializable under "photos" and the start index under
			// "position".
			Intent previewIntent = new Intent(mContext,PhotoPreviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("photos", models);
			bundle.putInt("position", position);
			previewIntent.putExtras(bundle);
			mContext.startActivity(previewIntent);
		}
	}
}
