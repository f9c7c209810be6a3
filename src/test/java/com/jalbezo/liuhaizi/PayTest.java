/*
 * Robolectric tests of paying an order on ConfirmOrderActivity, reusing OrderTest's helpers to
 * place orders and to run a payment with Alipay set to paid or unpaid. Whether a pay app is
 * installed decides the path: without one a toast refuses, and with Alipay or WeChat installed the
 * payment runs and its answer returns through a new intent to the same screen. A paid order moves
 * from the unpaid tab to the not-consumed tab and earns points equal to the money paid.
 */
package com.jalbezo.liuhaizi;

import static com.jalbezo.liuhaizi.OrderTest.chooseCoupon;
import static com.jalbezo.liuhaizi.OrderTest.commitScreen;
import static com.jalbezo.liuhaizi.OrderTest.order;
import static com.jalbezo.liuhaizi.OrderTest.pay;
import static com.jalbezo.liuhaizi.OrderTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;
import com.jalbezo.liuhaizi.activity.CommitOrderActivity;
import com.jalbezo.liuhaizi.activity.ConfirmOrderActivity;
import com.jalbezo.liuhaizi.activity.OrderDetailActivity;
import com.jalbezo.liuhaizi.activity.OrdersActivity;
import com.jalbezo.liuhaizi.activity.PurchaseSuccessActivity;
import com.jalbezo.liuhaizi.adapter.order.OrderNoConsumedAdapter;
import com.jalbezo.liuhaizi.adapter.order.OrderNoPayAdapter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 17: pay an order with Alipay or WeChat Pay (billing stand-ins that answer unpaid). */
public class PayTest extends AppTestCase {

	@Test
	public void withoutThePayAppsNothingIsPaid() {
		loginWithPhone();
		ConfirmOrderActivity confirm = start(ConfirmOrderActivity.class, order("1"));
		// No pay app is installed here, so committing with the default Alipay choice only shows
		// the no-Alipay toast; the same holds for WeChat below.
		confirm.findViewById(R.id.btnCommit).performClick();
		waitUntil(() -> confirm.getString(R.string.no_alipay).equals(ShadowToast.getTextOfLatestToast()));

		CheckBox alipay = confirm.findViewById(R.id.cb_alipay);
		CheckBox wxpay = confirm.findViewById(R.id.cb_wxpay);
		// Choosing WeChat first by its row and then by its checkbox must leave only WeChat ticked,
		// since the two choices exclude each other.
		confirm.findViewById(R.id.layout_wxpay).performClick();
		wxpay.performClick();
		assertTrue(wxpay.isChecked() && !alipay.isChecked());
		confirm.findViewById(R.id.btnCommit).performClick();
		waitUntil(() -> confirm.getString(R.string.no_weixin).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void refusedByEachMethodTheOrderStaysUnpaid() throws Exception {
		loginWithPhone();
		ActivityController<ConfirmOrderActivity> c = pay(order("1"), false);
		assertEquals("支付失败: 用户中途取消", ShadowToast.getTextOfLatestToast());

		// With the WeChat package installed, the second attempt reaches WeChat Pay, whose reply
		// comes back as a new intent and reports failure as well.
		installApp("com.tencent.mm");
		c.get().findViewById(R.id.layout_wxpay).performClick();
		c.get().findViewById(R.id.btnCommit).performClick();
		c.newIntent(waitStarted(ConfirmOrderActivity.class));
		assertEquals("支付失败: 未能调起微信支付", ShadowToast.getTextOfLatestToast());

		OrdersActivity orders = start(OrdersActivity.class);
		// Both refusals leave the order in the unpaid tab, still in its unpaid state.
		assertEquals("未支付", text(row(tab(orders, OrderNoPayAdapter.class, 1), 0), R.id.tvOrderState));
	}

	@Test
	public void paidWithAlipayShowsVoucherAndPoints() throws Exception {
		loginWithPhone();
		ActivityController<ConfirmOrderActivity> c = pay(order("1"), true);
		Intent success = waitStarted(PurchaseSuccessActivity.class);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// A paid answer opens the success screen and finishes the confirm screen. The 99 points
		// match the 99.0 paid, and the voucher code is ten characters long.
		assertTrue(c.get().isFinishing());
		PurchaseSuccessActivity purchase = start(PurchaseSuccessActivity.class, success);
		assertEquals("恭喜您购买成功，获得99积分", text(purchase, R.id.tvPaySuccess));
		String voucher = text(purchase, R.id.tvPwd);
		assertEquals(10, voucher.length());

		tap(purchase, "查看订单详情");
		OrderDetailActivity detail = start(OrderDetailActivity.class, waitStarted(OrderDetailActivity.class));
		ListView vouchers = detail.findViewById(R.id.vochers);
		waitUntil(() -> vouchers.getAdapter() != null);
		// The voucher on the success screen must match the first voucher row of the order's
		// detail.
		assertEquals(voucher, text(row(vouchers, 0), R.id.voucher));
		OrdersActivity orders = start(OrdersActivity.class);
		assertEquals("小肥羊火锅(五马街店)", text(row(tab(orders, OrderNoConsumedAdapter.class, 1), 0), R.id.tvProductName));
	}

	@Test
	public void payingAnUnpaidOrderFromTheOrdersTabChargesItsRealPay() throws Exception {
		loginWithPhone();
		CommitOrderActivity commit = commitScreen("1");
		// The 20 coupon on goods 1 makes the real pay 99.00 − 20.00 = 79.00. Paying later from the
		// unpaid tab must charge that amount rather than the total, and the points follow it.
		chooseCoupon(commit, 2);
		commit.findViewById(R.id.btnCommit).performClick();
		waitStarted(ConfirmOrderActivity.class);

		OrdersActivity orders = start(OrdersActivity.class);
		row(tab(orders, OrderNoPayAdapter.class, 1), 0).findViewById(R.id.btnCmd).performClick();
		Intent fromTab = waitStarted(ConfirmOrderActivity.class);
		Bundle buy = fromTab.getBundleExtra("bundle_buy");
		assertEquals("79.00", buy.getString("real_money"));
		assertEquals("99.00", buy.getString("total_money"));
		ConfirmOrderActivity confirm = start(ConfirmOrderActivity.class, fromTab);
		assertEquals("79.00", text(confirm, R.id.tvOrderMoney));

		pay(fromTab, true);
		PurchaseSuccessActivity purchase = start(PurchaseSuccessActivity.class, waitStarted(PurchaseSuccessActivity.class));
		assertEquals("恭喜您购买成功，获得79积分", text(purchase, R.id.tvPaySuccess));
	}

	@Test
	public void paidAnswerTheServerHasNotSeenShowsFailure() {
		loginWithPhone();
		ActivityController<ConfirmOrderActivity> c = Robolectric.buildActivity(ConfirmOrderActivity.class, order("1")).setup();
		// WeChat Pay answers paid before its notice reaches the server, whose status reply has no data
		c.newIntent(new Intent().putExtra("pay_code", 0));
		// A pay_code of 0 alone does not count as paid: the screen's status check with the server
		// fails, and the test waits for the plain failure toast.
		waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
