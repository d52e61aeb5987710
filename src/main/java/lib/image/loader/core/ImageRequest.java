package lib.image.loader.core;

import android.net.Uri;

/**
 * What to fetch: the uri, the size to decode toward (0: full size) and whether to keep it on disk.
 */
public final class ImageRequest {
    public final Uri uri;
    public final int width;
    public final int height;
    public final boolean cacheOnDisk;

    /**
     * Width or height 0 means decode at full size; cacheOnDisk false keeps the image off disk.
     */
    public ImageRequest(Uri uri, int width, int height, boolean cacheOnDisk) {
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.cacheOnDisk = cacheOnDisk;
    }
}
