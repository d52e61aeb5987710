/*
 * Tests the ad slider view. It is built from attributes for the ads url and a default image, loads
 * a JSON list of ads into a ViewPager with one page per ad, and opens an ad's app link on click.
 * It also checks touch handling inside a parent: a sideways drag makes the slider ask the parent
 * not to intercept, and a vertical drag does not. A local HTTP server from Fixtures serves the
 * JSON and the picture. A second slider made after the server stops must still get both ads and
 * open the first ad's link.
 */
package com.evlazo.materialwallpaper.ui;

import static lib.image.loader.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mundoapp.emoticonos.R;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.image.loader.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsSliderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A slider on the url, shown in the activity once its ads have loaded. */
    private ViewPager slider(String url) throws InterruptedException {
        // Both attributes are set through a built attribute set, as inflation from XML would
        // supply them.
        AdsSlider slider = new AdsSlider(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.url, url).addAttribute(R.attr.default_image, "@drawable/ic_logo").build());
        activity.setContentView(slider);
        ViewPager pager = slider.findViewById(R.id.view_pager);
        // Waits for exactly two pages, the number of ads served, and then checks that the page
        // indicator is shown.
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, slider.findViewById(R.id.pager_indicator).getVisibility());
        return pager;
    }

    /** Drags a finger by dx, dy across the view in two moves. */
    private static void drag(View view, float dx, float dy) {
        // All events share down time t and are 10 ms apart. For example, with dx 80 the x goes
        // 100, 140, 180, 180.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void aListAroundTheSliderKeepsVerticalDragsButNotSidewaysOnes() {
        List<Boolean> disallowed = new ArrayList<>();
        // Records every disallow request the slider sends up to its parent, while still passing it
        // on.
        FrameLayout list = new FrameLayout(activity) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                disallowed.add(disallow);
                super.requestDisallowInterceptTouchEvent(disallow);
            }
        };
        // Only touch handling is checked here, so the content at this url is not needed. The 400
        // by 200 size puts the drag start at (100, 100) inside the slider.
        list.addView(new AdsSlider(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.url, "http://127.0.0.1:9/ads.json")
                .addAttribute(R.attr.default_image, "@drawable/ic_logo").build()), new FrameLayout.LayoutParams(400, 200));
        activity.setContentView(list);
        // Idling the looper lays out the views before the drags are dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        drag(list, 0, 80);
        // A purely vertical drag of 80 must leave the parent free to intercept and scroll.
        assertFalse(disallowed.contains(true));
        drag(list, 80, 0);
        // A purely sideways drag of 80 must make the slider keep the gesture.
        assertTrue(disallowed.contains(true));
    }

    @Test
    public void adsFromUrlOrCacheFillPagesAndOpenTheirLinks() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        HttpServer server = Fixtures.serve(files);
        files.put("/1.png", Fixtures.png(20, 10));
        // Both ads use the same picture but different links, so a click on page 0 is identified by
        // the link "one".
        files.put("/ads.json", ("{\"anuncios\":[{\"img_link\":\"" + Fixtures.url(server, "/1.png")
                + "\",\"app_link\":\"market://details?id=one\"},{\"img_link\":\"" + Fixtures.url(server, "/1.png")
                + "\",\"app_link\":\"market://details?id=two\"}]}").getBytes());
        String url = Fixtures.url(server, "/ads.json");
        ViewPager online = slider(url);
        // the pictures load before the server goes
        waitFor(() -> ((ImageView) online.getChildAt(0)).getDrawable() != null && ((ImageView) online.getChildAt(1)).getDrawable() != null);
        server.stop(0);

        // A new slider made after the server has stopped must still reach two pages; its first
        // page is clicked.
        slider(url).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=one", intent.getDataString());
    }
}
