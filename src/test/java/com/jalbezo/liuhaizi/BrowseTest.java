/*
 * Drives the app's browsing screens under Robolectric against the stub server that AppTestCase
 * starts for each test. Each test starts an activity and lets worker threads and the main looper
 * run through waitUntil. It then checks views, toasts, started intents and the preference and
 * GpsUtils state the app leaves. Network and location come from the ConnectivityManager and
 * LocationManager shadows through setNetwork and locateAt. Failures come from stopping the server;
 * restartServer brings it back and must repoint UrlContainer.BASE_URL, because the new server
 * takes a new free port. The private helpers pick, ids and title read SubCategoryActivity's
 * headers, popups and goods list.
 */
package com.jalbezo.liuhaizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalbezo.liuhaizi.activity.CityListActivity;
import com.jalbezo.liuhaizi.activity.DetailActivity;
import com.jalbezo.liuhaizi.activity.FindActivity;
import com.jalbezo.liuhaizi.activity.HomeActivity;
import com.jalbezo.liuhaizi.activity.SearchActivity;
import com.jalbezo.liuhaizi.activity.SplashActivity;
import com.jalbezo.liuhaizi.activity.SubCategoryActivity;
import com.jalbezo.liuhaizi.activity.WebActivity;
import com.jalbezo.liuhaizi.model.Merchandise;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;
import com.jalbezo.liuhaizi.widget.AbSlidingPlayView;
import com.jalbezo.liuhaizi.widget.TextViewRorateable;
import android.support.v4.view.ViewPager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Jobs 5 to 9 and 36: city, home, search, category, find tab and web pages. */
public class BrowseTest extends AppTestCase {

	@Test
	public void homeOpensCityListWhoseHotCitySetsTheCurrentCity() {
		// The splash screen is started only to fill the citys_data preference, and the wait
		// returns once that value is non-empty, so the city data is in place before HomeActivity
		// is built.
		start(SplashActivity.class);
		waitUntil(() -> !TextUtils.isEmpty(ShareePrefUtil.getPreferenceString("citys_data")));
		// The controller is kept rather than using start(), so that the home page can be paused
		// and resumed later, as it is when the user comes back from the city list.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		assertEquals("温州", text(home, R.id.tvCity));

		home.findViewById(R.id.layout_choose_city).performClick();
		// performClick starts the next activity at once; nextStarted pops that intent, and the
		// same intent then starts CityListActivity the way the app asked for it.
		Intent intent = nextStarted();
		assertEquals(CityListActivity.class.getName(), intent.getComponent().getClassName());
		CityListActivity cities = start(CityListActivity.class, intent);
		AdapterView<?> hot = (AdapterView<?>) cities.findViewById(R.id.gvHotCities);
		// This taps the hot-city grid at position 1 with id 1, which the assertions below expect
		// to be 杭州 with city code 2; the list finishes itself at once.
		hot.performItemClick(null, 1, 1);
		assertTrue(cities.isFinishing());
		// Coming back from the list is replayed by pausing and resuming the home controller, and
		// the chosen city is checked only after this.
		controller.pause().resume();
		assertEquals("杭州", text(home, R.id.tvCity));
		assertEquals("2", GpsUtils.getCurrentCityCode());

		// With mShowCityList false, the same tap must start nothing; the only effect is a toast.
		LiuhaiziApp.mShowCityList = false;
		home.findViewById(R.id.layout_choose_city).performClick();
		assertNull(nextStarted());
		assertEquals("更多城市，敬请期待", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cityListLocationLabelLocatesTheCity() {
		// The coordinates 30.27, 120.16 are the ones the assertions expect to resolve to 杭州 with
		// code 2.
		locateAt(30.27, 120.16);
		CityListActivity cities = start(CityListActivity.class);
		ListView all = cities.findViewById(R.id.listview);
		// This is a raw tap at x=60, y=10, near the top of the full list. Then one second of
		// looper time passes, so any delayed tap handling runs, and the activity must still be
		// open: a tap there picks no city.
		long t = SystemClock.uptimeMillis();
		all.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 10, 0));
		all.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 60, 10, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(cities.isFinishing());
		// The label changes to the locating text at once, inside the click, before any location
		// result is handled.
		cities.findViewById(R.id.tvLocation_tips).performClick();
		assertEquals("正在定位...", text(cities, R.id.tvLocation_tips));
		// The lookup runs off the main thread, so the test polls until the label shows the located
		// city. Only then are GpsUtils' city and code checked.
		waitUntil(() -> "杭州".equals(text(cities, R.id.tvLocation_tips)));
		assertEquals("杭州", GpsUtils.getCurrentCity());
		assertEquals("2", GpsUtils.getCurrentCityCode());
	}

	@Test
	public void homeOffersTheLocatedCityUntilDeclinedForTheDay() {
		// The flag is static, and another test in this class sets it to false, so it is set here
		// instead of assumed.
		LiuhaiziApp.mShowCityList = true;
		locateAt(30.27, 120.16);
		HomeActivity home = start(HomeActivity.class);
		// The offer dialog comes only after the location is resolved in the background, so the
		// test polls for it.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.is_change_to_your_current_city), text(dialog, R.id.dialog_content));
		// The left button accepts the offer, and the located city and its code become current.
		dialog.findViewById(R.id.dialog_left_button).performClick();
		assertEquals("杭州", text(home, R.id.tvCity));
		assertEquals("2", GpsUtils.getCurrentCityCode());

		// This second location is the one the test later expects to be stored as 北京 in
		// current_real_city.
		locateAt(40.0, 116.47);
		start(HomeActivity.class);
		// The test polls for a dialog other than the first, which is the new offer for the second
		// location.
		waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
		Dialog declined = ShadowDialog.getLatestDialog();
		// The right button declines.
		declined.findViewById(R.id.dialog_right_button).performClick();
		// Removing the stored located city makes the next home page locate again; the wait below
		// sees it stored anew.
		ShareePrefUtil.removePrefrenceKey("current_real_city");
		start(HomeActivity.class);
		waitUntil(() -> "北京".equals(ShareePrefUtil.getPreferenceString("current_real_city")));
		// The latest dialog is still the declined one, so no offer was shown after the decline
		// even though the city was located and stored again.
		assertSame(declined, ShadowDialog.getLatestDialog());
	}

	@Test
	public void homeBannersAndMenusOpenTheirTargets() {
		HomeActivity home = start(HomeActivity.class);
		ListView guesses = (ListView) home.findViewById(R.id.lvGuessULike);
		// The guess list is loaded asynchronously; 11 is the row count the stub server serves.
		waitUntil(() -> guesses.getAdapter() != null && guesses.getAdapter().getCount() == 11);

		AbSlidingPlayView banners = (AbSlidingPlayView) home.findViewById(R.id.mAbSlidingPlayView);
		// The ViewPager is the first child of AbSlidingPlayView.
		ViewPager pager = (ViewPager) banners.getChildAt(0);
		// Each five seconds of looper time moves the auto-play one page: from 0 to 1, then, with
		// the two banners checked here, back to 0.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, pager.getCurrentItem());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, pager.getCurrentItem());
		// mListViews holds the banner views. The first opens goods 1, and the second opens the
		// event page under the current BASE_URL.
		banners.mListViews.get(0).performClick();
		assertStarted(DetailActivity.class, "goods_id", "1");
		banners.mListViews.get(1).performClick();
		assertStarted(WebActivity.class, "intent_key_url", UrlContainer.BASE_URL + "files/event.html");

		// 丽人 is the fourth menu, with the menu id 4 (issue 5: the id, not the position)
		AdapterView<?> menus = (AdapterView<?>) home.findViewById(R.id.gvCategories);
		// The id passed is the adapter's own getItemId(3), so the listener gets the id the real
		// grid would pass, not just the position.
		menus.performItemClick(null, 3, menus.getAdapter().getItemId(3));
		assertStarted(SubCategoryActivity.class, "category_id", "4");
		// The sixth menu, at position 5, opens the same event web page instead of a category.
		menus.performItemClick(null, 5, menus.getAdapter().getItemId(5));
		assertStarted(WebActivity.class, "intent_key_url", UrlContainer.BASE_URL + "files/event.html");

		// row() has the adapter build a fresh view for row 2, and a click on that view alone must
		// open goods 2.
		row(guesses, 2).performClick();
		assertStarted(DetailActivity.class, "goods_id", "2");
	}

	@Test
	public void homeOfflineShowsNoNetworkUntilRetriedOnline() {
		// The network that was active before is kept, so it can be put back for the retry.
		NetworkInfo online = setNetwork(null);
		HomeActivity home = start(HomeActivity.class);
		// The offline toast and the message box are checked right after start, with no wait,
		// because they are shown during startup.
		assertEquals(home.getString(R.string.err_no_network), ShadowToast.getTextOfLatestToast());
		View box = home.findViewById(R.id.messageBox);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(home.getString(R.string.err_no_network), text(home, R.id.messageText1));

		// Putting the network back and tapping the message box retries the load. The box hides
		// once the guess list shows with an adapter.
		setNetwork(online);
		box.performClick();
		ListView guesses = (ListView) home.findViewById(R.id.lvGuessULike);
		waitUntil(() -> guesses.getVisibility() == View.VISIBLE && guesses.getAdapter() != null);
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void homeOfflineShowsTheCachedPage() {
		// The first, online start is only there to fill the cache; the has_home_cache preference
		// marks when it is written.
		start(HomeActivity.class);
		waitUntil(() -> ShareePrefUtil.getPreferenceBoolean("has_home_cache", false));
		setNetwork(null);
		// This second home page starts offline. It still toasts the error but shows the 11 cached
		// guess rows, with no message box.
		HomeActivity home = start(HomeActivity.class);
		assertEquals(home.getString(R.string.err_no_network), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, home.findViewById(R.id.messageBox).getVisibility());
		assertEquals(11, ((ListView) home.findViewById(R.id.lvGuessULike)).getCount());
	}

	@Test
	public void homeSearchBarOpensSearchLayout() {
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.layout_search).performClick();
		Intent intent = nextStarted();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		SearchActivity search = start(SearchActivity.class, intent);
		// The search field is looked up by name, because only the layout declares its id.
		assertTrue(view(search, "etSearch") != null);
	}

	@Test
	public void categoryOpensOnItsIdAndSortsAsTheServerSorts() {
		// a finger's tap leaves the screen in touch mode, where the popup lists take no focus
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Category id 1 opens 美食 with its sub-category 火锅 and the default sort, and the list holds
		// goods 1 and 2 in that order.
		SubCategoryActivity category = start(SubCategoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SubCategoryActivity.class).putExtra("category_id", "1"));
		ListView list = (ListView) category.findViewById(R.id.lvMerchandise);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("美食", title(category, R.id.layout_title));
		assertEquals("火锅", title(category, R.id.layout_subcategory));
		assertEquals("默认排序", title(category, R.id.layout_sort));
		assertEquals(Arrays.asList("1", "2"), ids(list));

		// 最新发布 (sort 4): the newer goods first
		pick(category, R.id.layout_sort, 3);
		assertEquals("最新发布", title(category, R.id.layout_sort));
		// The header text changes at once, but the list reloads from the server, so the test polls
		// until the goods are newest first.
		waitUntil(() -> ids(list).equals(Arrays.asList("2", "1")));
		// 小吃快餐 keeps the sort
		pick(category, R.id.layout_subcategory, 2);
		assertEquals("小吃快餐", title(category, R.id.layout_subcategory));
		// A new sub-category reloads with the sort still set to newest first.
		waitUntil(() -> ids(list).equals(Arrays.asList("12", "4")));
		// 电影 from the title's grid goes to its first sub-category
		pick(category, R.id.layout_title, 1);
		assertEquals("电影", title(category, R.id.layout_title));
		assertEquals("影院", title(category, R.id.layout_subcategory));
		// Picking 电影 also resets the sub-category header to that category's first entry, and the
		// list reloads.
		waitUntil(() -> ids(list).equals(Arrays.asList("6", "5")));

		// The first row now holds goods 6, and tapping it opens that goods' detail.
		row(list, 0).performClick();
		assertStarted(DetailActivity.class, "goods_id", "6");
	}

	@Test
	public void categoryWithoutIdOpensTheFirstAndShowsEmpty() {
		// current_city is stored as name:code; the test expects city code 4 to have no goods.
		ShareePrefUtil.putPreferenceString("current_city", "北京:4");
		// With no category_id extra, the page falls back to the first category.
		SubCategoryActivity category = start(SubCategoryActivity.class);
		View empty = category.findViewById(R.id.layout_empty);
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("美食", title(category, R.id.layout_title));
		// When the empty view shows, the pull-to-refresh list is hidden.
		assertEquals(View.GONE, category.findViewById(R.id.pullRefreshView).getVisibility());
	}

	@Test
	public void categoryOfflineHidesTheTitle() {
		// Offline at start, the page toasts and keeps the title invisible, and the test does not
		// wait.
		setNetwork(null);
		SubCategoryActivity category = start(SubCategoryActivity.class);
		assertEquals(category.getString(R.string.err_no_network), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, category.findViewById(R.id.layout_title).getVisibility());
	}

	@Test
	public void categoryFailureRetriesTheMenu() throws Exception {
		// Stopping the server before start makes the first menu request fail, so the error view
		// and the refresh-error toast appear.
		server.stop();
		SubCategoryActivity category = start(SubCategoryActivity.class);
		View error = category.findViewById(R.id.network_error);
		waitUntil(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(category.getString(R.string.err_refresh), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, category.findViewById(R.id.layout_title).getVisibility());

		// The retry needs a live server; BASE_URL must change too, because the new server has a
		// new port.
		restartServer();
		// Tapping the error view requests the menu again, and the title becomes visible once the
		// list has an adapter.
		error.performClick();
		ListView list = (ListView) category.findViewById(R.id.lvMerchandise);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("美食", title(category, R.id.layout_title));
		assertEquals(View.VISIBLE, category.findViewById(R.id.layout_title).getVisibility());
	}

	@Test
	public void findEntriesOpenWebPages() {
		FindActivity find = start(FindActivity.class);
		ListView list = (ListView) find.findViewById(R.id.lvNearby);
		// The find page serves three entries, and the test polls because they load in the
		// background.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		View row = row(list, 0);
		// The row's image and each of its sub-items open the same guide page.
		row.findViewById(R.id.ivImage).performClick();
		assertStarted(WebActivity.class, "intent_key_url", UrlContainer.BASE_URL + "files/guide.html");
		ViewGroup subItems = (ViewGroup) row.findViewById(R.id.layout_subitem_container);
		assertEquals(2, subItems.getChildCount());
		subItems.getChildAt(1).performClick();
		assertStarted(WebActivity.class, "intent_key_url", UrlContainer.BASE_URL + "files/guide.html");
	}

	@Test
	public void findFirstPageFailureShowsErrorViewThatRetries() throws Exception {
		// As in the category test, the find page's first request fails while the server is
		// stopped, and the error view shows.
		server.stop();
		FindActivity find = start(FindActivity.class);
		View error = find.findViewById(R.id.network_error);
		waitUntil(() -> error.getVisibility() == View.VISIBLE);

		restartServer();
		error.performClick();
		ListView list = (ListView) find.findViewById(R.id.lvNearby);
		waitUntil(() -> list.getAdapter().getCount() == 3);
		// After a successful retry, the error view is hidden again.
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void webPageLoadsItsUrlAndNothingWhenEmpty() {
		String url = UrlContainer.BASE_URL + "files/guide.html";
		WebActivity web = start(WebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("intent_key_url", url));
		// The WebView shadow records the last URL loaded, which must be the extra as it was
		// passed.
		assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		web = start(WebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("intent_key_url", ""));
		// With an empty URL extra, nothing is loaded, so the shadow reports null.
		assertNull(shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** A new stub server after the test stopped the first, the app pointed at it. */
	private void restartServer() throws java.io.IOException {
		// Port 0 asks for any free port, so BASE_URL is rebuilt from the port the new server
		// reports.
		server = StubServer.start(0);
		UrlContainer.BASE_URL = "http://127.0.0.1:" + server.getPort() + "/";
	}

	/** Gives Robolectric's GPS provider a fix. */
	private static void locateAt(double lat, double lng) {
		// Only the provider's cached last-known location is set, and no update goes to listeners;
		// simulateLocation in cityListLocatesOnceWithoutACachedFix does the pushing.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Sets the active network (null: offline) and returns the one before. */
	private static NetworkInfo setNetwork(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current value is read before the change so that the caller can restore it. It may be
		// null if no network was active.
		NetworkInfo before = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return before;
	}

	/** Taps a TextViewRorateable and picks a row of the popup it opens. */
	private static void pick(SubCategoryActivity category, int header, int position) {
		category.findViewById(header).performClick();
		idle();
		// The idle lets the popup show. Its content is either the list itself or a FrameLayout
		// with the list as its first child.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		AdapterView<?> list = (AdapterView<?>) (content instanceof FrameLayout ? ((FrameLayout) content).getChildAt(0) : content);
		// The position is passed as the row id as well.
		list.performItemClick(null, position, position);
	}

	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		// A null adapter yields an empty list instead of throwing, so ids() can be polled by
		// waitUntil before the first load.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			ids.add(((Merchandise) list.getAdapter().getItem(i)).id);
		}
		return ids;
	}

	private static String title(SubCategoryActivity category, int id) {
		return ((TextViewRorateable) category.findViewById(id)).getText().toString();
	}

	private static void assertStarted(Class<?> cls, String key, String value) {
		// nextStarted pops the queue, so each call checks the next intent the app started after
		// the one before.
		Intent intent = nextStarted();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		assertEquals(value, intent.getStringExtra(key));
	}

	@Test
	public void cityListLocatesOnceWithoutACachedFix() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled, but no last-known location is set, so the app must wait for a
		// live update.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		CityListActivity cities = start(CityListActivity.class);
		cities.findViewById(R.id.tvLocation_tips).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.27);
		fix.setLongitude(120.16);
		// simulateLocation sends the location to the registered listeners, and the test polls
		// until it resolves to 杭州.
		shadowOf(lm).simulateLocation(fix);
		waitUntil(() -> "杭州".equals(GpsUtils.getCurrentCity()));
		fix.setLatitude(40.0);
		fix.setLongitude(116.47);
		// A second location, far away, is sent after the first was used. The current city stays
		// 杭州, so later updates change nothing.
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals("杭州", GpsUtils.getCurrentCity());
	}

	@Test
	public void cityRowTappedWhileTheNextSearchRunsIsTheCityShown() throws Exception {
		CityListActivity cities = start(CityListActivity.class);
		ListView list = cities.findViewById(R.id.listview);
		EditText search = cities.findViewById(R.id.input_search_query);
		search.setText("杭州");
		// The search filters in the background; 杭州 yields two rows, and row 1 is the one tapped
		// later.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		search.setText("杭州西");
		// the search has run off the main thread, and its list is not shown yet
		while (shadowOf(getMainLooper()).isIdle()) {
			Thread.sleep(10);
		}
		// The tap lands on the row as shown. The city chosen must be that row's 杭州, not a row from
		// the pending result.
		list.performItemClick(null, 1, 1);
		assertTrue(cities.isFinishing());
		assertEquals("杭州", GpsUtils.getCurrentCity());
	}

	@Test
	public void categoryWithMoreSubCategoriesThanTheScreenHoldsPicksTheLast() throws Exception {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// The server's private data field is reached by reflection and changed before the activity
		// starts, so the first menu request already sees the extra entries. Each test gets a new
		// server, so the change ends with the test.
		Field data = StubServer.class.getDeclaredField("data");
		data.setAccessible(true);
		JSONArray subs = ((JSONObject) data.get(server)).getJSONArray("categories").getJSONObject(0).getJSONArray("childrens");
		// This adds 17 sub-categories with ids 14 to 120 and names 分类4 to 分类20. After the three
		// the first category already has, position 19 is the last row, 分类20.
		for (int i = 4; i <= 20; i++) {
			subs.add(new JSONObject().fluentPut("id", "1" + i).fluentPut("name", "分类" + i));
		}
		SubCategoryActivity category = start(SubCategoryActivity.class);
		ListView list = (ListView) category.findViewById(R.id.lvMerchandise);
		waitUntil(() -> list.getAdapter() != null);
		pick(category, R.id.layout_subcategory, 19);
		assertEquals("分类20", title(category, R.id.layout_subcategory));
	}
}
