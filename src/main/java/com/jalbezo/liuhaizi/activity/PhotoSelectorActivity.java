/*
 * Lets the user pick images from the device's media store and returns them to the caller. onCreate
 * sets the selection limit from the Intent, then builds the grid and fills photoList from a
 * MediaStore query. Taps toggle a photo's checked flag and keep selectedList in step, refusing new
 * picks once the limit is reached. The grid adapter redraws each cell from the model's flag.
 * Pressing the right-hand title-bar button returns selectedList, possibly empty, under "photos"
 * with RESULT_OK.
 */
package com.jalbezo.liuhaizi.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.Constants;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.PhotoModel;
import com.jalbezo.liuhaizi.utils.AbToastUtil;

import java.util.ArrayList;

/**
 * 相册选图：列出设备上的图片（最新的在前），点选后按"完成"把选中的图片放在"photos"里返回
 */
public class PhotoSelectorActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	TextView tvTitle;

	View layoutRight;

	TextView tvRight;

	GridView gvPhotos;

	PhotoAdapter adapter;

	/**
	 * Every image path the query returns, newest first. The adapter reads its rows from this list
	 * by position.
	 */
	ArrayList<PhotoModel> photoList = new ArrayList<PhotoModel>();

	/** 按点选的先后顺序 */
	ArrayList<PhotoModel> selectedList = new ArrayList<PhotoModel>();

	/**
	 * The largest allowed size of selectedList.
	 */
	int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoselector);
		// 多选时最多选key_max张（默认9张），否则只能选一张
		if (Constants.PHOTO_CHOOSEN_MODE_MULTI.equals(getIntent().getStringExtra(Constants.PHOTO_CHOOSEN_MODE))) {
			// 9 is used only when the caller does not supply "key_max".
			maxCount = getIntent().getIntExtra("key_max", 9);
		} else {
			maxCount = 1;
		}
		initUI();
		loadPhotos();
	}

	private void initUI() {
		initTopBar();

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.select_photos));

		layoutRight = findViewById(R.id.layout_right);
		layoutRight.setOnClickListener(this);
		tvRight = (TextView) findViewById(R.id.tvRight);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setText(getString(R.string.finish));

		gvPhotos = (GridView) findViewById(R.id.gv_photos_ar);
		adapter = new PhotoAdapter();
		gvPhotos.setAdapter(adapter);
		gvPhotos.setOnItemClickListener(this);
	}

	private void loadPhotos() {
		// The projection holds only the DATA column, so column 0 of each row is the file path.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// 没有图片库时query返回null
		if (cursor != null) {
			// moveToNext starts before the first row, so every row is read, and an empty result
			// adds nothing.
			while (cursor.moveToNext()) {
				photoList.add(new PhotoModel(cursor.getString(0)));
			}
			cursor.close();
		}
		// The adapter was set before loading, so it must be told that the rows have arrived.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PhotoModel photo = photoList.get(position);
		// A checked photo is always unchecked, even at the limit, so the user can free a slot.
		if (photo.isChecked()) {
			photo.setChecked(false);
			// This removes the first element of selectedList that equals the photo.
			selectedList.remove(photo);
		} else if (selectedList.size() >= maxCount) {
			// This is reached only when picking a new photo with maxCount already selected. For
			// example, with maxCount 1 and one photo chosen, tapping another shows the toast and
			// changes nothing.
			AbToastUtil.showToast(this, R.string.max_img_limit_reached);
			return;
		} else {
			photo.setChecked(true);
			selectedList.add(photo);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_right:
				Intent data = new Intent();
				// ArrayList is Serializable, so the list can travel as an extra. Its order is the
				// order of tapping.
				data.putExtra("photos", selectedList);
				setResult(RESULT_OK, data);
				finish();
				break;
		}
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Cells are reused while scrolling, so the image and checkbox are always reset from
			// the model below and never from the old cell.
			if (convertView == null) {
				convertView = LayoutInflater.from(PhotoSelectorActivity.this).inflate(R.layout.item_photoitem, parent, false);
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo_lpsi);
				holder.cbPhoto = (CheckBox) convertView.findViewById(R.id.cb_photo_lpsi);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PhotoModel photo = photoList.get(position);
			ImageLoader.getInstance().displayImage("file://" + photo.getOriginalPath(), holder.ivPhoto);
			holder.cbPhoto.setChecked(photo.isChecked());
			return convertView;
		}
	}

	/**
	 * Caches a cell's views in its tag so getView does not look them up again.
	 */
	static class ViewHolder {
		ImageView ivPhoto;
		CheckBox cbPhoto;
	}
}
