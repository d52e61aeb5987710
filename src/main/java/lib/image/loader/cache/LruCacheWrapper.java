/*
 * Keeps Resource objects in a string-keyed LruCache weighed by getByteSize, so maxSize is a byte
 * budget, and passes each removed value to onEntryEvicted, which does nothing here.
 */
package lib.image.loader.cache;

import android.support.v4.util.LruCache;

import lib.image.loader.core.Resource;

public class LruCacheWrapper
{
    public LruCache<String, Resource> cache;
    
    public LruCacheWrapper(final int maxSize) {
        super();
        this.cache = new LruCache(maxSize) {
            @Override
            protected final void entryRemoved(final boolean evicted, final Object key, final Object oldValue, final Object newValue) {
                // LruCache calls this for evictions, explicit removals and replaced values alike;
                // evicted is ignored, so the hook sees all three.
                LruCacheWrapper.this.onEntryEvicted((Resource)oldValue);
            }
            
            @Override
            protected final int sizeOf(final Object key, final Object value) {
                return ((Resource)value).getByteSize();
            }
        };
    }
    
    public void onEntryEvicted(final Resource resource) {
    }
}
