/*
 * Starts the app from its launcher intent and follows each activity it starts, printing the text a
 * user could see on each screen. The chain ends when the app starts nothing more, or at the first
 * TabActivity, whose tab buttons are clicked one by one before the run returns. Worker-thread
 * answers are waited for with settle() after each launch and tab click. walkScreens() runs the
 * chain twice on the same Application, so the second run starts with whatever the first run left
 * behind.
 */
package com.jalbezo.liuhaizi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.jalbezo.liuhaizi.widget.AbSlidingPlayView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Not picked up by Surefire (name): run by ScreenMain. Starts the app as Android would and prints its screens. */
@RunWith(RobolectricTestRunner.class)
public class AppScreens {

    /**
     * Walks the tree depth first, parents before children. A view that is hidden or laid out off
     * screen is skipped together with all of its children. Every line gets the same two-space
     * indent, whatever its depth.
     */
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

    static void printScreen(Activity a, String title) {
        StringBuilder sb = new StringBuilder("== " + title + " ==\n");
        printVisibleText(a.getWindow().getDecorView(), sb);
        System.out.print(sb);
    }

    /** Lets the worker threads answer and the main looper deliver their results. */
    static void settle() throws InterruptedException {
        // About one second in total (20 × 50 ms) of real time. After each sleep the main looper
        // runs what worker threads have posted, so answers slower than that are not shown.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    static Activity launch(Intent intent) throws Exception {
        // Needs an intent that names its component; the class is loaded by that name.
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() moves the activity through create, start and resume, so it is on screen before
        // its text is printed.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    /** The welcome slides: pages through them as a user swipes, then taps the last one. */
    static void walkWelcome(Activity a) {
        AbSlidingPlayView slides = a.findViewById(R.id.firstOpenSlidingWelcome);
        // The first child of the sliding view is taken to be its ViewPager.
        ViewPager pager = (ViewPager) slides.getChildAt(0);
        for (int i = 0; i < slides.mListViews.size(); i++) {
            // false switches without animation, so each page is current at once.
            pager.setCurrentItem(i, false);
            System.out.println("  [slide " + (i + 1) + " of " + slides.mListViews.size() + "]");
        }
        // Clicking the last slide is what moves on from the welcome screen.
        slides.mListViews.get(slides.mListViews.size() - 1).performClick();
    }

    /** MainActivity's tabs: each radio button switches the tab's activity. */
    static void walkTabs(Activity main) throws Exception {
        int[] buttons = {R.id.rbHome, R.id.rbFind, R.id.rbOrders, R.id.rbUserCenter};
        for (int id : buttons) {
            main.findViewById(id).performClick();
            settle();
            // The printed title names the activity the tab host is showing after the click.
            Activity tab = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
            printScreen(main, "MainActivity / " + tab.getClass().getSimpleName());
        }
        // Only the latest dialog is checked; it is printed and dismissed so it does not cover the
        // next run.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder sb = new StringBuilder("== dialog ==\n");
            printVisibleText(dialog.getWindow().getDecorView(), sb);
            System.out.print(sb);
            dialog.dismiss();
        }
    }

    /** One start of the app from its launcher icon, following each started activity. */
    static void run(Application app) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity a = launch(intent);
            // The tab screen ends the chain, because its tabs are walked in place instead of being
            // followed as started activities.
            if (a instanceof TabActivity) {
                walkTabs(a);
                return;
            }
            printScreen(a, a.getClass().getSimpleName());
            if (a.getClass().getSimpleName().equals("WelcomeActivity")) {
                walkWelcome(a);
            }
            // Advances the looper clock by three seconds so delayed posts, such as a timed move to
            // the next screen, can run before the next started activity is taken.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Takes the next started activity off Robolectric's queue; null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    @Test
    public void walkScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("##### first run");
        run(app);
        System.out.println("##### a later run");
        run(app);
    }
}
