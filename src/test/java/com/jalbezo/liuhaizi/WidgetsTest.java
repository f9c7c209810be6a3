/*
 * Checks the pull-to-refresh thresholds of the home, category and find lists, and the city list's
 * order and search. Each pull test reads the header or footer height of the pull view. It pulls
 * one pixel short of that height, which must change nothing, and then the full height, which must
 * reload or load the next page. The city tests run either with the server's list stored by
 * SplashActivity or without it, so that the bundled list is used.
 */
package com.jalbezo.liuhaizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.jalbezo.liuhaizi.activity.CityListActivity;
import com.jalbezo.liuhaizi.activity.FindActivity;
import com.jalbezo.liuhaizi.activity.HomeActivity;
import com.jalbezo.liuhaizi.activity.SplashActivity;
import com.jalbezo.liuhaizi.activity.SubCategoryActivity;
import com.jalbezo.liuhaizi.model.CityItem;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The widget rules the browsing jobs rest on: pull thresholds and the city list's pinyin order and search. */
public class WidgetsTest extends AppTestCase {

	@Test
	public void homePullsPastFooterToLoadMoreAndPastHeaderToReload() {
		HomeActivity home = start(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.lvGuessULike);
		waitUntil(() -> list.getAdapter() != null && list.getCount() == 11);
		ViewGroup pull = (ViewGroup) home.findViewById(R.id.mPullRefreshView);
		int header = pull.getChildAt(0).getHeight();
		int footer = pull.getChildAt(pull.getChildCount() - 1).getHeight();

		// Negative distances pull up from the bottom; settle gives a wrongly sent request time to
		// land before the count is read.
		pull(pull, -(footer - 1));
		settle();
		assertEquals(11, list.getCount());
		// The full footer height loads page 2: 11 rows become 13, with no toast.
		pull(pull, -footer);
		waitUntil(() -> list.getCount() == 13);
		assertNull(ShadowToast.getTextOfLatestToast());
		// Page 3 is empty, so the only effect is the no-more-data toast.
		pull(pull, -footer);
		waitUntil(() -> home.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));

		// Pulls down mirror this: header-1 keeps the 13 rows, and the full header reloads page 1,
		// which brings the count back to 11.
		pull(pull, header - 1);
		settle();
		assertEquals(13, list.getCount());
		pull(pull, header);
		waitUntil(() -> list.getCount() == 11);
	}

	@Test
	public void categoryPullsDownToReloadAndUpToTheEnd() {
		SubCategoryActivity category = start(SubCategoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SubCategoryActivity.class).putExtra("category_id", "1"));
		ListView list = (ListView) category.findViewById(R.id.lvMerchandise);
		waitUntil(() -> list.getAdapter() != null);
		// The adapter is kept to tell a reload by identity: a reload must install a new adapter,
		// and a short pull must keep this one.
		ListAdapter first = list.getAdapter();
		ViewGroup pull = (ViewGroup) category.findViewById(R.id.pullRefreshView);
		int header = pull.getChildAt(0).getHeight();

		pull(pull, header - 1);
		settle();
		assertSame(first, list.getAdapter());
		pull(pull, header);
		waitUntil(() -> list.getAdapter() != first);

		// One pull up past the footer finds no second page, and the count stays 2.
		pull(pull, -pull.getChildAt(pull.getChildCount() - 1).getHeight());
		waitUntil(() -> category.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getCount());
	}

	@Test
	public void findPullsUpUntilNoMoreData() {
		FindActivity find = start(FindActivity.class);
		ListView list = (ListView) find.findViewById(R.id.lvNearby);
		waitUntil(() -> list.getCount() == 3);
		ViewGroup pull = (ViewGroup) find.findViewById(R.id.mPullRefreshView);
		int footer = pull.getChildAt(pull.getChildCount() - 1).getHeight();

		pull(pull, -(footer - 1));
		settle();
		assertNull(ShadowToast.getTextOfLatestToast());
		pull(pull, -footer);
		waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, list.getCount());
	}

	@Test
	public void cityListSortsByPinyinAndSearchesByPinyinOrName() {
		start(SplashActivity.class);
		// SplashActivity stores the server's city list in the citys_data preference. The city list
		// is started only after that, so it shows the server's five cities.
		waitUntil(() -> !TextUtils.isEmpty(ShareePrefUtil.getPreferenceString("citys_data")));
		CityListActivity cities = start(CityListActivity.class);
		ListView list = (ListView) cities.findViewById(R.id.listview);
		assertEquals("北京 杭州 宁波 上海 温州", names(list));
		StringBuilder sections = new StringBuilder();
		// Position 0 is the header. Read in order, the visible section letters must give the
		// cities' initials, B H N S W.
		for (int i = 1; i < list.getCount(); i++) {
			TextView section = (TextView) row(list, i).findViewById(R.id.sectionTextView);
			if (section.getVisibility() == View.VISIBLE) {
				sections.append(section.getText());
			}
		}
		assertEquals("BHNSW", sections.toString());

		EditText search = (EditText) cities.findViewById(R.id.input_search_query);
		// pinyin anywhere in the name's: HANGzhou, sHANGhai
		search.setText("hang");
		waitUntil(() -> "杭州 上海".equals(names(list)));
		search.setText("州");
		waitUntil(() -> "杭州 温州".equals(names(list)));
		// In the filtered list 温州 is at position 2, after the header and 杭州. Clicking it stores
		// the city with code 1 and finishes the activity.
		list.performItemClick(null, 2, 2);
		assertEquals("温州", GpsUtils.getCurrentCity());
		assertEquals("1", GpsUtils.getCurrentCityCode());
		assertTrue(cities.isFinishing());
	}

	@Test
	public void cityListWithoutServerDataSortsTheBundledCities() {
		CityListActivity cities = start(CityListActivity.class);
		ListView list = (ListView) cities.findViewById(R.id.listview);
		// More than 300 rows shows that the bundled list is in use. From position 1 on, no full
		// name may sort after the next one.
		assertTrue(list.getCount() > 300);
		for (int i = 2; i < list.getCount(); i++) {
			String before = ((CityItem) list.getItemAtPosition(i - 1)).getFullName();
			String after = ((CityItem) list.getItemAtPosition(i)).getFullName();
			assertTrue(before + " > " + after, before.compareTo(after) <= 0);
		}
		// place-name readings of characters with several: chengDU, CHONGqing
		EditText search = (EditText) cities.findViewById(R.id.input_search_query);
		search.setText("chengdu");
		waitUntil(() -> "成都".equals(names(list)));
		search.setText("chongqing");
		waitUntil(() -> "重庆".equals(names(list)));
	}

	/** The city names the list shows after its header, space-separated. */
	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 1; i < list.getCount(); i++) {
			names.append(i > 1 ? " " : "").append(((CityItem) list.getItemAtPosition(i)).getNickName());
		}
		return names.toString();
	}

	/** Gives a request that should not have been sent the time to answer. */
	private static void settle() {
		// Ten rounds of idle() and a 20 ms sleep, about 200 ms in all, run before the test reads a
		// value that must not have changed.
		for (int i = 0; i < 10; i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
