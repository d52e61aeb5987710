package com.evlazo.materialwallpaper.ui;

import static lib.image.loader.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.mundoapp.emoticonos.R;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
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
        AdsSlider slider = new AdsSlider(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.url, url).addAttribute(R.attr.default_image, "@drawable/ic_logo").build());
        activity.setContentView(slider);
        ViewPager pager = slider.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, slider.findViewById(R.id.pager_indicator).getVisibility());
        return pager;
    }

    @Test
    public void adsFromUrlOrCacheFillPagesAndOpenTheirLinks() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        HttpServer server = Fixtures.serve(files);
        files.put("/1.png", Fixtures.png(20, 10));
        files.put("/ads.json", ("{\"anuncios\":[{\"img_link\":\"" + Fixtures.url(server, "/1.png")
                + "\",\"app_link\":\"market://details?id=one\"},{\"img_link\":\"" + Fixtures.url(server, "/1.png")
                + "\",\"app_link\":\"market://details?id=two\"}]}").getBytes());
        String url = Fixtures.url(server, "/ads.json");
        ViewPager online = slider(url);
        // the pictures load before the server goes
        waitFor(() -> ((ImageView) online.getChildAt(0)).getDrawable() != null && ((ImageView) online.getChildAt(1)).getDrawable() != null);
        server.stop(0);

        slider(url).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=one", intent.getDataString());
    }
}
