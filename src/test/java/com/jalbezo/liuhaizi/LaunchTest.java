/*
 * Drives the launch flow in Robolectric: the splash screen's delayed hand-off, the main screen's
 * two-press exit, and leaving the splash before its delay runs out. The main looper is idled three
 * seconds so that posted delays run, and nextStarted reads the activity the app asked to start.
 */
package com.jalbezo.liuhaizi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import com.jalbezo.liuhaizi.activity.MainActivity;
import com.jalbezo.liuhaizi.activity.SplashActivity;
import com.jalbezo.liuhaizi.activity.WelcomeActivity;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTestCase {

	@Test
	public void splashOpensWelcomeOnFirstRunThenMain() {
		SplashActivity splash = start(SplashActivity.class);
		assertEquals("V 1.0\n", text(splash, R.id.tvVersionInfo));
		// The hand-off happens only once the looper's clock passes the splash delay, so without
		// this idle no activity would have been started yet.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());

		// A second splash run in the same test goes to the main screen, so the first run has to be
		// remembered as done.
		start(SplashActivity.class);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void backTwiceExits() {
		MainActivity main = start(MainActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals(main.getString(R.string.dialog_exit_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void splashLeftWithBackOpensNothing() {
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back is pressed and the splash is destroyed before its delay ends, so the idle below
		// must find no start request.
		c.get().onBackPressed();
		c.pause().stop().destroy();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(nextStarted());
	}
}
