/*
 * Adapter for the user's points history, showing each entry's title, date and score. setData grows
 * the list page by page, and the caller redraws it afterwards.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.Score;

import java.util.List;

/**
 * 积分明细：类型、时间和积分
 */
public class ScoresAdapter extends BaseAdapter {

	private List<Score> mList;
	private Context mContext;

	public ScoresAdapter(Context context, List<Score> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * Appends when the list has items; otherwise adopts the passed list itself. This does not call
	 * notifyDataSetChanged.
	 */
	public void setData(List<Score> appendData) {
		// Example: the first page of 10 is adopted as the list itself. The next page of 10 is
		// appended to it, giving 20 rows.
		if (mList != null && mList.size() > 0) {
			mList.addAll(appendData);
		} else {
			// Once adopted, the caller's list object is the one later pages are added to.
			mList = appendData;
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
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
		Score score = mList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			// The row is inflated without a parent, so layout parameters from the row's root view
			// are not applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_score, null);
			viewHolder = new ViewHolder();

			viewHolder.tvMyScoreTitle = (TextView) convertView.findViewById(R.id.tvMyScoreTitle);
			viewHolder.tvMyScoreDate = (TextView) convertView.findViewById(R.id.tvMyScoreDate);
			viewHolder.tvMyScore = (TextView) convertView.findViewById(R.id.tvMyScore);

			convertView.setTag(viewHolder);
		} else {
			// Every field below is reset for the current row, so reused views never show an older
			// entry.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvMyScoreTitle.setText(score.title);
		viewHolder.tvMyScoreDate.setText(score.date);
		viewHolder.tvMyScore.setText(score.score);

		return convertView;
	}

	private static class ViewHolder {
		TextView tvMyScoreTitle;
		TextView tvMyScoreDate;
		TextView tvMyScore;
	}
}
