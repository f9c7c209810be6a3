/*
 * Tests the wallet screen's rows and the points screen. buyAndPay earns the logged-in user points
 * by creating an order and then posting the payment notice for it directly, so the points test
 * starts with one detail row. That test also points UrlContainer.BASE_URL at an unreachable
 * address for one load and must put it back before its last load.
 */
package com.jalbezo.liuhaizi;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalbezo.liuhaizi.activity.MyCouponActivity;
import com.jalbezo.liuhaizi.activity.MyScoreActivity;
import com.jalbezo.liuhaizi.activity.MyWalletActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 26 (my wallet) and 25 (my points). */
public class WalletTest extends AppTestCase {

	/** The user buys 2 x 15 of goods 4 and Alipay's server reports it paid: 30 points. */
	private static void buyAndPay() throws Exception {
		// The new order's id comes back as data.indent, and it is the out_trade_no that the notice
		// must name.
		JSONObject order = JSON.parseObject(call(UrlContainer.getGenOrderUrl(), "auth_token="
				+ LiuhaiziApp.mUser.accessToken + "&item_id=4&purpose_id=401&count=2"));
		// The notice answers with the plain text success, not JSON.
		assertEquals("success", call(UrlContainer.getAlipayNotifyUrl(), "out_trade_no="
				+ order.getJSONObject("data").getString("indent") + "&trade_status=TRADE_SUCCESS&total_fee=30.00"));
	}

	@Test
	public void walletButtonsOpenPointsAndCouponsAndWelfareIsComing() {
		MyWalletActivity wallet = start(MyWalletActivity.class);
		// Children 1, 2 and 3 of the content root are taken as the points, coupons and welfare
		// rows, so reordering that layout breaks these indexes.
		ViewGroup rows = (ViewGroup) ((ViewGroup) wallet.findViewById(android.R.id.content)).getChildAt(0);
		rows.getChildAt(1).performClick();
		assertEquals(MyScoreActivity.class.getName(), nextStarted().getComponent().getClassName());
		rows.getChildAt(2).performClick();
		assertEquals(MyCouponActivity.class.getName(), nextStarted().getComponent().getClassName());
		rows.getChildAt(3).performClick();
		assertEquals("正在建设中，敬请期待", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myPointsShowTheTotalAndTheDetailsThenNoMore() throws Exception {
		login();
		buyAndPay();
		MyScoreActivity scores = start(MyScoreActivity.class);
		TextView total = (TextView) scores.findViewById(R.id.tvTotalScore);
		waitUntil(() -> "30".equals(total.getText().toString()));
		ListView list = (ListView) scores.findViewById(R.id.lvScores);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("购买县前头鱼丸店", text(row, R.id.tvMyScoreTitle));
		assertEquals("+30", text(row, R.id.tvMyScore));

		String base = UrlContainer.BASE_URL;
		// Port 1 on localhost refuses the connection, so the next page fails: the error must show
		// only as a toast, with the network error view kept hidden while rows are shown.
		UrlContainer.BASE_URL = "http://127.0.0.1:1/";
		scores.onFooterRefresh(null);
		waitUntil(() -> "加载出错啦".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, scores.findViewById(R.id.network_error).getVisibility());
		// With the URL back, page 2 has no details, so the no-more-data toast shows and the one
		// row stays.
		UrlContainer.BASE_URL = base;
		scores.onFooterRefresh(null);
		waitUntil(() -> scores.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void myPointsWithoutAValidLoginShowTheNetworkError() {
		// There is no login first, so the request has no valid token and the screen must fall back
		// to the error view and a total of 0.
		MyScoreActivity scores = start(MyScoreActivity.class);
		waitUntil(() -> scores.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, scores.findViewById(R.id.network_error).getVisibility());
		assertEquals("0", text(scores, R.id.tvTotalScore));
	}
}
