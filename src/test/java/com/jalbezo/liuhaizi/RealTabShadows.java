package com.jalbezo.liuhaizi;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Listed in robolectric.properties (shadows=...). Robolectric 4.18.1's own ShadowTabActivity,
 * ShadowActivityGroup, ShadowTabHost and ShadowTabHost.ShadowTabSpec are bookkeeping fakes:
 * getTabHost() hands back a new, detached TabHost and setContent(Intent) never starts the
 * activity. These empty shadows replace them, so the real TabHost / LocalActivityManager code runs.
 */
public final class RealTabShadows {
    private RealTabShadows() {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {}

    /** Needed once TabActivity's shadow is replaced: else getCurrentActivity() throws ClassCastException. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /**
     * LocalActivityManager -> ActivityThread.startActivityNow -> performLaunchActivity asks this with
     * ActivityThread.mSystemContext, which is null under Robolectric (NullPointerException).
     */
    @Implements(SdkSandboxActivityAuthority.class)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
