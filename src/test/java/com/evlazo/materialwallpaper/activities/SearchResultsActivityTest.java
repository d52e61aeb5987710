/*
 * A search intent for "happy face" makes SearchResultsActivity finish at once and hand off to the
 * slideshow. The test then checks that the slideshow holds only the matching images, ranked so
 * that the image matching more query words comes first.
 */
package com.evlazo.materialwallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;

import com.evlazo.materialwallpaper.content.EmoticonosProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

    @Test
    public void showsTheImagesWhoseDescriptionsMatchBestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmoticonosProvider.class, EmoticonosProvider.AUTHORITY);
        // Image 0 matches both words, image 2 matches one and image 1 matches none. The slideshow
        // must therefore hold two pages, in the order urls[0], urls[2].
        String[] urls = ActivitySlideImageTest.images(app, "happy face", "sad", "happy");
        SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "happy face")).setup().get();
        // The activity finishes during setup, so the next started intent is the only visible
        // result.
        assertTrue(search.isFinishing());

        ActivitySlideImage a = ActivitySlideImageTest.open(shadowOf(search).getNextStartedActivity());
        assertEquals(2, a.viewPager.getAdapter().getCount());
        assertEquals(urls[0], ActivitySlideImageTest.shown(a));
        a.viewPager.setCurrentItem(1);
        assertEquals(urls[2], ActivitySlideImageTest.shown(a));
    }
}
