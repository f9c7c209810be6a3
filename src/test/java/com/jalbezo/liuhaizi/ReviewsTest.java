/*
 * Tests the goods review list and the user's own review list against the stub server: paging,
 * refresh, empty and error views, picture preview and the link back to the goods. Reviews are
 * created through the server's write-comment API with writeComment, which sends the logged-in
 * user's token, so those tests call login() first. Failures are produced by pointing
 * UrlContainer.BASE_URL at port 1 on loopback or by stopping the server; the base is restored
 * before a request that must succeed. A pull of -300 is a pull-up that loads the next page, and
 * +300 a pull-down that reloads page 1.
 */
package com.jalbezo.liuhaizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.jalbezo.liuhaizi.activity.DetailActivity;
import com.jalbezo.liuhaizi.activity.MyReviewActivity;
import com.jalbezo.liuhaizi.activity.PhotoPreviewActivity;
import com.jalbezo.liuhaizi.activity.ReviewActivity;
import com.jalbezo.liuhaizi.activity.UserCenterActivity;
import com.jalbezo.liuhaizi.model.Comment;
import java.io.IOException;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22 and 23: all reviews of a goods, my reviews; job 13 from a review's picture. */
public class ReviewsTest extends AppTestCase {

	/** Job 22: ten reviews a page; pull-up appends the next page (a failed pull keeps the list), then "没有更多数据了"; pull-down reloads page 1. */
	@Test
	public void reviewsPageAndRefresh() throws Exception {
		login();
		// Ten reviews fill page 1 exactly. The server also holds two reviews of its own for goods
		// "1", so there are 12 in all and page 2 has 2.
		for (int i = 1; i <= 10; i++) {
			writeComment("1", "review" + i);
		}
		ReviewActivity a = openReviews("1");
		ListView list = (ListView) a.findViewById(R.id.lvReviews);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		// Newest first, so the last written review heads the list.
		assertEquals("review10", comment(list, 0).comment);

		String base = UrlContainer.BASE_URL;
		UrlContainer.BASE_URL = "http://127.0.0.1:1/";
		// A pull-up that cannot reach the server shows the same end-of-data toast and leaves the
		// error view hidden, keeping the 10 rows.
		pull(a.findViewById(R.id.reiviewPullRefreshView), -300);
		waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.network_error).getVisibility());
		UrlContainer.BASE_URL = base;
		// Clears the toast from the failed pull, so the wait below needs a new toast.
		ShadowToast.reset();
		pull(a.findViewById(R.id.reiviewPullRefreshView), -300);
		// Page 2 adds the server's two reviews: 10 + 2 = 12. Index 11 is its oldest.
		waitUntil(() -> list.getAdapter().getCount() == 12);
		assertEquals("周末人有点多，要排队", comment(list, 11).comment);
		// A third pull-up finds nothing more and the count stays 12.
		pull(a.findViewById(R.id.reiviewPullRefreshView), -300);
		waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, list.getAdapter().getCount());

		// Pull-down replaces the list with page 1 again, back to 10 rows headed by review10.
		pull(a.findViewById(R.id.reiviewPullRefreshView), 300);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		assertEquals("review10", comment(list, 0).comment);
	}

	/** Job 22: a goods without reviews shows the empty view; a failed request the error view and "加载失败". */
	@Test
	public void reviewsEmptyAndFailure() {
		// Goods "4" has no reviews: the empty layout replaces the pull view.
		ReviewActivity empty = openReviews("4");
		waitUntil(() -> empty.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, empty.findViewById(R.id.reiviewPullRefreshView).getVisibility());

		// Every request now fails, so the list screen shows its error view and "加载失败".
		UrlContainer.BASE_URL = "http://127.0.0.1:1/";
		ReviewActivity failed = openReviews("1");
		waitUntil(() -> failed.findViewById(R.id.network_error).getVisibility() == View.VISIBLE);
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
	}

	/** Job 13 from a review: a tapped picture opens the preview of that review's pictures at it. */
	@Test
	public void reviewPictureOpensPreview() {
		ReviewActivity a = openReviews("3");
		ListView list = (ListView) a.findViewById(R.id.lvReviews);
		// Goods "3" has a single review whose pictures are checked.
		waitUntil(() -> list.getChildCount() == 1);
		ViewGroup images = (ViewGroup) list.getChildAt(0).findViewById(R.id.layout_Images);
		assertEquals(View.VISIBLE, images.getVisibility());
		// That review has two pictures, so the third image slot is hidden.
		assertEquals(View.GONE, images.getChildAt(2).getVisibility());
		// Tapping the second picture passes both pictures and position 1.
		images.getChildAt(1).performClick();
		Intent preview = nextStarted();
		assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(2, ((ArrayList<?>) preview.getSerializableExtra("photos")).size());
		assertEquals(1, preview.getIntExtra("position", -1));
		PhotoPreviewActivity p = start(PhotoPreviewActivity.class, preview);
		// The preview counter shows position + 1 over the total: 1 + 1 = 2 of 2.
		assertEquals("2/2", text(p, R.id.tv_percent_app));
	}

	/** Job 23: from the user centre (login needed), my reviews list what I wrote; the goods row opens its detail. */
	@Test
	public void myReviewsShowWhatIWrote() throws Exception {
		UserCenterActivity center = start(UserCenterActivity.class);
		// Before login the row shows the login hint and starts nothing.
		view(center, "my_review").performClick();
		assertEquals(center.getString(R.string.my_login_hint), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		login();
		// Goods "2" is shown as 老街鱼火锅 in the user's list.
		writeComment("2", "fish");
		view(center, "my_review").performClick();
		Intent intent = nextStarted();
		assertEquals(MyReviewActivity.class.getName(), intent.getComponent().getClassName());
		MyReviewActivity a = start(MyReviewActivity.class, intent);
		ListView list = (ListView) a.findViewById(R.id.lvMyReviews);
		waitUntil(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("老街鱼火锅", text(row, R.id.tvProductName));
		assertEquals("fish", text(row, R.id.tvComment));

		pull(a.findViewById(R.id.myReiviewPullRefreshView), -300);
		// One review is below a full page, so pull-up reports "没有更多数据", without the "了" of the
		// goods review list.
		waitUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
		// The goods row opens the detail of the goods the review was written for.
		row.findViewById(R.id.layoutGoProductDetail).performClick();
		Intent detail = nextStarted();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("goods_id"));
	}

	/** Job 23: a user who wrote nothing sees the empty view. */
	@Test
	public void myReviewsEmpty() {
		login();
		MyReviewActivity a = start(MyReviewActivity.class);
		waitUntil(() -> a.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
		// A user with no reviews gets the empty layout instead of the pull view.
		assertEquals(View.GONE, a.findViewById(R.id.myReiviewPullRefreshView).getVisibility());
	}

	private static ReviewActivity openReviews(String goodsId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class).putExtra("goods_id", goodsId);
		return start(ReviewActivity.class, intent);
	}

	private static Comment comment(ListView list, int position) {
		// Reads the adapter rather than a row view, so positions not laid out on screen (such as
		// 11) can be checked.
		return (Comment) list.getAdapter().getItem(position);
	}

	/** A review written through the stub server's own API, as the app's write-comment screen posts it. */
	private static void writeComment(String goodsId, String content) throws IOException {
		// A form body with a fixed score of 4. The token is that of the user set by login(), so
		// login() must come first.
		call(UrlContainer.getWriteComment(goodsId), "auth_token=" + LiuhaiziApp.mUser.accessToken + "&score=4&content=" + content);
	}

	/** Job 23: after a failed load-more, retry shows page 1 again and the next pull appends page 2. */
	@Test
	public void myReviewsLoadMoreFailureThenRetry() throws Exception {
		login();
		// Eleven reviews: 10 on page 1 and 1 on page 2.
		for (int i = 1; i <= 11; i++) {
			writeComment("1", "mine" + i);
		}
		MyReviewActivity a = start(MyReviewActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lvMyReviews);
		View pullView = a.findViewById(R.id.myReiviewPullRefreshView);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		pull(pullView, -300);
		waitUntil(() -> list.getAdapter().getCount() == 11);
		String base = UrlContainer.BASE_URL;
		UrlContainer.BASE_URL = "http://127.0.0.1:1/";
		pull(pullView, -300);
		// On this screen a failed pull-up shows the error view, unlike the goods review list.
		waitUntil(() -> a.findViewById(R.id.network_error).getVisibility() == View.VISIBLE);
		UrlContainer.BASE_URL = base;
		a.findViewById(R.id.network_error).performClick();
		// Tapping the error view reloads from page 1: 10 rows headed by the newest, mine11.
		waitUntil(() -> list.getAdapter().getCount() == 10);
		assertEquals("mine11", comment(list, 0).comment);
		pull(pullView, -300);
		// The next pull-up fetches page 2 again, so the page count restarted with the retry.
		waitUntil(() -> list.getAdapter().getCount() == 11);
	}
}
