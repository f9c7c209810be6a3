/*
 * Robolectric tests of ordering: opening the order screen from a goods page, choosing combo,
 * count, coupon and date, then listing, deleting, viewing and refunding orders. The static helpers
 * at the bottom chain screens by hand: a click records the intent an activity asked to start,
 * waitStarted yields it, start builds the next activity from it, and shadowOf(...).receiveResult
 * hands a result back to the caller. Server answers arrive asynchronously, so most checks go
 * through waitUntil rather than reading at once. pay flips a static field of PayTask by reflection
 * and clears it again in a finally block; commitScreen, order, chooseCoupon, tab and pay are
 * shared with PayTest.
 */
package com.jalbezo.liuhaizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import com.alipay.sdk.app.PayTask;
import com.jalbezo.liuhaizi.activity.ApplyRefundActivity;
import com.jalbezo.liuhaizi.activity.ChooseDateActivity;
import com.jalbezo.liuhaizi.activity.CommitOrderActivity;
import com.jalbezo.liuhaizi.activity.ConfirmOrderActivity;
import com.jalbezo.liuhaizi.activity.DetailActivity;
import com.jalbezo.liuhaizi.activity.MyCouponActivity;
import com.jalbezo.liuhaizi.activity.MyWalletActivity;
import com.jalbezo.liuhaizi.activity.OrderDetailActivity;
import com.jalbezo.liuhaizi.activity.OrdersActivity;
import com.jalbezo.liuhaizi.activity.VerifyPhoneActivity;
import com.jalbezo.liuhaizi.adapter.order.OrderNoConsumedAdapter;
import com.jalbezo.liuhaizi.adapter.order.OrderNoPayAdapter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 (place an order), 18 (my orders), 19 (order detail), 20 (refund), 24 (my coupons). */
public class OrderTest extends AppTestCase {

	@Test
	public void placeOrderWithComboCountAndCoupon() {
		loginWithPhone();
		CommitOrderActivity commit = commitScreen("1");
		assertEquals("99.0元", text(commit, R.id.tvTotalMoney));
		GridView grid = commit.findViewById(R.id.gvCombo);
		// Goods 1 opens with its first combo at 99.0 and a count of one; picking the second combo
		// sets the unit price to 188.0, and ivAdd raises the count to 2, so the total becomes
		// 188.0 × 2 = 376.0.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("188.0", text(commit, R.id.tvPrice));
		commit.findViewById(R.id.ivAdd).performClick();
		assertEquals("376.0元", text(commit, R.id.tvTotalMoney));
		chooseCoupon(commit, 2);
		assertEquals("20元", text(commit, R.id.tvVouchers));

		// The bundle sent to ConfirmOrderActivity carries the 20 coupon taken off the total, 376.0
		// − 20.0 = 356.00 real money, while total_money keeps the on-screen text with its unit.
		commit.findViewById(R.id.btnCommit).performClick();
		Bundle buy = waitStarted(ConfirmOrderActivity.class).getBundleExtra("bundle_buy");
		assertEquals("102", buy.getString("combo_id"));
		assertEquals(2, buy.getInt("buy_count"));
		assertTrue(buy.getBoolean("is_use_coupon"));
		assertEquals("20.0", buy.getString("coupon_money"));
		assertEquals("356.00", buy.getString("real_money"));
		assertEquals("376.0元", buy.getString("total_money"));
	}

	@Test
	public void countStaysBetweenOneAndHundred() {
		loginWithPhone();
		CommitOrderActivity commit = commitScreen("5");
		GridView grid = commit.findViewById(R.id.gvCombo);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		EditText count = commit.findViewById(R.id.etOrderCount);
		// For goods 5 the second combo costs 119.7 / 3 = 39.9. An empty or zero count is reset to
		// 1, ivMinus does not go below 1, and 150 is capped at 100 with a toast, giving 100 × 39.9
		// = 3990.0.
		count.setText("3");
		assertEquals("119.7元", text(commit, R.id.tvTotalMoney));
		count.setText("");
		assertEquals("1", count.getText().toString());
		count.setText("0");
		assertEquals("1", count.getText().toString());
		commit.findViewById(R.id.ivMinus).performClick();
		assertEquals("1", count.getText().toString());
		count.setText("150");
		assertEquals(commit.getString(R.string.error_order_count_limit), ShadowToast.getTextOfLatestToast());
		assertEquals("100", count.getText().toString());
		assertEquals("3990.0元", text(commit, R.id.tvTotalMoney));
	}

	@Test
	public void couponMustStayBelowTheTotal() {
		loginWithPhone();
		CommitOrderActivity commit = commitScreen("4");
		// At a count of 2 the 20 coupon applies. Dropping back to 1 cancels it with a toast, and
		// choosing it again at 1 is refused, so both times the vouchers line falls back to its
		// default text.
		commit.findViewById(R.id.ivAdd).performClick();
		chooseCoupon(commit, 2);
		assertEquals("20元", text(commit, R.id.tvVouchers));
		commit.findViewById(R.id.ivMinus).performClick();
		assertEquals("优惠券不满足使用条件，已经取消", ShadowToast.getTextOfLatestToast());
		assertEquals(commit.getString(R.string.order_vouchers), text(commit, R.id.tvVouchers));
		chooseCoupon(commit, 2);
		assertEquals("当前票券不可用！", ShadowToast.getTextOfLatestToast());
		assertEquals(commit.getString(R.string.order_vouchers), text(commit, R.id.tvVouchers));
	}

	@Test
	public void chosenDateIsShown() {
		loginWithPhone();
		CommitOrderActivity commit = commitScreen("1");
		commit.findViewById(R.id.layout_choose_date).performClick();
		Intent request = waitStarted(ChooseDateActivity.class);
		// The date screen is built from the recorded request. Its right-hand button answers with
		// today's date, which is handed back to the order screen as an activity result.
		ChooseDateActivity choose = start(ChooseDateActivity.class, request);
		choose.findViewById(R.id.layout_right).performClick();
		shadowOf(commit).receiveResult(request, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals(LocalDate.now().toString(), text(commit, R.id.tvDate));
	}

	@Test
	public void withoutBoundPhoneTheBindDialogOpens() {
		// login without a bound phone keeps the commit button disabled and raises the bind dialog.
		// Its left button opens phone verification, and its right one closes the order screen.
		login();
		CommitOrderActivity commit = commitScreen("1");
		assertFalse(commit.findViewById(R.id.btnCommit).isEnabled());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_left_button).performClick();
		waitStarted(VerifyPhoneActivity.class);
		dialog.findViewById(R.id.dialog_right_button).performClick();
		assertTrue(commit.isFinishing());
	}

	@Test
	public void ordersByTabAndDelete() throws IOException {
		loginWithPhone();
		// Three unpaid orders are placed, then two are changed behind the list's back. Deleting
		// all three then meets one missing order and one no longer deletable, and each case gets
		// its own toast.
		order("1");
		String paidElsewhere = orderId(order("2"));
		String deletedElsewhere = orderId(order("4"));
		OrdersActivity orders = start(OrdersActivity.class);
		ListView unpaid = tab(orders, OrderNoPayAdapter.class, 3);
		assertEquals("老街鱼火锅", text(row(unpaid, 1), R.id.tvProductName));

		// meanwhile Alipay's server reports one paid, and another device deletes one
		call(UrlContainer.getAlipayNotifyUrl(), "trade_status=TRADE_SUCCESS&out_trade_no=" + paidElsewhere);
		call(UrlContainer.getDeleteOrderUrl(LiuhaiziApp.mUser.accessToken, deletedElsewhere));
		// layout_right toggles edit mode. Its label changes while editing and changes back once
		// the delete has run.
		orders.findViewById(R.id.layout_right).performClick();
		assertEquals("取消", text(orders, R.id.tvRight));
		for (int i = 0; i < 3; i++) {
			row(unpaid, i).findViewById(R.id.cbFlag).performClick();
		}
		orders.findViewById(R.id.btnDelete).performClick();
		assertEquals("编辑", text(orders, R.id.tvRight));
		waitUntil(() -> ShadowToast.showedToast(orders.getString(R.string.no_such_order))
				&& ShadowToast.showedToast(orders.getString(R.string.can_not_delete_order)));

		// Without this wait the reopened screen could be served the cached reply and still show
		// the old orders.
		sleepPastListCache();
		OrdersActivity again = start(OrdersActivity.class);
		// Only the order paid elsewhere remains, alone in the not-consumed tab, where the edit
		// button is hidden; the unpaid tab shows the empty message.
		tab(again, OrderNoConsumedAdapter.class, 1);
		again.findViewById(R.id.tabNotComsumedOrder).performClick();
		assertEquals(View.INVISIBLE, again.findViewById(R.id.layout_right).getVisibility());
		ListView unpaidAgain = list(again, OrderNoPayAdapter.class);
		waitUntil(() -> again.getString(R.string.empty).equals(message(unpaidAgain)));
	}

	@Test
	public void orderDetailShowsVouchersAndRefundOnlyWhenRefundable() throws Exception {
		loginWithPhone();
		// Two of goods 4 are bought and paid, so the detail lists two unconsumed vouchers, with
		// the adapter counting one row more, and shows the refund button. An unpaid order's detail
		// hides that button.
		Intent confirm = order("4", 2);
		pay(confirm, true);
		OrdersActivity orders = start(OrdersActivity.class);
		row(tab(orders, OrderNoConsumedAdapter.class, 1), 0).performClick();
		OrderDetailActivity detail = start(OrderDetailActivity.class, waitStarted(OrderDetailActivity.class));
		ListView vouchers = detail.findViewById(R.id.vochers);
		waitUntil(() -> vouchers.getAdapter() != null);
		assertEquals("县前头鱼丸店", text(detail, R.id.productName));
		assertEquals("2", text(detail, R.id.orderCount));
		assertEquals(2 + 1, vouchers.getAdapter().getCount());
		assertEquals("未消费", text(row(vouchers, 0), R.id.voucher_status));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.refund).getVisibility());

		OrderDetailActivity unpaid = start(OrderDetailActivity.class, detailIntent(orderId(order("1"))));
		waitUntil(() -> !text(unpaid, R.id.productName).isEmpty());
		assertEquals(View.GONE, unpaid.findViewById(R.id.refund).getVisibility());
	}

	@Test
	public void refundAndItsRefusals() throws Exception {
		loginWithPhone();
		Intent confirm = order("1");
		pay(confirm, true);
		// The same paid order is refunded twice: the first time succeeds and shows one item at
		// 99.00, and the second is refused as already refunded. An unpaid order's id and the id
		// "0" are refused with their own messages.
		OrderDetailActivity detail = start(OrderDetailActivity.class, detailIntent(orderId(confirm)));
		waitUntil(() -> !text(detail, R.id.productName).isEmpty());
		detail.findViewById(R.id.refund).performClick();
		Intent refund = waitStarted(ApplyRefundActivity.class);
		String numAndMoney = detail.getString(R.string.order_item_num_and_money, "1", "99.00");
		assertEquals(numAndMoney, text(refund(refund, null, "退款成功"), R.id.tvNumAndMoney));
		refund(refund, null, detail.getString(R.string.has_reund_order));
		refund(refund, orderId(order("2")), detail.getString(R.string.can_not_redund_order));
		refund(refund, "0", detail.getString(R.string.no_such_order));
	}

	@Test
	public void myCouponsFromTheWallet() {
		// The wallet entry opens a list of three coupons, the first worth 5 and the third worth
		// 20; chooseCoupon's row 2 picks that 20 coupon.
		login();
		MyWalletActivity wallet = start(MyWalletActivity.class);
		tap(wallet, "现金券");
		MyCouponActivity coupons = start(MyCouponActivity.class, waitStarted(MyCouponActivity.class));
		ListView list = coupons.findViewById(R.id.lvCoupon);
		waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("5", text(row(list, 0), R.id.tvAccount));
		assertEquals("20", text(row(list, 2), R.id.tvAccount));
	}

	/** Applies for the refund on ApplyRefundActivity (with another order id if given), waits for the answer. */
	private static ApplyRefundActivity refund(Intent intent, String orderId, String answer) {
		// The intent is copied so that the caller's request stays unchanged for the later calls
		// that put in another order id.
		Intent i = new Intent(intent);
		if (orderId != null) {
			i.putExtra("order_id", orderId);
		}
		ApplyRefundActivity refund = start(ApplyRefundActivity.class, i);
		refund.findViewById(R.id.btnApplyRefund).performClick();
		// The screen finishes as soon as the button is pressed, and the server's answer arrives
		// later as a toast, which is what the test waits for.
		assertTrue(refund.isFinishing());
		waitUntil(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
		return refund;
	}

	private static Intent detailIntent(String orderId) {
		return new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("order_id", orderId);
	}

	/** Picks the coupon at this row on MyCouponActivity, opened by the order screen for its result. */
	static void chooseCoupon(CommitOrderActivity commit, int position) {
		// The coupon list is opened for a result. A row click picks that coupon and finishes the
		// list, and the result is then delivered back through the shadow.
		commit.findViewById(R.id.layout_coupon).performClick();
		Intent request = waitStarted(MyCouponActivity.class);
		MyCouponActivity coupons = start(MyCouponActivity.class, request);
		ListView list = coupons.findViewById(R.id.lvCoupon);
		// Waiting for three rows makes sure the coupon list has loaded before a row is clicked.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		list.performItemClick(row(list, position), position, position);
		assertTrue(coupons.isFinishing());
		shadowOf(commit).receiveResult(request, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
	}

	/** The order-list fragment of OrdersActivity that uses this adapter, once it shows count rows. */
	static ListView tab(OrdersActivity orders, Class<?> adapter, int count) {
		ListView list = list(orders, adapter);
		waitUntil(() -> list.getAdapter().getCount() == count);
		return list;
	}

	/**
	 * Depth-first search from v: returns the first ListView whose adapter is of the given class,
	 * or null if no view below matches.
	 */
	private static ListView list(View v, Class<?> adapter) {
		if (v instanceof ListView && adapter.isInstance(((ListView) v).getAdapter())) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i), adapter);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static ListView list(Activity a, Class<?> adapter) {
		return list(a.getWindow().getDecorView(), adapter);
	}

	/** The text of the message box that stands in for this order list (empty, no login, ...). */
	private static String message(ListView list) {
		// The message box is looked up two levels above the list, in the container it shares with
		// it. When the box is hidden, an empty string is returned so that callers can compare
		// directly.
		View box = ((View) list.getParent().getParent()).findViewById(R.id.messageBox);
		return box.getVisibility() == View.VISIBLE ? text(box, R.id.messageText1) : "";
	}

	/** The order-list reply is cached by the xUtils stand-in for 200 ms (OrderFragment). */
	private static void sleepPastListCache() {
		try {
			// 250 ms leaves 50 ms beyond the 200 ms cache, so the next list request is answered
			// afresh.
			Thread.sleep(250);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the order screen as DetailActivity's buy button does, for a logged-in user. */
	static CommitOrderActivity commitScreen(String goodsId) {
		Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		DetailActivity detail = start(DetailActivity.class, detailIntent.putExtra("goods_id", goodsId));
		// Buy is pressed only once the goods page has loaded and shows its container. The order
		// screen counts as ready when its price text is filled.
		waitUntil(() -> detail.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.btnBuy).performClick();
		CommitOrderActivity commit = start(CommitOrderActivity.class, waitStarted(CommitOrderActivity.class));
		waitUntil(() -> !text(commit, R.id.tvPrice).isEmpty());
		return commit;
	}

	/** Places an order of the first combo; returns the intent that opens ConfirmOrderActivity. */
	static Intent order(String goodsId, int count) {
		CommitOrderActivity commit = commitScreen(goodsId);
		((EditText) commit.findViewById(R.id.etOrderCount)).setText(String.valueOf(count));
		commit.findViewById(R.id.btnCommit).performClick();
		return waitStarted(ConfirmOrderActivity.class);
	}

	static Intent order(String goodsId) {
		return order(goodsId, 1);
	}

	private static String orderId(Intent confirm) {
		// The order id is read from the bundle that the commit sent to ConfirmOrderActivity.
		return confirm.getBundleExtra("bundle_buy").getString("order_id");
	}

	/**
	 * Pays on ConfirmOrderActivity with Alipay (installed), the Alipay stand-in set to paid or not
	 * (test only), and hands the result to the screen as Android does for a singleTop activity.
	 */
	static ActivityController<ConfirmOrderActivity> pay(Intent confirm, boolean paid) throws Exception {
		// With the Alipay package installed, the screen takes the Alipay path instead of the
		// no-Alipay toast checked in PayTest.
		installApp("com.eg.android.AlipayGphone");
		ActivityController<ConfirmOrderActivity> c = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm).setup();
		setAlipayPaid(paid);
		try {
			c.get().findViewById(R.id.btnCommit).performClick();
			// Paying asks for ConfirmOrderActivity again; newIntent hands that intent to the
			// existing instance, and the finally block resets paid so that later payments answer
			// unpaid.
			c.newIntent(waitStarted(ConfirmOrderActivity.class));
		} finally {
			setAlipayPaid(false);
		}
		return c;
	}

	private static void setAlipayPaid(boolean paid) throws ReflectiveOperationException {
		// paid is static, so it is set with a null target rather than on an instance.
		Field f = PayTask.class.getDeclaredField("paid");
		f.setAccessible(true);
		f.setBoolean(null, paid);
	}

	@Test
	public void ticksClearedByATabChangeStayClearedInTheNextEdit() {
		loginWithPhone();
		order("1");
		OrdersActivity orders = start(OrdersActivity.class);
		ListView unpaid = tab(orders, OrderNoPayAdapter.class, 1);
		// A row is ticked in edit mode, then the tab is changed away and back. When edit mode is
		// entered again, the row must be unticked.
		orders.findViewById(R.id.layout_right).performClick();
		row(unpaid, 0).findViewById(R.id.cbFlag).performClick();
		orders.findViewById(R.id.tabComsumedOrder).performClick();
		orders.findViewById(R.id.tabNotPayOrder).performClick();
		orders.findViewById(R.id.layout_right).performClick();
		assertFalse(((CheckBox) row(unpaid, 0).findViewById(R.id.cbFlag)).isChecked());
	}

	@Test
	public void loadMoreAnsweredAfterTheOrdersScreenIsGone() {
		loginWithPhone();
		order("1");
		ActivityController<OrdersActivity> c = Robolectric.buildActivity(OrdersActivity.class).setup();
		// The header is the pull layout's first child, and its hidden top margin is kept for
		// comparison. The layout is then pulled up by the height of its last child to ask for
		// more.
		ViewGroup pull = (ViewGroup) tab(c.get(), OrderNoPayAdapter.class, 1).getParent();
		View header = pull.getChildAt(0);
		int hidden = ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin;
		pull(pull, -pull.getChildAt(pull.getChildCount() - 1).getHeight());
		// The screen is destroyed before the load-more reply comes back, and that reply must still
		// return the header to its hidden margin.
		c.pause().stop().destroy();
		waitUntil(() -> ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin == hidden);
	}
}
