/*
 * Drives the account screens under Robolectric against the stub server and checks the screens, the
 * toasts and the shared LiuhaiziApp state. Before each test, System.out is routed through a
 * TeeStream so that the SMS codes the stub prints are kept in a buffer, and smsCode() reads the
 * newest one back for a phone. After each test the real stream is put back. Flows that need a
 * logged-in user go through LoginActivity started from the caller's own intent. Because
 * Robolectric does not deliver activity results by itself, tests hand the login result back with
 * receiveResult().
 */
package com.jalbezo.liuhaizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import com.jalbezo.liuhaizi.activity.CommitOrderActivity;
import com.jalbezo.liuhaizi.activity.DetailActivity;
import com.jalbezo.liuhaizi.activity.LoginActivity;
import com.jalbezo.liuhaizi.activity.MainActivity;
import com.jalbezo.liuhaizi.activity.MyWalletActivity;
import com.jalbezo.liuhaizi.activity.OrdersActivity;
import com.jalbezo.liuhaizi.activity.RenameActivity;
import com.jalbezo.liuhaizi.activity.UserCenterActivity;
import com.jalbezo.liuhaizi.activity.UserInfoActivity;
import com.jalbezo.liuhaizi.activity.VerifyPhoneActivity;
import com.jalbezo.liuhaizi.model.User;
import com.jalbezo.liuhaizi.utils.UserDataManager;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 27, 28, 29: login, the phone, the user centre, user info and logout, rename. */
public class AccountTest extends AppTestCase {
	/**
	 * The real stream, kept so restoreConsole() can put it back after the test.
	 */
	private PrintStream out;
	/**
	 * Gathers everything printed during one test; JUnit makes a new instance per test, so codes
	 * from earlier tests are not in it.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	/** The stub server prints each SMS code to the console: keep a copy to read it back. */
	@Before
	public void captureConsole() {
		out = System.out;
		// Autoflush makes each print reach the buffer at once, so a code printed by a worker
		// thread can be read right after the toast that follows it. UTF-8 matches the charset
		// smsCode() uses to decode the buffer.
		System.setOut(new PrintStream(new TeeStream(out, console), true, StandardCharsets.UTF_8));
	}

	@After
	public void restoreConsole() {
		// Without this, each test would wrap the previous test's tee, and output would pile up in
		// old buffers.
		System.setOut(out);
	}

	@Test
	public void loginCreatesUserThenFindsIt() {
		UserCenterActivity center = start(UserCenterActivity.class);
		assertEquals(View.VISIBLE, center.findViewById(R.id.not_login).getVisibility());
		assertEquals(View.GONE, center.findViewById(R.id.tvFavNum).getVisibility());
		center.findViewById(R.id.not_login).performClick();
		IntentForResult toLogin = shadowOf(center).getNextStartedActivityForResult();
		// 20 is the request code the user centre uses when starting login for a result.
		assertEquals(20, toLogin.requestCode);

		LoginActivity login = loginWith(toLogin.intent, R.id.btnLoginQQ);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		User user = (User) shadowOf(login).getResultIntent().getSerializableExtra("intent_key_user");
		assertEquals("QQ用户1", user.userName);
		// Hands the login result back by hand, since Robolectric does not return it to the caller
		// on its own.
		shadowOf(center).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals(View.VISIBLE, center.findViewById(R.id.logined).getVisibility());
		assertEquals("QQ用户1", text(center, R.id.my_user_name));
		assertEquals("0", text(center, R.id.tvCommentNum));
		assertEquals("0", text(center, R.id.tvFavNum));
		view(center, "my_wallet").performClick();
		assertEquals(MyWalletActivity.class.getName(), nextStarted().getComponent().getClassName());

		// the same account again is the same user, another platform a new one
		String token = LiuhaiziApp.mUser.accessToken;
		login();
		assertEquals(token, LiuhaiziApp.mUser.accessToken);
		assertEquals("QQ用户1", LiuhaiziApp.mUser.userName);
		loginWith(new Intent(center, LoginActivity.class), R.id.btnLoginWeibo);
		// The counter in the name goes on across platforms, so the Weibo user created after the
		// first QQ user is number 2.
		assertEquals("SinaWeibo用户2", LiuhaiziApp.mUser.userName);
		assertNotEquals(token, LiuhaiziApp.mUser.accessToken);
	}

	@Test
	public void loginFailureShowsTheErrorAndStays() {
		// Nothing answers on port 1 of the loopback address, so the login request fails and the
		// activity must show a toast and stay open.
		UrlContainer.BASE_URL = "http://127.0.0.1:1/";
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.btnLoginQQ).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(login.isFinishing());
		assertFalse(LiuhaiziApp.isLogined);
	}

	@Test
	public void detailGoesOnAfterLogin() {
		DetailActivity detail = start(DetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("goods_id", "1"));
		CheckBox favorite = (CheckBox) detail.findViewById(R.id.cbFavorite);
		// Waits for the goods details to load before tapping, so the tap is handled by the loaded
		// screen.
		waitUntil(() -> text(detail, R.id.tvMerchandiseName).length() > 0);
		favorite.performClick();
		// While logged out, tapping favourite leaves the box unchecked and starts login without
		// asking for a result.
		assertFalse(favorite.isChecked());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		detail.findViewById(R.id.btnBuy).performClick();
		IntentForResult toLogin = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(20, toLogin.requestCode);
		LoginActivity login = loginWith(toLogin.intent, R.id.btnLoginQQ);
		// Passes on the login's own result code rather than RESULT_OK, so the buy flow is tested
		// with what login really returned.
		shadowOf(detail).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Intent order = nextStarted();
		assertEquals(CommitOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("1", order.getStringExtra("goods_id"));

		favorite.performClick();
		waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(favorite.isChecked());
		// The favourite count is kept as a string on the user, so it is compared as "1".
		assertEquals("1", LiuhaiziApp.mUser.favorite_num);
	}

	@Test
	public void ordersTabGoesOnAfterLogin() {
		ActivityController<OrdersActivity> controller = Robolectric.buildActivity(OrdersActivity.class).setup();
		OrdersActivity orders = controller.get();
		waitUntil(() -> orders.getString(R.string.no_login).equals(firstMessage(orders)));
		orders.findViewById(R.id.messageBox).performClick();
		Intent toLogin = nextStarted();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// Stopping and then restarting the tab's controller stands in for leaving for login and
		// coming back, which makes the orders list reload as the new user.
		controller.pause().stop();
		loginWith(toLogin, R.id.btnLoginQQ);
		controller.restart().resume();
		waitUntil(() -> orders.getString(R.string.empty).equals(firstMessage(orders)));
	}

	@Test
	public void bindPhoneFirstTime() {
		login();
		VerifyPhoneActivity verify = start(VerifyPhoneActivity.class);
		verify.findViewById(R.id.btnSendVerifyCode).performClick();
		// An empty number is rejected before any request, so the toast can be checked without
		// waiting.
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		((TextView) verify.findViewById(R.id.etOldPhoneNumber)).setText("13800000001");
		verify.findViewById(R.id.btnSendVerifyCode).performClick();
		waitUntil(() -> verify.getString(R.string.success_send_verify_code).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, verify.findViewById(R.id.tvCountDown).getVisibility());
		assertEquals(View.INVISIBLE, verify.findViewById(R.id.btnSendVerifyCode).getVisibility());

		View btnVerify = view(verify, "btnVerify");
		btnVerify.performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		String code = smsCode("13800000001");
		((TextView) verify.findViewById(R.id.verifyCode)).setText((code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
		btnVerify.performClick();
		waitUntil(() -> verify.getString(R.string.verify_failed).equals(ShadowToast.getTextOfLatestToast()));
		((TextView) verify.findViewById(R.id.verifyCode)).setText(code);
		btnVerify.performClick();
		waitUntil(verify::isFinishing);
		assertEquals(verify.getString(R.string.success_bind_phone_no), ShadowToast.getTextOfLatestToast());
		assertEquals("13800000001", LiuhaiziApp.mUser.mobile);

		// another user can't take the number
		loginWith(new Intent(verify, LoginActivity.class), R.id.btnLoginWeixin);
		VerifyPhoneActivity other = start(VerifyPhoneActivity.class);
		((TextView) other.findViewById(R.id.etOldPhoneNumber)).setText("13800000001");
		other.findViewById(R.id.btnSendVerifyCode).performClick();
		waitUntil(() -> other.getString(R.string.phoneHasBind).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void changeBoundPhone() {
		login();
		VerifyPhoneActivity first = start(VerifyPhoneActivity.class);
		((TextView) first.findViewById(R.id.etOldPhoneNumber)).setText("13800000001");
		sendAndVerify(first, R.id.btnSendVerifyCode, R.id.verifyCode, "13800000001");
		waitUntil(first::isFinishing);

		// unbind the old number, then bind the new one in the second step
		VerifyPhoneActivity change = start(VerifyPhoneActivity.class);
		assertEquals("13800000001", text(change, R.id.etOldPhoneNumber));
		// A user who already has a number gets it prefilled, and verifying it unbinds it, which
		// leaves mobile as an empty string.
		sendAndVerify(change, R.id.btnSendVerifyCode, R.id.verifyCode, "13800000001");
		waitUntil(() -> "绑定手机号码".equals(text(change, R.id.tvTitle)));
		assertEquals("", LiuhaiziApp.mUser.mobile);
		assertEquals(View.VISIBLE, change.findViewById(R.id.layoutNewPhoneNmber).getVisibility());
		((TextView) change.findViewById(R.id.tvNewPhoneNumber)).setText("13900000002");
		// The second step has its own button and code field for the new number.
		sendAndVerify(change, R.id.btnGetVerifyCode, R.id.tvNewPhoneVerifyCode, "13900000002");
		waitUntil(change::isFinishing);
		assertEquals("13900000002", LiuhaiziApp.mUser.mobile);

		// the top-bar back from the second step returns to the first
		VerifyPhoneActivity verify = start(VerifyPhoneActivity.class);
		sendAndVerify(verify, R.id.btnSendVerifyCode, R.id.verifyCode, "13900000002");
		waitUntil(() -> "绑定手机号码".equals(text(verify, R.id.tvTitle)));
		// The top-bar back goes from the second step back to the first; only a second back closes
		// the screen.
		verify.findViewById(R.id.layout_left).performClick();
		assertFalse(verify.isFinishing());
		assertEquals("选择验证方式", text(verify, R.id.tvTitle));
		assertEquals(View.VISIBLE, verify.findViewById(R.id.layoutOldPhoneVerify).getVisibility());
		assertEquals(View.GONE, verify.findViewById(R.id.layoutNewPhoneNmber).getVisibility());
		verify.findViewById(R.id.layout_left).performClick();
		assertTrue(verify.isFinishing());
	}

	@Test
	public void userCenterLoggedOutAsksToLogIn() {
		UserCenterActivity center = start(UserCenterActivity.class);
		assertEquals(View.INVISIBLE, center.findViewById(R.id.logined).getVisibility());
		for (String row : new String[] { "my_review", "my_favorite", "my_wallet" }) {
			// Reset before each row, so the toast checked belongs to this row's click.
			ShadowToast.reset();
			view(center, row).performClick();
			assertEquals(center.getString(R.string.my_login_hint), ShadowToast.getTextOfLatestToast());
			// Logged out, none of these rows may start an activity.
			assertNull(nextStarted());
		}
	}

	@Test
	public void userInfoThenLogout() {
		login();
		// The controller is kept so the centre can be paused and resumed after logout, which makes
		// it redraw as logged out.
		ActivityController<UserCenterActivity> centerController = Robolectric.buildActivity(UserCenterActivity.class).setup();
		UserCenterActivity center = centerController.get();
		center.findViewById(R.id.my_user_head).performClick();
		UserInfoActivity info = start(UserInfoActivity.class, nextStarted());
		assertEquals("QQ用户1", text(info, R.id.tvNickName));
		view(info, "layout_cell_phone_no").performClick();
		assertEquals(VerifyPhoneActivity.class.getName(), nextStarted().getComponent().getClassName());

		view(info, "btnLogout").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(info.getString(R.string.dialog_content_logout), text(dialog, R.id.dialog_content));
		dialog.findViewById(R.id.dialog_right_button).performClick();
		assertTrue(info.isFinishing());
		assertFalse(LiuhaiziApp.isLogined);
		centerController.pause().resume();
		assertEquals(View.VISIBLE, center.findViewById(R.id.not_login).getVisibility());
		assertEquals(View.INVISIBLE, center.findViewById(R.id.logined).getVisibility());
	}

	@Test
	public void renameFromUserInfo() {
		login();
		ActivityController<UserInfoActivity> infoController = Robolectric.buildActivity(UserInfoActivity.class).setup();
		UserInfoActivity info = infoController.get();
		view(info, "layout_nick_name").performClick();
		Intent toRename = nextStarted();
		assertEquals("QQ用户1", toRename.getStringExtra("intent_key_modify_name"));
		RenameActivity rename = start(RenameActivity.class, toRename);
		TextView name = (TextView) rename.findViewById(R.id.nickName);
		assertEquals("QQ用户1", name.getText().toString());

		// A name made only of spaces counts as empty and is refused without closing the screen.
		name.setText("  ");
		rename.findViewById(R.id.layout_right).performClick();
		assertEquals(rename.getString(R.string.hint_user_name), ShadowToast.getTextOfLatestToast());
		assertFalse(rename.isFinishing());
		// The saved name is trimmed, as the later checks without spaces show, and the & must come
		// through the request unchanged.
		name.setText(" 小明&小红 ");
		rename.findViewById(R.id.layout_right).performClick();
		waitUntil(rename::isFinishing);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		infoController.pause().resume();
		assertEquals("小明&小红", text(info, R.id.tvNickName));
		assertEquals("小明&小红", text(start(UserCenterActivity.class), R.id.my_user_name));

		// Reuses the same intent; the left button cancels and closes without saving.
		RenameActivity back = start(RenameActivity.class, toRename);
		back.findViewById(R.id.layout_left).performClick();
		assertTrue(back.isFinishing());
	}

	@Test
	public void mainRefreshesTheUserAtStart() {
		login();
		// Stores a stale name locally, so the test can see MainActivity fetch the user again and
		// replace it.
		LiuhaiziApp.mUser.userName = "旧名字";
		UserDataManager.updateUserData(LiuhaiziApp.mUser);
		start(MainActivity.class);
		waitUntil(() -> "QQ用户1".equals(LiuhaiziApp.mUser.userName));
	}

	/** Runs LoginActivity from the intent its caller started, taps a platform's button, waits for the result. */
	private static LoginActivity loginWith(Intent intent, int button) {
		// Returns the finished activity, so callers can read its result code and result intent.
		LoginActivity login = start(LoginActivity.class, intent);
		login.findViewById(button).performClick();
		waitUntil(login::isFinishing);
		return login;
	}

	/** Sends a code to phone from the given button, then enters the code the server printed and verifies. */
	private void sendAndVerify(Activity verify, int sendButton, int codeField, String phone) {
		// Clears the old toast, so the wait below only ends on a toast from this send, whether it
		// reports success or failure.
		ShadowToast.reset();
		verify.findViewById(sendButton).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		((TextView) verify.findViewById(codeField)).setText(smsCode(phone));
		view(verify, "btnVerify").performClick();
	}

	private String smsCode(String phone) {
		// The phone is put into the regex as it stands; it is digits only, so no character needs
		// quoting. Any non-digits between the colon and the code are skipped.
		Matcher m = Pattern.compile("\\[SMS\\] " + phone + ": \\D*(\\d+)").matcher(console.toString(StandardCharsets.UTF_8));
		String code = null;
		// Keeps the last match, so after a resend the newest code wins. For example, with "...:
		// 1234" and then "...: 5678" printed for the same phone, this returns "5678". It returns
		// null if no code was printed for that phone.
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	private static String firstMessage(Activity activity) {
		return text(activity, R.id.messageText1);
	}

	/** Writes to the real console and to a copy. */
	private static class TeeStream extends java.io.OutputStream {
		private final java.io.OutputStream a, b;

		TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
			this.a = a;
			this.b = b;
		}

		/**
		 * Synchronized so that a write from one thread reaches both streams before another
		 * thread's write starts, keeping the two copies in the same order.
		 */
		@Override
		public synchronized void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}

		/**
		 * Overridden so a chunk passes to both streams in one call instead of byte by byte through
		 * write(int).
		 */
		@Override
		public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
			a.write(buf, off, len);
			b.write(buf, off, len);
		}
	}

	/** Job 4: a bind or unbind answer that is no JSON (an HTML page) is shown as a failure. */
	@Test
	public void phoneAnswerThatIsNoJsonShowsTheFailure() {
		login();
		String base = UrlContainer.BASE_URL;
		VerifyPhoneActivity bind = start(VerifyPhoneActivity.class);
		((TextView) bind.findViewById(R.id.etOldPhoneNumber)).setText("13800000001");
		bind.findViewById(R.id.btnSendVerifyCode).performClick();
		waitUntil(() -> bind.getString(R.string.success_send_verify_code).equals(ShadowToast.getTextOfLatestToast()));
		((TextView) bind.findViewById(R.id.verifyCode)).setText(smsCode("13800000001"));
		// Appending "?" turns the path the client adds into a query string, so the request reaches
		// a page whose answer is not JSON.
		UrlContainer.BASE_URL = base + "?";
		view(bind, "btnVerify").performClick();
		waitUntil(() -> bind.getString(R.string.failed_bind_phone_no).equals(ShadowToast.getTextOfLatestToast()));

		ShadowToast.reset();
		// Setting the number directly opens the next screen in unbind mode without another SMS
		// round trip; any code does, because the request fails either way.
		LiuhaiziApp.mUser.mobile = "13800000001";
		VerifyPhoneActivity unbind = start(VerifyPhoneActivity.class);
		((TextView) unbind.findViewById(R.id.verifyCode)).setText("1234");
		view(unbind, "btnVerify").performClick();
		waitUntil(() -> unbind.getString(R.string.failed_bind_phone_no).equals(ShadowToast.getTextOfLatestToast()));
		// A failed unbind leaves the screen on its first step.
		assertEquals("选择验证方式", text(unbind, R.id.tvTitle));
	}
}
