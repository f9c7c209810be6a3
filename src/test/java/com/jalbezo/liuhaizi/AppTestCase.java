package com.jalbezo.liuhaizi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.jalbezo.liuhaizi.activity.LoginActivity;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** Base of the job tests: the stub server in-process on a free port, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected StubServer server;

	@Before
	public void startServer() throws IOException {
		server = StubServer.start(0);
		UrlContainer.BASE_URL = "http://127.0.0.1:" + server.getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Lets the worker threads answer and the main looper deliver, until done holds (15 s at most). */
	protected static void waitUntil(BooleanSupplier done) {
		for (int i = 0; i < 750; i++) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** Runs what the main looper has queued now. */
	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Starts the activity as its caller would, through create, start and resume. */
	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** The next activity the app started, or null. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Logs in as a user would: the QQ button of LoginActivity, through the ShareSDK stand-in and the server. */
	protected static void login() {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.btnLoginQQ).performClick();
		waitUntil(() -> LiuhaiziApp.isLogined && login.isFinishing());
	}

	/** login(), with a bound phone (job 4) as ordering needs. */
	protected static void loginWithPhone() {
		login();
		LiuhaiziApp.mUser.mobile = "13800000001";
	}

	/** Waits for the app to start an activity of this class, and returns its intent. */
	protected static Intent waitStarted(Class<?> cls) {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			for (Intent i = nextStarted(); i != null; i = nextStarted()) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The text a TextView of the activity, view or dialog shows. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** A view whose id only a layout declares (aapt's own number, not R.java's). */
	protected static View view(Activity a, String name) {
		return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	/** The view the list's adapter makes for this row. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the view that shows this text, or its parent that takes the tap, as a user does. */
	protected static void tap(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/**
	 * The user's pull on a pull-to-refresh view: its list scrolled to the end (dy < 0, load more) or the
	 * top (dy > 0, reload), a finger drags by dy pixels past the touch slop, then lifts.
	 */
	protected static void pull(View pull, int dy) {
		ListView list = (ListView) ((ViewGroup) pull).getChildAt(1);
		list.setSelection(dy < 0 ? list.getCount() - 1 : 0);
		idle();
		long t = SystemClock.uptimeMillis();
		float x = pull.getWidth() / 2f, y = pull.getHeight() / 2f;
		int slop = ViewConfiguration.get(pull.getContext()).getScaledTouchSlop() + 1;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + (dy > 0 ? slop : -slop), 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** Installs an app of this package on the device (e.g. a payment app the app looks for). */
	protected static void installApp(String packageName) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
	}

	/**
	 * A call to the stub server by another party than the app (another client or device, the payment
	 * provider): POSTs the form if given, else GETs; returns the reply.
	 */
	protected static String call(String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (form != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			c.disconnect();
		}
	}

	protected static String call(String url) throws IOException {
		return call(url, null);
	}
}
