/*
 * Checks ShareHelper.shareImage. For a cached image it starts a chooser wrapping an ACTION_SEND to
 * the given package, with a content uri whose bytes equal the cached file. An error toast must
 * appear when the name is not cached and also when the loader has no cache because there is no
 * external storage. The work finishes off the main thread, so each check waits with
 * Fixtures.waitFor, which runs the main looper.
 */
package com.evlazo.materialwallpaper.tasks;

import static lib.image.loader.Fixtures.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import lib.common.core.share.ShareHelper;
import lib.image.loader.Fixtures;
import lib.image.loader.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTaskTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void setUp() {
        // FileProvider keeps its roots for the whole process, while each test gets new app
        // folders.
        Fixtures.forgetFileProviderRoots();
    }

    @Test
    public void sharesCachedFileWithGivenApp() throws Exception {
        byte[] png = Fixtures.png(10, 10);
        // Seeds the cache at the loader's path for the url that "share.png" maps to.
        File cached = ImageLoader.getInstance(activity).getCachedFile("http://stickers-content-host.example/upload/share.png");
        Files.write(cached.toPath(), png);
        ShareHelper.shareImage(activity, "share.png", "com.whatsapp");
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("com.whatsapp", send.getPackage());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reading through the content resolver shows that the uri resolves to readable data with
        // the same bytes as the cache.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void nothingCachedShowsErrorToast() throws Throwable {
        // The shared loader is made first, with the app's normal storage, so this case fails only
        // because the name is not cached.
        ImageLoader.getInstance(activity);
        ShareHelper.shareImage(activity, "never-cached.png", null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error al intenter compartir.", ShadowToast.getTextOfLatestToast());

        // With no external storage the loader has no cache at all.
        ShadowToast.reset();
        // The toast was reset just before, so this wait sees only the new toast. The loader swap
        // is undone in a finally block even if the wait times out.
        Fixtures.withoutExternalStorage(activity.getApplication(), () -> {
            ShareHelper.shareImage(activity, "no-cache.png", null);
            waitFor(() -> ShadowToast.getLatestToast() != null);
        });
        assertEquals("Error al intenter compartir.", ShadowToast.getTextOfLatestToast());
    }
}
