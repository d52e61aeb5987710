package lib.image.loader.core;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Released bitmaps kept for decoders to reuse; the oldest go when the pool is full.
 */
public final class BitmapPool {
    private final LinkedList<Object> items = new LinkedList<Object>();
    private final int maxItems;

    public BitmapPool(int maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Takes out the first pooled item of the type that the predicate accepts, or null.
     */
    public synchronized <T> T get(Class<T> type, ReusePredicate predicate) {
        for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
            Object item = it.next();
            if (type.isInstance(item) && predicate.canReuse(item)) {
                // Removed under the pool's lock, so no two callers ever get the same item.
                it.remove();
                return type.cast(item);
            }
        }
        return null;
    }

    public synchronized void put(Object item) {
        if (item != null) {
            // Newest go to the front, so get tries the most recently released first and the tail
            // holds the oldest. With maxItems 0 every item is dropped at once.
            items.addFirst(item);
            if (items.size() > maxItems) {
                items.removeLast();
            }
        }
    }

    public interface ReusePredicate {
        boolean canReuse(Object object);
    }
}
