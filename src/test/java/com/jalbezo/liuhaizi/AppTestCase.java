package com.jalbezo.liuhaizi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.jalbezo.liuhaizi.activity.LoginActivity;
import java.io.IOException;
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
			shadowOf(getMainLooper()).idle();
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
}
