/*
 * Checks that the download task copies only the named images already in the image loader's cache
 * into "tmp" under the app cache folder, and returns one uri per copy. The cache is seeded by
 * writing PNG bytes at the path the loader gives for the full url of "multi.png". "not-cached.png"
 * is never written, so exactly one uri comes back.
 */
package com.evlazo.materialwallpaper.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.image.loader.Fixtures;
import lib.image.loader.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTaskTest {

    @Test
    public void copiesCachedImagesToTmpAndSkipsUncached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] png = Fixtures.png(10, 10);
        // The url is the content host prefix joined with the name that is passed to the task
        // below.
        File cached = ImageLoader.getInstance(context).getCachedFile("http://stickers-content-host.example/upload/multi.png");
        Files.write(cached.toPath(), png);

        // The 10 s timeout on get makes the test fail instead of hanging if the task never
        // completes.
        List<Uri> uris = new ImageDownloadTask(context, List.of("multi.png", "not-cached.png")).execute().get(10, TimeUnit.SECONDS);
        assertEquals(1, uris.size());
        File copy = new File(uris.get(0).getPath());
        // The copy keeps the cached name under cache/tmp.
        assertEquals(new File(context.getCacheDir(), "tmp/multi.png"), copy);
        assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
    }
}
