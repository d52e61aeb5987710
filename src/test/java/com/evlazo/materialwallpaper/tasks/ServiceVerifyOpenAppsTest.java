/*
 * Drives the floating bubble feature end to end. The settings screen's switch and app list start
 * ServiceVerifyOpenApps and pick an app. Fake usage stats then decide which app is in front. The
 * bubble must be attached while the picked app is in front and removed when another app replaces
 * it. It must come back at the position it was dragged to, and a tap on it opens the welcome
 * screen. After each usage entry the main looper is idled for 1.2 s of fake time, so work the
 * service has scheduled can run.
 */
package com.evlazo.materialwallpaper.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;

import com.evlazo.materialwallpaper.activities.SettingFloatingButtonActivity;
import com.evlazo.materialwallpaper.activities.WelcomeActivity;
import com.evlazo.materialwallpaper.preferences.AccessManager;
import com.evlazo.materialwallpaper.ui.bubble.BubblesService;
import com.evlazo.materialwallpaper.ui.bubble.CustomBubbleLayout;
import com.mundoapp.emoticonos.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceVerifyOpenAppsTest {

    private static final String PICKED = "com.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Pre-incremented for each usage entry, starting at 1, so every new entry has a later
     * last-used time than all earlier ones.
     */
    private long lastUsed;

    @Before
    public void setUp() {
        // Registers a launcher activity for the picked package so that package can show up in the
        // settings screen's app list.
        ComponentName chat = new ComponentName(PICKED, PICKED + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, launcher);
        // Binding to BubblesService hands out the binder of a service that was actually created,
        // so the bubble service works inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BubblesService.class),
                Robolectric.buildService(BubblesService.class).create().get().onBind(null));
    }

    @Test
    public void bubbleShowsWhilePickedAppIsInFrontKeepsItsPositionAndOpensTheApp() {
        SettingFloatingButtonActivity settings = Robolectric.buildActivity(SettingFloatingButtonActivity.class).setup().get();
        Switch active = settings.findViewById(R.id.floating_switch);
        active.performClick();
        // Turning the switch on both opens the overlay permission screen and starts the service;
        // each is taken from the activity's queue of started components.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings).getNextStartedActivity().getAction());
        Intent started = shadowOf(settings).getNextStartedService();
        assertEquals(ServiceVerifyOpenApps.class.getName(), started.getComponent().getClassName());
        ListView apps = settings.findViewById(R.id.app_list);
        // Picks the app by clicking the row whose item equals the package name.
        for (int i = 0; i < apps.getCount(); i++) {
            if (PICKED.equals(apps.getItemAtPosition(i))) shadowOf(apps).performItemClick(i);
        }
        // The permission is granted only now, so the service created next sees that it may draw
        // overlays.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceVerifyOpenApps service = Robolectric.buildService(ServiceVerifyOpenApps.class, started).create().get();

        inFront(PICKED);
        CustomBubbleLayout bubble = service.bubbleLayout;
        assertNotNull(bubble.getParent());
        // The three touches drag the bubble by 100 in x and 50 in y (see touch). The expected
        // later position is therefore 20, 60 plus 100, 50.
        touch(bubble, MotionEvent.ACTION_DOWN, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, 100);
        touch(bubble, MotionEvent.ACTION_UP, 100);

        inFront("com.example.launcher");
        assertNull(bubble.getParent());
        // After the bubble is hidden, the service holds no layout, so the next front spell builds
        // a new one.
        assertNull(service.bubbleLayout);
        inFront(PICKED);
        WindowManager.LayoutParams position = (WindowManager.LayoutParams) service.bubbleLayout.getLayoutParams();
        assertEquals(20 + 100, position.x);
        assertEquals(60 + 50, position.y);

        // A down and an up at the same point with no move counts as a tap, not a drag.
        touch(service.bubbleLayout, MotionEvent.ACTION_DOWN, 0);
        touch(service.bubbleLayout, MotionEvent.ACTION_UP, 0);
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        WelcomeActivity opened = Robolectric.buildActivity(WelcomeActivity.class, welcome).create().get();
        // The welcome screen forwards to the main activity, which is matched here by class name.
        assertEquals("com.evlazo.materialwallpaper.activities.MainActivity",
                shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

        // A second click turns the feature off and stops the same service component that was
        // started.
        active.performClick();
        assertEquals(started.getComponent(), shadowOf(settings).getNextStoppedService().getComponent());
    }

    @Test
    public void bubbleIsAddedOncePerForegroundSpellAndOnlyWhileActive() {
        // The picked app is enabled but the feature is not yet active, so its coming to the front
        // must add no bubble.
        AccessManager.setEnabled(app, PICKED, true);
        ShadowSettings.setCanDrawOverlays(true);
        ServiceVerifyOpenApps service = Robolectric.buildService(ServiceVerifyOpenApps.class).create().get();
        inFront(PICKED);
        assertNull(service.bubbleLayout);

        AccessManager.setActive(app, true);
        // After activation, one idle period with the app still in front adds the bubble.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        CustomBubbleLayout bubble = service.bubbleLayout;
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // A further idle period keeps the same layout, so the bubble is added once per spell in
        // front, not on every check.
        assertSame(bubble, service.bubbleLayout);
        assertNotNull(bubble.getParent());
    }

    private void inFront(String packageName) {
        // The stats span from 0 to Long.MAX_VALUE, so any query window the service uses includes
        // this entry.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(0)
                        .setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(++lastUsed).build());
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
    }

    private static void touch(CustomBubbleLayout bubble, int action, float offset) {
        long now = SystemClock.uptimeMillis();
        // With offset 100 the event lands at (110, 60), which is 100 right and 50 down from a down
        // event at (10, 10).
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10 + offset, 10 + offset / 2, 0));
    }
}
