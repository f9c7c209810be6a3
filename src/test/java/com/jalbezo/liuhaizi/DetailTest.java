/*
 * Exercises the goods detail page and the favourite flows against the stub server. Each test opens
 * an activity, waits for its background load through openDetail or waitUntil, and checks views,
 * toasts and the intents the app starts. Intents are read with nextStarted, which pops the
 * application shadow's queue. Tests that log in therefore discard one intent right after login(),
 * so later reads see only what follows. Favourites are checked both on the static
 * LiuhaiziApp.mUser and on the server itself, by calling the favourites URL directly, and they are
 * seeded the same way through the toggle URL.
 */
package com.jalbezo.liuhaizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import com.jalbezo.liuhaizi.activity.CommitOrderActivity;
import com.jalbezo.liuhaizi.activity.DetailActivity;
import com.jalbezo.liuhaizi.activity.LoginActivity;
import com.jalbezo.liuhaizi.activity.MyFavoriteActivity;
import com.jalbezo.liuhaizi.activity.PhotoPreviewActivity;
import com.jalbezo.liuhaizi.activity.ReviewActivity;
import com.jalbezo.liuhaizi.activity.SubCategoryActivity;
import com.jalbezo.liuhaizi.activity.UserCenterActivity;
import com.jalbezo.liuhaizi.model.Merchandise;
import com.jalbezo.liuhaizi.model.PhotoModel;
import com.jalbezo.liuhaizi.widget.AbSlidingPlayView;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 15: goods detail, call, navigation, photo preview, favourites and my favourites. */
public class DetailTest extends AppTestCase {

	/** Job 10: the detail shows the goods, its comments and related goods, and hands the combos to the order. */
	@Test
	public void detailShowsGoods() {
		DetailActivity a = openDetail("1");
		assertEquals("小肥羊火锅(五马街店)", text(a, R.id.tvMerchandiseName));
		assertEquals("￥99.0", text(a, R.id.tvDiscountPrice));
		assertEquals("￥128.0", text(a, R.id.tvOrigPrice));
		assertEquals("温州市鹿城区五马街18号", text(a, R.id.tvAdress));
		assertEquals("评价（2）", text(a, R.id.tvCommentNum));
		// getChildCount counts the rows the list has laid out, not adapter items, so both comments
		// are actually shown.
		assertEquals(2, ((ListView) a.findViewById(R.id.lvCommentList)).getChildCount());
		assertFalse(((CheckBox) a.findViewById(R.id.cbFavorite)).isChecked());

		ListView related = (ListView) a.findViewById(R.id.lvRelated);
		assertEquals(4, related.getChildCount());
		// The first related item is goods 2, and a tap opens a new detail page for it.
		related.performItemClick(null, 0, 0);
		Intent next = nextStarted();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("goods_id"));

		a.findViewById(R.id.layout_all_comment).performClick();
		next = nextStarted();
		assertEquals(ReviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("goods_id"));

		// Buying needs a logged-in user. The discarded intent keeps the next read on the one the
		// buy button starts.
		login();
		nextStarted();
		a.findViewById(R.id.btnBuy).performClick();
		next = nextStarted();
		assertEquals(CommitOrderActivity.class.getName(), next.getComponent().getClassName());
		// The combos reach the order page as a serializable ArrayList; goods 1 has two of them.
		assertEquals(2, ((ArrayList<?>) next.getSerializableExtra("combos")).size());
	}

	/** Job 10: a failed request or an unknown goods shows the network error view; a tap on it retries. */
	@Test
	public void detailErrorViewAndRetry() {
		String base = UrlContainer.BASE_URL;
		// Nothing is expected to listen on port 1 of the loopback address, so the load fails. The
		// real base URL is saved so the retry can use it.
		UrlContainer.BASE_URL = "http://127.0.0.1:1/";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("goods_id", "3");
		DetailActivity a = start(DetailActivity.class, intent);
		View error = a.findViewById(R.id.network_error);
		waitUntil(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.layout_container).getVisibility());

		// The tap retries with the restored base URL. The content shows, the error view hides, and
		// goods 3's name appears.
		UrlContainer.BASE_URL = base;
		error.performClick();
		waitUntil(() -> a.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals("华侨饭店自助晚餐", text(a, R.id.tvMerchandiseName));

		// The same intent is reused with an id the server does not know, and that also ends on the
		// error view.
		intent.putExtra("goods_id", "999");
		DetailActivity unknown = start(DetailActivity.class, intent);
		waitUntil(() -> unknown.findViewById(R.id.network_error).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, unknown.findViewById(R.id.layout_container).getVisibility());
	}

	/** Job 11: the call row asks first; 确定 dials the merchant, 取消 doesn't. */
	@Test
	public void callMerchantAfterConfirm() {
		DetailActivity a = openDetail("1");
		a.findViewById(R.id.layout_call).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定拨打商家电话吗？", text(dialog, R.id.dialog_content));
		// In this dialog the left button cancels: the dialog closes and nothing is dialled.
		dialog.findViewById(R.id.dialog_left_button).performClick();
		assertFalse(dialog.isShowing());
		assertNull(nextStarted());

		a.findViewById(R.id.layout_call).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// The right button confirms, and the dial intent carries the merchant's number as a tel:
		// URI.
		dialog.findViewById(R.id.dialog_right_button).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0577-88260001", dial.getDataString());
	}

	/** Job 12: without a map app the user is told so; a map app gets the geo: intent. */
	@Test
	public void navigateToShop() {
		DetailActivity a = openDetail("1");
		// No activity handles geo: yet, so the app only toasts and starts nothing.
		a.findViewById(R.id.layout_navigation).performClick();
		assertEquals(a.getString(R.string.error_have_no_map), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		// A map activity is registered with a VIEW, DEFAULT and geo filter, so that the next tap
		// finds an app to resolve to.
		ComponentName map = new ComponentName("com.example.map", "com.example.map.MapActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("geo");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(map);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(map, filter);
		a.findViewById(R.id.layout_navigation).performClick();
		Intent geo = nextStarted();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The URI carries latitude and longitude to four decimals and the URI-encoded address as
		// its q parameter.
		assertEquals("geo:28.0150,120.6590?q=" + Uri.encode("温州市鹿城区五马街18号"), geo.getData().toString());
	}

	/** Job 13: a tapped picture opens the preview at that picture; the preview shows n/m and pages. */
	@Test
	public void photoPreviewFromDetail() {
		DetailActivity a = openDetail("1");
		AbSlidingPlayView pictures = (AbSlidingPlayView) a.findViewById(R.id.mAbSlidingPlayView);
		// Tapping the second picture passes position 1 along with all three photos.
		pictures.mListViews.get(1).performClick();
		Intent intent = nextStarted();
		assertEquals(PhotoPreviewActivity.class.getName(), intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<PhotoModel> photos = (ArrayList<PhotoModel>) intent.getSerializableExtra("photos");
		assertEquals(3, photos.size());
		assertTrue(photos.get(1).getOriginalPath().endsWith("/files/goods2.png"));
		assertEquals(1, intent.getIntExtra("position", -1));

		PhotoPreviewActivity preview = start(PhotoPreviewActivity.class, intent);
		TextView percent = (TextView) preview.findViewById(R.id.tv_percent_app);
		// The counter is position plus one over the count: position 1 of 3 shows 2/3, and moving
		// to page 2 shows 3/3.
		assertEquals("2/3", percent.getText().toString());
		ViewPager pager = (ViewPager) preview.findViewById(R.id.vp_base_app);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals("3/3", percent.getText().toString());
	}

	/** Job 14 on Detail: logged out → login; offline → reverted; logged in → the server toggles and the count moves. */
	@Test
	public void detailFavoriteToggle() throws Exception {
		DetailActivity a = openDetail("1");
		CheckBox favorite = (CheckBox) a.findViewById(R.id.cbFavorite);
		// When logged out, a tap opens the login page, toasts, and leaves the box unchecked.
		favorite.performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(a.getString(R.string.login_to_favor), ShadowToast.getTextOfLatestToast());
		assertFalse(favorite.isChecked());

		login();
		nextStarted();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the app count as offline; the network before is kept so it
		// can be restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		favorite.performClick();
		assertEquals("请连网重试", ShadowToast.getTextOfLatestToast());
		assertFalse(favorite.isChecked());

		shadowOf(cm).setActiveNetworkInfo(network);
		favorite.performClick();
		// The toggle completes in the background. After the success toast, both the user's count
		// and the server's own list show goods 1.
		waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(favorite.isChecked());
		assertEquals("1", LiuhaiziApp.mUser.favorite_num);
		assertTrue(call(UrlContainer.getUserFavorites(LiuhaiziApp.mUser.accessToken, 1)).contains("\"item_id\":\"1\""));

		favorite.performClick();
		waitUntil(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(favorite.isChecked());
		assertEquals("0", LiuhaiziApp.mUser.favorite_num);
		// Once the favourite is removed, the server's list has no item_id at all.
		assertFalse(call(UrlContainer.getUserFavorites(LiuhaiziApp.mUser.accessToken, 1)).contains("\"item_id\""));
	}

	/** Job 14 on a list row (MerchandiseAdapter): the server's action sets the heart; an unknown token asks to log in. */
	@Test
	public void listRowFavoriteToggle() {
		login();
		nextStarted();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubCategoryActivity.class).putExtra("category_id", "1");
		SubCategoryActivity a = start(SubCategoryActivity.class, intent);
		ListView list = (ListView) a.findViewById(R.id.lvMerchandise);
		// The wait is for laid-out rows, not just an adapter, so that getChildAt(0) exists.
		waitUntil(() -> list.getChildCount() > 0);
		CheckBox heart = (CheckBox) list.getChildAt(0).findViewById(R.id.cbFavorite);
		Merchandise goods = (Merchandise) list.getAdapter().getItem(0);

		heart.performClick();
		waitUntil(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(heart.isChecked() && goods.favorite);
		// No log line may contain the access token, even though the token is used in the request.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(LiuhaiziApp.mUser.accessToken)));
		assertEquals("1", LiuhaiziApp.mUser.favorite_num);

		heart.performClick();
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(heart.isChecked() || goods.favorite);
		assertEquals("0", LiuhaiziApp.mUser.favorite_num);

		// a token the server no longer knows (e.g. after a server restart)
		LiuhaiziApp.mUser.accessToken = "expired";
		heart.performClick();
		waitUntil(() -> a.getString(R.string.login_to_favor).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(heart.isChecked());
		assertEquals("0", LiuhaiziApp.mUser.favorite_num);
	}

	/** Job 15: from the user centre, my favourites: edit, tick, delete, until the empty view shows. */
	@Test
	public void myFavoritesBatchDelete() throws Exception {
		UserCenterActivity center = start(UserCenterActivity.class);
		// When logged out, my favourites only toasts the login hint and starts nothing.
		view(center, "my_favorite").performClick();
		assertEquals(center.getString(R.string.my_login_hint), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		login();
		// Favourites 3 and 5 are seeded directly on the server through the toggle URL, for the
		// token login() obtained.
		call(UrlContainer.getToggleFavorate("3", LiuhaiziApp.mUser.accessToken));
		call(UrlContainer.getToggleFavorate("5", LiuhaiziApp.mUser.accessToken));
		nextStarted();
		view(center, "my_favorite").performClick();
		Intent intent = nextStarted();
		assertEquals(MyFavoriteActivity.class.getName(), intent.getComponent().getClassName());

		MyFavoriteActivity a = start(MyFavoriteActivity.class, intent);
		ListView list = (ListView) a.findViewById(R.id.lvFavorite);
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals("万达影城(鹿城店)", text(list.getChildAt(0), R.id.tvName));

		// layout_right switches to edit mode and shows the delete bar. The idle lets the list
		// redraw before a row is ticked.
		a.findViewById(R.id.layout_right).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_delete).getVisibility());
		idle();
		// In edit mode a row tap ticks the row, and delete removes the ticked goods on the server
		// and then from the list.
		list.getChildAt(0).performClick();
		a.findViewById(R.id.btnDelete).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("华侨饭店自助晚餐", ((Merchandise) list.getAdapter().getItem(0)).name);

		idle();
		// The list shows the price without decimals, unlike the detail page's ￥99.0.
		assertEquals("￥168", text(list.getChildAt(0), R.id.tvDiscPrice));
		list.getChildAt(0).performClick();
		a.findViewById(R.id.btnDelete).performClick();
		// Deleting the last row shows the empty view, hides the delete bar, and leaves the server
		// with no favourites.
		waitUntil(() -> a.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.layout_delete).getVisibility());
		assertFalse(call(UrlContainer.getUserFavorites(LiuhaiziApp.mUser.accessToken, 1)).contains("\"item_id\""));
	}

	/** Job 15 after paging: a second page appends; a row deleted then goes from the list shown. */
	@Test
	public void myFavoritesDeleteAfterPaging() throws Exception {
		login();
		// Eleven favourites are more than the first page of ten, so the remaining one must come
		// from a second page.
		for (int id = 1; id <= 11; id++) {
			call(UrlContainer.getToggleFavorate(String.valueOf(id), LiuhaiziApp.mUser.accessToken));
		}
		MyFavoriteActivity a = start(MyFavoriteActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lvFavorite);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		// A pull of -300 scrolls to the end and drags up, which loads more. A second pull finds
		// nothing and toasts.
		pull(a.findViewById(R.id.mPullRefreshView), -300);
		waitUntil(() -> list.getAdapter().getCount() == 11);
		pull(a.findViewById(R.id.mPullRefreshView), -300);
		waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));

		a.findViewById(R.id.layout_right).performClick();
		// Selecting row 0 and idling makes child 0 the first adapter row again before it is
		// ticked.
		list.setSelection(0);
		idle();
		list.getChildAt(0).performClick();
		a.findViewById(R.id.btnDelete).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 10);
		// After the first row is deleted from the appended list, ten rows remain, and the next
		// goods moves to the top.
		assertEquals("指尖美甲", ((Merchandise) list.getAdapter().getItem(0)).name);
		assertEquals(View.GONE, a.findViewById(R.id.layout_empty).getVisibility());
	}

	/**
	 * The detail page loads in the background; visible content is the sign the goods arrived, so
	 * each caller gets a loaded page.
	 */
	private DetailActivity openDetail(String goodsId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("goods_id", goodsId);
		DetailActivity a = start(DetailActivity.class, intent);
		waitUntil(() -> a.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE);
		return a;
	}
}
