/*
 * Full-screen pager over a list of photos received in the Intent. Each page is inflated on demand,
 * its image is loaded through ImageLoader with a spinner that hides when loading ends, and the
 * page is removed again when the pager discards it. A "current/total" label follows the selected
 * page through updatePercent.
 */
package com.jalbezo.liuhaizi.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.PhotoModel;

import java.util.ArrayList;

/**
 * 大图预览：左右滑动查看"photos"里的图片（网络地址或本地路径），从"position"那张开始，顶部显示"第几张/共几张"
 */
public class PhotoPreviewActivity extends BaseActivity {

	ViewPager vpPhotos;

	TextView tvPercent;

	ArrayList<PhotoModel> photos;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photopreview);
		initTopBar();

		// The extra must be a non-null ArrayList of PhotoModel, because getCount and updatePercent
		// call size() on it.
		photos = (ArrayList<PhotoModel>) getIntent().getSerializableExtra("photos");
		// A missing position starts at the first photo.
		int position = getIntent().getIntExtra("position", 0);

		tvPercent = (TextView) findViewById(R.id.tv_percent_app);
		vpPhotos = (ViewPager) findViewById(R.id.vp_base_app);
		vpPhotos.setAdapter(new PreviewAdapter());
		// The listener is attached before setCurrentItem so that any page change it triggers also
		// updates the label.
		vpPhotos.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updatePercent(position);
			}
		});
		vpPhotos.setCurrentItem(position);
		// Called directly because no page change is reported when the start page is already
		// current, for example position 0.
		updatePercent(position);
	}

	private void updatePercent(int position) {
		// The position is zero-based, so position 2 of 5 photos shows "3/5".
		tvPercent.setText((position + 1) + "/" + photos.size());
	}

	private class PreviewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's view is returned from instantiateItem as its own key object.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(PhotoPreviewActivity.this).inflate(R.layout.view_photopreview, container, false);
			ImageView ivContent = (ImageView) view.findViewById(R.id.iv_content_vpp);
			final View pbLoading = view.findViewById(R.id.pb_loading_vpp);
			String path = photos.get(position).getOriginalPath();
			// 本地图片要加file://前缀
			if (!path.startsWith("http")) {
				path = "file://" + path;
			}
			// The spinner is hidden on both success and failure, so a broken image never leaves it
			// spinning.
			ImageLoader.getInstance().displayImage(path, ivContent, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					pbLoading.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					pbLoading.setVisibility(View.GONE);
				}
			});
			// The view must be added to the container here, and destroyItem removes the same
			// object.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
