/*
 * Tests the settings, push, feedback, about-us and cooperation screens. Covered are the cache size
 * shown and cleared, and the push flags stored in preferences and applied by MainActivity.
 * Feedback must reach the stub server, and the website, rating, share and dial rows must send the
 * expected intents. Started intents are read one at a time with nextStarted(), and dialogs with
 * ShadowDialog.getLatestDialog(). Two helpers read private fields by reflection: PushAgent's
 * "enabled" flag and the stub server's "feedbacks" list.
 */
package com.jalbezo.liuhaizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.jalbezo.liuhaizi.activity.AboutUsActivity;
import com.jalbezo.liuhaizi.activity.CooperationActivity;
import com.jalbezo.liuhaizi.activity.FeedbackActivity;
import com.jalbezo.liuhaizi.activity.MainActivity;
import com.jalbezo.liuhaizi.activity.SettingsActivity;
import com.jalbezo.liuhaizi.activity.SettingsForPushActivity;
import com.jalbezo.liuhaizi.activity.WebActivity;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.message.PushAgent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

	/** Job 30: the cache row shows the cache folder's size, 清除 empties it. */
	@Test
	public void cacheSizeShownAndCleared() throws Exception {
		// A 2048-byte file goes into Universal Image Loader's cache directory for the app, which
		// the cache row measures.
		File cache = StorageUtils.getCacheDirectory(RuntimeEnvironment.getApplication());
		File f = new File(cache, "img1");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[2048]);
		}
		SettingsActivity a = start(SettingsActivity.class);
		TextView desc = (TextView) a.findViewById(R.id.layout_cache).findViewById(R.id.tvDesc);
		// 2048 bytes / 1024 = 2.0 KB, shown with one decimal and a "KB" suffix.
		waitUntil(() -> "2.0KB".equals(desc.getText().toString()));

		// Clearing needs confirmation: the row opens a dialog, and only its right button empties
		// the folder.
		a.findViewById(R.id.layout_cache).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("你确定要清空所有缓存码?", text(confirm, R.id.dialog_content));
		confirm.findViewById(R.id.dialog_right_button).performClick();
		waitUntil(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()));
		// After clearing, the size reads "0B" and the file is gone.
		assertEquals("0B", desc.getText().toString());
		assertFalse(f.exists());
		assertFalse(confirm.isShowing());
	}

	/** Settings' rows open push settings, feedback and about us. */
	@Test
	public void settingsRowsOpenTheirScreens() {
		SettingsActivity a = start(SettingsActivity.class);
		a.findViewById(R.id.layout_push).performClick();
		assertEquals(SettingsForPushActivity.class.getName(), nextStarted().getComponent().getClassName());
		a.findViewById(R.id.layout_feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
		a.findViewById(R.id.layout_about).performClick();
		assertEquals(AboutUsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Job 31: the rows write is_allow_push / is_allow_order_tip; MainActivity then turns push off or on. */
	@Test
	public void pushSettingsSavedAndApplied() throws Exception {
		SettingsForPushActivity a = start(SettingsForPushActivity.class);
		CheckBox push = (CheckBox) a.findViewById(R.id.layout_push_tip).findViewById(R.id.cbCheckbox);
		CheckBox order = (CheckBox) a.findViewById(R.id.layout_order_tip).findViewById(R.id.cbCheckbox);
		// Both switches start on before anything is stored.
		assertTrue(push.isChecked() && order.isChecked());

		// Each row click toggles its checkbox and stores the new value.
		a.findViewById(R.id.layout_push_tip).performClick();
		a.findViewById(R.id.layout_order_tip).performClick();
		// The default passed here is true, so false can only come from a stored false.
		assertFalse(ShareePrefUtil.getPreferenceBoolean("is_allow_push", true));
		assertFalse(ShareePrefUtil.getPreferenceBoolean("is_allow_order_tip", true));
		// Starting MainActivity applies the stored is_allow_push to PushAgent.
		start(MainActivity.class);
		assertFalse(pushEnabled());

		// Reopened, the screen shows the saved values; turning push back on enables it.
		a = start(SettingsForPushActivity.class);
		push = (CheckBox) a.findViewById(R.id.layout_push_tip).findViewById(R.id.cbCheckbox);
		order = (CheckBox) a.findViewById(R.id.layout_order_tip).findViewById(R.id.cbCheckbox);
		// Reopening reads both stored false values back into the checkboxes.
		assertFalse(push.isChecked() || order.isChecked());
		a.findViewById(R.id.layout_push_tip).performClick();
		// Default false this time, so true proves the click stored true.
		assertTrue(ShareePrefUtil.getPreferenceBoolean("is_allow_push", false));
		start(MainActivity.class);
		assertTrue(pushEnabled());
	}

	/** Job 32: empty text is refused; sent text reaches the server and the screen closes. */
	@Test
	public void feedbackCheckedAndSent() throws Exception {
		FeedbackActivity a = start(FeedbackActivity.class);
		// Sending empty text is refused with a toast and nothing is stored on the server.
		a.findViewById(R.id.layout_right).performClick();
		assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
		assertTrue(feedbacks().isEmpty());

		((EditText) a.findViewById(R.id.etFeedback)).setText("团购券很好用");
		a.findViewById(R.id.layout_right).performClick();
		// On success the screen finishes, then the thanks toast is checked.
		waitUntil(a::isFinishing);
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// The server keeps each feedback as a JSON object with its "content".
		assertEquals("团购券很好用", ((com.alibaba.fastjson.JSONObject) feedbacks().get(0)).getString("content"));
	}

	/** Job 32: without the server the screen stays open with the text. */
	@Test
	public void feedbackFailureKeepsScreen() {
		FeedbackActivity a = start(FeedbackActivity.class);
		((EditText) a.findViewById(R.id.etFeedback)).setText("意见");
		// With the server stopped the send fails; the screen must stay open and keep the typed
		// text.
		server.stop();
		a.findViewById(R.id.layout_right).performClick();
		waitUntil(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		assertEquals("意见", text(a, R.id.etFeedback));
	}

	/** Job 33: version, the two text dialogs, the website, the rating; job 35 from its row. */
	@Test
	public void aboutUsShowsVersionDialogsAndLinks() {
		AboutUsActivity a = start(AboutUsActivity.class);
		// The version label shows the app's versionName.
		assertEquals(LiuhaiziApp.versionName, text(a, R.id.tvVersion));

		a.findViewById(R.id.tvService).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("服务条款", text(d, R.id.dialog_title));
		assertEquals(a.getString(R.string.service_protocol), text(d, R.id.dialog_content));
		// The dialog's right button closes it.
		d.findViewById(R.id.dialog_right_button).performClick();
		assertFalse(d.isShowing());

		a.findViewById(R.id.tvOurDuty).performClick();
		d = ShadowDialog.getLatestDialog();
		assertEquals("免责声明", text(d, R.id.dialog_title));
		assertEquals(a.getString(R.string.disclaimer), text(d, R.id.dialog_content));

		a.findViewById(R.id.tvWebsite).performClick();
		Intent web = nextStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The website row opens the in-app WebActivity with the site address from resources.
		assertEquals(a.getString(R.string.liuahizi_website), web.getStringExtra("intent_key_url"));

		a.findViewById(R.id.layout_rating).performClick();
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Rating opens the app's own market page through a plain ACTION_VIEW.
		assertEquals("market://details?id=com.jalbezo.liuhaizi", market.getDataString());

		a.findViewById(R.id.layout_cooperation).performClick();
		assertEquals(CooperationActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Job 34: the share row offers the app's name and website through the chooser. */
	@Test
	public void shareAppThroughChooser() {
		AboutUsActivity a = start(AboutUsActivity.class);
		a.findViewById(R.id.layout_share).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND whose text is the app name, a space and the website.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(a.getString(R.string.app_name) + " " + a.getString(R.string.liuahizi_website),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Job 35: the phone row dials the number it shows. */
	@Test
	public void cooperationDialsShownNumber() {
		CooperationActivity a = start(CooperationActivity.class);
		String phone = text(a, R.id.tvPhoneNo);
		a.findViewById(R.id.laout_phone_no).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dialled number is taken from the row's own label.
		assertEquals("tel:" + phone, dial.getDataString());
	}

	private static boolean pushEnabled() throws Exception {
		// Reads PushAgent's private "enabled" field from the instance for the app, since the flag
		// is not read through a public call here.
		Field f = PushAgent.class.getDeclaredField("enabled");
		f.setAccessible(true);
		return f.getBoolean(PushAgent.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** The feedback the stub server has stored. */
	private List<?> feedbacks() throws Exception {
		// Looked up on the server object's runtime class, so it finds that class's own "feedbacks"
		// field.
		Field f = server.getClass().getDeclaredField("feedbacks");
		f.setAccessible(true);
		return (List<?>) f.get(server);
	}

	/** Job 33: without an app store the rating row tells the user so. */
	@Test
	public void aboutUsRatingWithoutAStoreTellsTheUser() {
		AboutUsActivity a = start(AboutUsActivity.class);
		// With activity checking on, starting an intent that no installed activity handles fails.
		// The market intent then has no handler, so the screen shows its toast and nothing counts
		// as started.
		shadowOf(a.getApplication()).checkActivities(true);
		a.findViewById(R.id.layout_rating).performClick();
		assertEquals("您的手机还没有安装应用市场", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}
}
