/*
 * Tests the version check MainActivity runs at start and the UpdateDialog it may open, against a
 * stub server whose newest version code is 2. Setting LiuhaiziApp.versionCode before start picks
 * the case. Below the minimum forces an update, 1 is offered an optional one, and 2 sees no
 * dialog. Download tests build UpdateService and register its binder with the shadow application,
 * so binding connects to it. They then wait for an ACTION_VIEW of the APK type and compare the
 * saved file with the server's download. @Before clears the stored update result, so each test's
 * check starts fresh.
 */
package com.jalbezo.liuhaizi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;
import com.jalbezo.liuhaizi.activity.MainActivity;
import com.jalbezo.liuhaizi.activity.SettingsActivity;
import com.jalbezo.liuhaizi.update.UpdateService;
import com.jalbezo.liuhaizi.update.UpdateUtil;
import com.jalbezo.liuhaizi.widget.UpdateDialog;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the update check at start (the stub server's newest version is 2), the download and the settings row. */
public class UpdateTest extends AppTestCase {

	@Before
	public void forget() {
		// mUpdate holds the last check's result; clearing it makes a later wait for mUpdate !=
		// null depend on this test's own check.
		LiuhaiziApp.mUpdate = null;
		LiuhaiziApp.mShowCityList = false;
	}

	private static UpdateDialog offered() {
		// Other dialogs may come first, so it waits for the latest to be an UpdateDialog that is
		// showing.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog().isShowing());
		return (UpdateDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionIsOfferedAndTheApkReachesTheInstaller() throws Exception {
		LiuhaiziApp.versionCode = 1;
		MainActivity main = start(MainActivity.class);
		UpdateDialog dialog = offered();
		assertEquals(UpdateDialog.OPTIONAL_UPDATE, dialog.mUpdateType);
		// 1.1 is the version name the stub server gives for its newest version.
		assertEquals(main.getString(R.string.update_can_update, "1.1"), text(dialog, R.id.dialog_update_tips_title));
		assertEquals("稍后升级", text(dialog, R.id.dialog_update_tips_right));

		// Without this binding the dialog's download button could not reach the service.
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), UpdateService.class), service.onBind(null));
		dialog.findViewById(R.id.dialog_update_tips_left).performClick();
		Intent[] install = new Intent[1];
		// Other started intents are drained and skipped until the installer's ACTION_VIEW appears.
		// The array lets the lambda hand that intent back.
		waitUntil(() -> {
			Intent next = nextStarted();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
				install[0] = next;
			}
			return install[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		try (InputStream in = new URL(LiuhaiziApp.mUpdate.download).openStream()) {
			// The APK is compared byte for byte with a fresh download of the same URL.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		// Once the installer is started, the dialog is closed and MainActivity finishes.
		assertFalse(dialog.isShowing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void belowTheMinimumVersionTheUpdateIsForced() {
		// Version 0 is below the server's minimum, so the dialog cannot be dismissed and its right
		// button quits instead.
		LiuhaiziApp.versionCode = 0;
		MainActivity main = start(MainActivity.class);
		UpdateDialog dialog = offered();
		assertEquals(UpdateDialog.FORCE_UPDATE, dialog.mUpdateType);
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("退出", text(dialog, R.id.dialog_update_tips_right));
		dialog.findViewById(R.id.dialog_update_tips_right).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void equalVersionOpensNothingAndTheSettingsRowTellsWhetherANewerExists() {
		// Equal to the newest version: the check completes without opening any dialog.
		LiuhaiziApp.versionCode = 2;
		start(MainActivity.class);
		waitUntil(() -> LiuhaiziApp.mUpdate != null);
		assertNull(ShadowDialog.getLatestDialog());
		SettingsActivity settings = start(SettingsActivity.class);
		TextView desc = (TextView) settings.findViewById(R.id.layout_update).findViewById(R.id.tvDesc);
		assertEquals(settings.getString(R.string.settings_version_newest), desc.getText().toString());

		// The settings row compares the stored result with the current versionCode each time it is
		// shown; no new check is made.
		LiuhaiziApp.versionCode = 1;
		settings = start(SettingsActivity.class);
		desc = (TextView) settings.findViewById(R.id.layout_update).findViewById(R.id.tvDesc);
		assertEquals("有新版本发布哦", desc.getText().toString());
		settings.findViewById(R.id.layout_update).performClick();
		// Tapping the row reopens the optional-update dialog from the stored result.
		assertEquals(UpdateDialog.OPTIONAL_UPDATE, offered().mUpdateType);
	}

	@Test
	public void cancelBeforeTheServiceConnectsClosesTheDialog() {
		LiuhaiziApp.versionCode = 1;
		start(MainActivity.class);
		UpdateDialog dialog = offered();
		dialog.findViewById(R.id.dialog_update_tips_left).performClick();
		// only the progress bar with its cancel button, not yet the service's connection
		shadowOf(getMainLooper()).runOneTask();
		dialog.findViewById(R.id.dialog_update_tips_centre).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void resumeFromAServerThatIgnoresTheRangeStartsTheFileOver() throws Exception {
		LiuhaiziApp.versionCode = 1;
		MainActivity main = start(MainActivity.class);
		UpdateDialog dialog = offered();
		byte[] apk;
		try (InputStream in = new URL(LiuhaiziApp.mUpdate.download).openStream()) {
			apk = in.readAllBytes();
		}
		// Port 0 takes any free port. This server ignores Range and always answers 200 with the
		// whole file.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", ex -> {
			ex.sendResponseHeaders(200, apk.length);
			ex.getResponseBody().write(apk);
			ex.close();
		});
		plain.start();
		String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/liuhaizi.apk";
		// a download of this url paused after its first 100 bytes
		UpdateUtil.setUpdateFileDownloadUrl(main, url);
		File part = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + main.getPackageName() + "/update/liuhaizi.apk");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), Arrays.copyOf(apk, 100));
		try {
			UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), UpdateService.class), service.onBind(null));
			dialog.setDownloadUrl(url);
			dialog.findViewById(R.id.dialog_update_tips_left).performClick();
			waitUntil(() -> {
				Intent next = nextStarted();
				return next != null && Intent.ACTION_VIEW.equals(next.getAction());
			});
			// A resume that got a 200 must overwrite the partial file; appending would give 100
			// extra leading bytes.
			assertArrayEquals(apk, Files.readAllBytes(part.toPath()));
		} finally {
			// Stopped even when the test fails, so the port is released.
			plain.stop(0);
		}
	}
}
