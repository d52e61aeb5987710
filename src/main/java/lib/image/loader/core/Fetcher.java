package lib.image.loader.core;

import android.net.Uri;

import java.io.IOException;

import lib.image.loader.cache.DiskCache;

/**
 * Opens the image a uri names and decodes it; each fetcher serves some uri schemes.
 */
public interface Fetcher {
    /**
     * Throws InterruptedException once the signal is canceled, instead of returning a partial
     * resource.
     */
    Resource fetch(ImageRequest request, ProgressListener listener, Decoder decoder, DiskCache diskCache, BitmapPool pool, CancellationSignal signal) throws IOException, InterruptedException;

    boolean handles(Uri uri);

    String[] getSchemes();
}
