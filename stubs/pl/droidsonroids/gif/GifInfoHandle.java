// Stand-in for the GIF drawable library (native code that can't load on the JVM): a handle on an
// opened GIF, known by its id; it holds the source and the options set on it, and no decoder
// memory (the drawable decodes its one frame).
package pl.droidsonroids.gif;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class GifInfoHandle {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, WeakReference<GifInfoHandle>> HANDLES = new ConcurrentHashMap<>();

    /** The handle's id, which the static setters take. */
    public final long a;
    final h source;
    volatile char sampleSize = 1;
    volatile boolean opaque;

    GifInfoHandle(h source) {
        this.source = source;
        a = NEXT_ID.getAndIncrement();
        HANDLES.values().removeIf(ref -> ref.get() == null);
        HANDLES.put(a, new WeakReference<>(this));
    }

    public static void setOptions(long handle, char sampleSize, boolean opaque) {
        GifInfoHandle info = find(handle);
        info.sampleSize = sampleSize == 0 ? 1 : sampleSize;
        info.opaque = opaque;
    }

    /** Frames are not advanced here, so there is no loop to count. */
    public static void setLoopCount(long handle, char loopCount) {
        find(handle);
    }

    /** Bytes the handle allocates beyond the drawable's frame: none, it keeps no decoder. */
    public long k() {
        return 0;
    }

    private static GifInfoHandle find(long handle) {
        WeakReference<GifInfoHandle> ref = HANDLES.get(handle);
        GifInfoHandle info = ref == null ? null : ref.get();
        if (info == null) {
            throw new IllegalArgumentException("No GIF handle " + handle);
        }
        return info;
    }
}
