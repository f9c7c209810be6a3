/*
 * Drives the write-review screen from rating to publishing, checking each refusal toast on the
 * way. It then checks the album selector's tick limit and order, the "+" tile at nine photos,
 * publishing failure, and scaling of a large photo. Images stands in for the MediaStore provider,
 * so the selector's query returns one row per entry of its static paths list; tests that register
 * it clear and refill that list first. Activity results are passed by hand with
 * shadowOf(write).receiveResult. That intent is either the selector's own result or one built from
 * PhotoModel objects. Published reviews are then read back from the stub server's comment list for
 * goods "1".
 */
package com.jalbezo.liuhaizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalbezo.liuhaizi.activity.PhotoSelectorActivity;
import com.jalbezo.liuhaizi.activity.ReviewSuccessActivity;
import com.jalbezo.liuhaizi.activity.WriteCommentActivity;
import com.jalbezo.liuhaizi.model.PhotoModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 21: write a review with photos from the album. */
public class ReviewWriteTest extends AppTestCase {

	/** The device's image library for the selector: the DATA column of the rows the test adds. */
	public static class Images extends ContentProvider {
		/**
		 * Shared by every query on the provider. Its insertion order is the row order the selector
		 * sees, because selection and sort order are ignored.
		 */
		static final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Each row carries a single value, so this only serves a one-column projection.
			// MatrixCursor rejects a row whose length differs from the column count.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String path : paths) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * The selector only reads. insert returns null, and delete and update report zero rows
		 * changed.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Writes a real 64x48 JPEG at quality 90 into the app's files directory, so a chosen photo is
	 * a decodable file that can be uploaded on publish.
	 */
	private static String photo(String name) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Goods "1" is the goods whose comments the publishing test later reads back, and the id the
	 * success screen is expected to carry.
	 */
	private static WriteCommentActivity openWriteComment() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteCommentActivity.class);
		intent.putExtra("goods_id", "1");
		intent.putExtra("goods_title", "小肥羊火锅(五马街店)");
		return start(WriteCommentActivity.class, intent);
	}

	private static GridView grid(Activity activity, int id) {
		// Runs pending work first, so callers that read children with getChildAt see the grid for
		// the current adapter data.
		idle();
		return (GridView) activity.findViewById(id);
	}

	/** Taps the "+" tile, then "album" in the dialog; returns the selector's intent. */
	private static Intent openAlbum(WriteCommentActivity write) {
		GridView photos = grid(write, R.id.gvPhotos);
		// The last child of the photo grid is the "+" tile. Its ivTakePhoto opens the dialog that
		// offers the album.
		photos.getChildAt(photos.getChildCount() - 1).findViewById(R.id.ivTakePhoto).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_album).performClick();
		Intent album = nextStarted();
		assertEquals(PhotoSelectorActivity.class.getName(), album.getComponent().getClassName());
		return album;
	}

	/**
	 * A down and an up at the same instant, 5 pixels from the top. Only x matters: it picks which
	 * star of the rating bar is hit.
	 */
	private static void tapAt(View view, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
	}

	private static String toast() {
		// String.valueOf turns a missing toast into the text "null", so the comparison fails
		// instead of throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reviewWithAlbumPhotosIsPublished() throws Exception {
		// Three real files in the order c, b, a, which becomes the selector's row order 0, 1, 2.
		Images.paths.clear();
		Images.paths.add(photo("c.jpg"));
		Images.paths.add(photo("b.jpg"));
		Images.paths.add(photo("a.jpg"));
		Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
		login();
		WriteCommentActivity write = openWriteComment();
		View publish = write.findViewById(R.id.tvRight);

		// The rating is checked before the text: with neither set, the rating message is shown.
		publish.performClick();
		assertEquals(write.getString(R.string.comment_not_rating), toast());
		View stars = write.findViewById(R.id.rbStar);
		// The right edge lands on the fifth star.
		tapAt(stars, stars.getWidth());
		assertEquals("5星", text(write, R.id.tvStarNum));
		// Child 3 is the fourth star, and one pixel past its left edge selects it, so the rating
		// drops from 5 to 4.
		tapAt(stars, ((android.view.ViewGroup) stars).getChildAt(3).getLeft() + 1);
		assertEquals("4星", text(write, R.id.tvStarNum));
		// With a rating but no text, the empty-text message follows.
		publish.performClick();
		assertEquals(write.getString(R.string.comment_empty_error), toast());
		((EditText) write.findViewById(R.id.etComment)).setText("锅底很香，服务周到");

		Intent album = openAlbum(write);
		// With no photo chosen yet the selector may tick all 9.
		assertEquals(9, album.getIntExtra("key_max", 0));
		PhotoSelectorActivity selector = start(PhotoSelectorActivity.class, album);
		GridView images = grid(selector, R.id.gv_photos_ar);
		assertEquals(3, images.getCount());
		// Positions 0 and 2 are c.jpg and a.jpg. b.jpg is left out, so two pictures should reach
		// the server.
		images.performItemClick(images.getChildAt(0), 0, 0);
		images.performItemClick(images.getChildAt(2), 2, 2);
		selector.findViewById(R.id.layout_right).performClick();
		assertTrue(selector.isFinishing());
		// The selector's result intent is delivered to the write screen by hand.
		shadowOf(write).receiveResult(album, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		// Two chosen photos plus the "+" tile give 3 grid items.
		assertEquals(3, grid(write, R.id.gvPhotos).getCount());

		publish.performClick();
		waitUntil(write::isFinishing);
		assertEquals(write.getString(R.string.comment_success), toast());
		Intent success = nextStarted();
		assertEquals(ReviewSuccessActivity.class.getName(), success.getComponent().getClassName());
		// The second tap set 4 stars, and that rating is handed to the success screen.
		assertEquals(4, success.getIntExtra("my_rating", 0));
		assertEquals("1", success.getStringExtra("goods_id"));

		// Page 1 of 10 comments for goods "1"; the newest is expected first, so index 0 is the
		// review just published.
		JSONObject comment = JSON.parseObject(call(UrlContainer.getGoodsComments("1", 1, 10)))
				.getJSONArray("data").getJSONObject(0);
		assertEquals("锅底很香，服务周到", comment.getString("content"));
		assertEquals(2, comment.getJSONArray("comment_pictures").size());
	}

	@Test
	public void selectorTicksUpToKeyMaxInTapOrder() {
		Images.paths.clear();
		Images.paths.add("/sdcard/DCIM/3.jpg");
		Images.paths.add("/sdcard/DCIM/2.jpg");
		Images.paths.add("/sdcard/DCIM/1.jpg");
		Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoSelectorActivity.class);
		// Multi mode with a limit of 2 picks.
		intent.putExtra(Constants.PHOTO_CHOOSEN_MODE, Constants.PHOTO_CHOOSEN_MODE_MULTI);
		intent.putExtra("key_max", 2);
		PhotoSelectorActivity selector = start(PhotoSelectorActivity.class, intent);
		GridView images = grid(selector, R.id.gv_photos_ar);

		images.performItemClick(images.getChildAt(0), 0, 0);
		images.performItemClick(images.getChildAt(1), 1, 1);
		// Third tick while two are held: the limit toast is shown and 1.jpg is not added.
		images.performItemClick(images.getChildAt(2), 2, 2);
		assertEquals(selector.getString(R.string.max_img_limit_reached), toast());
		// Unticking 3.jpg frees a slot, so re-tapping position 2 now ticks 1.jpg.
		images.performItemClick(images.getChildAt(0), 0, 0);
		images.performItemClick(images.getChildAt(2), 2, 2);
		selector.findViewById(R.id.layout_right).performClick();

		ArrayList<?> photos = (ArrayList<?>) shadowOf(selector).getResultIntent().getSerializableExtra("photos");
		// The result keeps tap order, 2.jpg then 1.jpg, not the rows' order.
		assertEquals(2, photos.size());
		assertEquals("/sdcard/DCIM/2.jpg", ((PhotoModel) photos.get(0)).getOriginalPath());
		assertEquals("/sdcard/DCIM/1.jpg", ((PhotoModel) photos.get(1)).getOriginalPath());
	}

	@Test
	public void nineChosenPhotosDropTheTileAndDeletingBringsItBack() {
		WriteCommentActivity write = openWriteComment();
		Intent album = openAlbum(write);
		ArrayList<PhotoModel> nine = new ArrayList<PhotoModel>();
		// Nine paths that need not exist; only the grid's bookkeeping is checked.
		for (int i = 0; i < 9; i++) {
			nine.add(new PhotoModel("/sdcard/DCIM/" + i + ".jpg"));
		}
		shadowOf(write).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("photos", nine));
		GridView photos = grid(write, R.id.gvPhotos);
		// At nine photos the grid shows exactly nine items, so no "+" tile follows them.
		assertEquals(9, photos.getCount());
		// View type 0 marks the ninth item as a photo rather than the tile.
		assertEquals(0, ((PhotoModel) photos.getItemAtPosition(8)).getViewType());

		// Deleting one photo leaves 8 photos plus the returning "+" tile, so the count stays 9.
		photos.getChildAt(0).findViewById(R.id.ivImage).performClick();
		assertEquals(9, grid(write, R.id.gvPhotos).getCount());
		// The tile being back lets openAlbum tap it again, and the limit is now 9 - 8 = 1.
		assertEquals(1, openAlbum(write).getIntExtra("key_max", 0));
	}

	@Test
	public void publishFailureKeepsTheScreen() {
		login();
		WriteCommentActivity write = openWriteComment();
		View stars = write.findViewById(R.id.rbStar);
		// x = 1 hits the first star, which is enough to pass the rating check.
		tapAt(stars, 1);
		((EditText) write.findViewById(R.id.etComment)).setText("不错");
		// With the stub server stopped, publishing fails; the screen must stay open showing
		// comment_failed.
		server.stop();
		write.findViewById(R.id.tvRight).performClick();
		waitUntil(() -> write.getString(R.string.comment_failed).equals(toast()));
		assertFalse(write.isFinishing());
	}

	/** A large square photo is sent scaled down, as a wide or tall one is. */
	@Test
	public void squarePhotoIsScaledDown() throws Exception {
		// 2000x2000 pixels is larger than the upload size. With equal sides, the scaling must not
		// depend on which side is longer.
		File square = new File(RuntimeEnvironment.getApplication().getFilesDir(), "square.jpg");
		try (FileOutputStream out = new FileOutputStream(square)) {
			Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		login();
		WriteCommentActivity write = openWriteComment();
		tapAt(write.findViewById(R.id.rbStar), 1);
		((EditText) write.findViewById(R.id.etComment)).setText("照片");
		ArrayList<PhotoModel> chosen = new ArrayList<PhotoModel>();
		chosen.add(new PhotoModel(square.getAbsolutePath()));
		// openAlbum is still called to get the request intent that the result answers; the chosen
		// photo is supplied directly.
		shadowOf(write).receiveResult(openAlbum(write), Activity.RESULT_OK, new Intent().putExtra("photos", chosen));
		write.findViewById(R.id.tvRight).performClick();
		waitUntil(write::isFinishing);
		JSONObject comment = JSON.parseObject(call(UrlContainer.getGoodsComments("1", 1, 10))).getJSONArray("data").getJSONObject(0);
		try (InputStream in = new URL(comment.getJSONArray("comment_pictures").getString(0)).openStream()) {
			// The stored picture is fetched from the server and decoded; its width of 1000 shows
			// the 2000-pixel side was halved.
			assertEquals(1000, BitmapFactory.decodeStream(in).getWidth());
		}
	}
}
