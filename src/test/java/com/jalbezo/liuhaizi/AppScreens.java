package com.jalbezo.liuhaizi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Not picked up by Surefire (name): run by ScreenMain. Walks the app's screens and prints them. */
@RunWith(RobolectricTestRunner.class)
public class AppScreens {

    static void printVisibleText(View v, StringBuilder out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return; // hidden, or laid out off screen (e.g. the ViewPager's next page)
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.append("  ").append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printVisibleText(g.getChildAt(i), out);
            }
        }
    }

    static void printScreen(Activity a) {
        StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
        printVisibleText(a.getWindow().getDecorView(), sb);
        System.out.print(sb);
    }

    @SuppressWarnings("unchecked")
    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    @Test
    public void walkScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 0; screen < 5 && intent != null; screen++) {
            Activity a = launch(intent);
            printScreen(a);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            intent = shadowOf(app).getNextStartedActivity();
        }
    }
}
