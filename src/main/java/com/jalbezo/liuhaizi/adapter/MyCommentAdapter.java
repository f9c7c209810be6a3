/*
 * Shows a user's own comments: rating, text, date and product name, a set of image slots, and an
 * expand button. Rows are recycled through a holder stored as the row's tag. Each inflated row
 * gets one expand listener that flips the holder's flag, switching the text between one line and
 * up to 100. getView shows the button only when the measured text is wider than the view. Tapping
 * a thumbnail opens a preview of all the comment's pictures at the tapped one; tapping the product
 * area opens its detail screen.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.activity.DetailActivity;
import com.jalbezo.liuhaizi.activity.PhotoPreviewActivity;
import com.jalbezo.liuhaizi.model.Comment;
import com.jalbezo.liuhaizi.model.PhotoModel;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.widget.MyRatingBar;
import com.jalbezo.liuhaizi.widget.TextViewRorateable;

import java.util.ArrayList;
import java.util.List;

public class MyCommentAdapter extends BaseAdapter {
	private Context mContext;

	private List<Comment> mList;

	/**
	 * Number of lines shown while a comment is collapsed.
	 */
	private  static final int NOT_EXPANDED_COMMENT_LINE_NUM = 1;

	public MyCommentAdapter(Context context, ArrayList<Comment> list) {
		this.mContext = context;
		this.mList = list;
	}

	/**
	 * @param appendData
	 * @param append append data or new data
     */
	public void setData(ArrayList<Comment> appendData, boolean append) {
		if (append) {
			if (mList != null && mList.size() > 0) {
				mList.addAll(appendData);
			} else {
				mList = appendData;
			}
		} else {
			if (mList != null && mList.size() > 0) {
				mList.clear();
				mList.addAll(appendData);
			} else {
				mList = appendData;
			}
		}
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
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
		final Comment comment = mList.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_my_comment, null);
			holder = new ViewHolder();
			holder.rbStar = (MyRatingBar) convertView.findViewById(R.id.rbStar);
			holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
			holder.layoutImages = (ViewGroup) convertView.findViewById(R.id.layout_Images);
			holder.tvCommitDate = (TextView) convertView.findViewById(R.id.tvCommitDate);
			holder.tvProductName = (TextView) convertView.findViewById(R.id.tvProductName);
			holder.ivExpandContent = (TextViewRorateable) convertView.findViewById(R.id.btnExpandContent);
			holder.layoutGoDetail = convertView.findViewById(R.id.layoutGoProductDetail);
			// Attached only when the row is inflated. It captures the holder, and the expansion
			// flag belongs to that row view rather than to a comment.
			holder.ivExpandContent.setClickCallBack(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					holder.isContentExpanded = !holder.isContentExpanded;
					if (holder.isContentExpanded) {
						// 100 lines serves as the cap for the expanded state.
						holder.tvComment.setMaxLines(100);
					} else {
						holder.tvComment.setMaxLines(NOT_EXPANDED_COMMENT_LINE_NUM);
					}
				}
			});

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (comment != null) {
			// set data
			if (comment.image_list != null && comment.image_list.size() != 0) {
				// 有图片，显示
					holder.layoutImages.setVisibility(View.VISIBLE);
					// Walks the image slots the row layout provides. Slot i shows picture i if it
					// exists; otherwise it is hidden. For example, 3 pictures in 5 slots shows
					// slots 0–2 and hides 3–4.
					for (int i = 0; i < holder.layoutImages.getChildCount(); i++) {
						final ImageView image = (ImageView) holder.layoutImages.getChildAt(i).findViewById(R.id.ivImages);
						if (i < comment.image_list.size()) {
							ImageLoader.getInstance().displayImage(comment.image_list.get(i), image);
							image.setVisibility(View.VISIBLE);
							// Each visible slot gets its own preview list and start index i, so
							// the preview opens at the tapped picture.
							image.setOnClickListener(new CommentPicClicker(preparePreviewData(comment.image_list), i));
						} else {
							image.setVisibility(View.GONE);
						}
					}

			} else {
				// 没有图片，隐藏控件
				holder.layoutImages.setVisibility(View.GONE);
			}
			holder.rbStar.setRating(comment.rating);
			holder.tvComment.setText(comment.comment);
			holder.layoutGoDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.launchActivity(mContext, DetailActivity.class, "goods_id", comment.itemId);
				}
			});
			// check if the text is longer than the collapsed lines, if true, show the expand button
			if (isLinesSmall(holder.tvComment, NOT_EXPANDED_COMMENT_LINE_NUM)) {
				DebugUtils.d(MyCommentAdapter.class, "need expanded");
				holder.ivExpandContent.setVisibility(View.VISIBLE);
				if (holder.isContentExpanded) {
					holder.tvComment.setMaxLines(100);
				} else {
					holder.tvComment.setMaxLines(NOT_EXPANDED_COMMENT_LINE_NUM);
				}
			}  else {
				DebugUtils.d(MyCommentAdapter.class, "not");
				// INVISIBLE rather than GONE keeps the button's space, so the row layout does not
				// shift.
				holder.ivExpandContent.setVisibility(View.INVISIBLE);
			}
			// set comment data
			holder.tvCommitDate.setText(comment.commitDate);
			holder.tvProductName.setText(comment.productName);

		}

		return convertView;
	}

	private boolean isLinesSmall(TextView tvComment, int lineNum) {
		// Compares the text's full width on one line with the view width times lineNum. For
		// example, a 300px view with text measuring 450px gives 450 > 300, so the result is true.
		// Before layout the width is 0, so any text with width counts as long.
		int lineLength = tvComment.getWidth();
		DebugUtils.d(MyCommentAdapter.class, "lineLength = " + lineLength);
		String content = tvComment.getText().toString();
		Paint paint = tvComment.getPaint();
		DebugUtils.d(MyCommentAdapter.class, "content length = " + paint.measureText(content));
		return paint.measureText(content) > lineLength * lineNum;
	}

	/**
	 * The expansion flag lives here, so it stays with the row view when the row is reused for
	 * another comment.
	 */
	private static class ViewHolder {
		MyRatingBar rbStar;
		TextView tvComment;
		ViewGroup layoutImages;
		TextView tvCommitDate;
		TextView tvProductName;
		/**
		 * whether the user expanded the comment.
		 */
		boolean isContentExpanded;
		TextViewRorateable ivExpandContent;
		View layoutGoDetail;
	}
	/**
	 * Opens the photo preview at the clicked picture.
	 */
	private class CommentPicClicker implements View.OnClickListener {
		ArrayList<PhotoModel> models;
		int position;
		public CommentPicClicker(ArrayList<PhotoModel> previewPhotos, int position) {
			this.models = previewPhotos;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The photo list goes under "photos" and the start index under "position" in the
			// intent extras.
			Intent previewIntent = new Intent(mContext, PhotoPreviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("photos", models);
			bundle.putInt("position", position);
			previewIntent.putExtras(bundle);
			mContext.startActivity(previewIntent);
		}

	}

	/**
	 * Wraps each URL in a PhotoModel in the same order, so preview index i matches image_list
	 * index i.
	 */
	private ArrayList<PhotoModel> preparePreviewData(ArrayList<String> pics) {
		ArrayList<PhotoModel> models = new ArrayList<PhotoModel>();
		for (String url : pics ) {
			PhotoModel model = new PhotoModel(url);
			models.add(model);
		}
		return models;
	}
}
