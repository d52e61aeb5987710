package lib.image.loader.core;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A decoded image, counted by its users (the memory cache and the views that show it).
 */
public abstract class Resource<T> {
    /**
     * Read and written only under this object's lock.
     */
    private int references;

    public final synchronized void acquire() {
        references++;
    }

    /**
     * Returns true when the last user has let go.
     */
    public final synchronized boolean release() {
        // Each acquire needs exactly one release. An extra release drives the count below zero,
        // and it never reports true again.
        return --references == 0;
    }

    /**
     * The weight of the resource in the memory cache.
     */
    public abstract int getByteSize();

    public abstract Drawable getDrawable(Resources resources);

    /**
     * Whether its bitmap may go to the pool for reuse once released.
     */
    public abstract boolean isRecyclable();

    public abstract T getBitmap();
}
