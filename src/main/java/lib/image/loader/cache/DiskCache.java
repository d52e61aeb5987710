/*
 * Wraps an LruDiskCache whose opening, clearing, flushing and closing run as CacheTask work
 * through AsyncTask. The constructor picks a cache directory from the config and starts the open
 * task. Until open finishes, pending stays true and getStream blocks on lock. open sizes the cache
 * from the usable space and the configured cap, stores the cache or null on failure, clears
 * pending and wakes the waiters. Builder supplies the directory name, the size cap and the
 * external flag.
 */
package lib.image.loader.cache;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lib.image.loader.util.FileUtils;
import lib.image.loader.util.LruDiskCache;

public final class DiskCache
{
    /**
     * Null before a successful open, after a failed open and after a close, so users of this
     * public field must handle null.
     */
    public LruDiskCache diskLruCache;
    /**
     * getStream waits on this monitor and open notifies on it; the task cases also hold it while
     * they touch diskLruCache.
     */
    public final Object lock;
    /**
     * True from construction until the first open ends, and again while the clear case reopens the
     * cache.
     */
    boolean pending;
    private final Config config;
    private File cacheDir;
    
    protected DiskCache(final Context context, final Config config) {
        super();
        this.pending = true;
        this.lock = new Object();
        this.config = config;
        // The external flag chooses between the external and the internal cache directory helper;
        // both get the configured subdirectory name.
        this.cacheDir = (this.config.external ? FileUtils.getExternalCacheDir(context, this.config.directory) : FileUtils.getCacheDir(context, this.config.directory));
        if (this.cacheDir != null) {
            // The open runs through AsyncTask, so the constructor returns before the cache exists.
            new CacheTask().execute(1);
        }
        else {
            // With no cache directory, no open task runs; readers go on at once with no cache.
            this.diskLruCache = null;
            this.pending = false;
        }
    }
    
    public final File getDirectory() {
        synchronized (this.lock) {
            if (this.diskLruCache != null) {
                return this.diskLruCache.directory;
            }
            return null;
        }
    }
    
    /**
     * Blocks the caller until pending is false, and an interrupt only restarts the wait. It
     * returns the first stream of the key's snapshot, or null when there is no cache, no entry, or
     * get throws IOException.
     */
    public final InputStream getStream(final String key) {
        // waits until the cache has been opened
        synchronized (this.lock) {
            while (this.pending) {
                try {
                    this.lock.wait();
                }
                catch (InterruptedException ex) {
                }
            }
        }
        if (this.diskLruCache != null) {
            try {
                final LruDiskCache.Snapshot snapshot = this.diskLruCache.get(key);
                if (snapshot != null) {
                    return snapshot.streams[0];
                }
            }
            catch (IOException ex) {
            }
        }
        return null;
    }
    
    /**
     * Queues the flush as a task and returns without waiting for it.
     */
    public final void flush() {
        new CacheTask().execute(2);
    }
    
    final void open() {
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }
        synchronized (this.lock) {
            // half of the usable space, capped by the configured size, but at least 10 MB
            final long max = Math.max(10485760L, Math.min(FileUtils.getUsableSpace(this.cacheDir) / 2L, this.config.maxSize));
            try {
                this.diskLruCache = LruDiskCache.open(this.cacheDir, max);
            }
            catch (Exception ex) {
                // pending is still cleared after a failed open, so waiting readers resume and get
                // null instead of waiting forever.
                this.diskLruCache = null;
            }
            this.pending = false;
            // Wakes every getStream caller waiting on lock, not just one.
            this.lock.notifyAll();
        }
    }
    
    /**
     * Starts with the img directory, the default cap and external storage; directory and maxSize
     * are public and can be changed before build.
     */
    public static final class Builder extends Config
    {
        private final Context context;
        
        public Builder(final Context context) {
            this.context = context;
            super.directory = "img";
            super.maxSize = 52428800;
            super.external = true;
        }
        
        public final DiskCache build() {
            return new DiskCache(this.context, this);
        }
    }
    
    private static class Config
    {
        public String directory;
        public int maxSize;
        boolean external;
    }
    
    // 0 clears, 1 opens, 2 flushes and 3 closes the cache
    protected final class CacheTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(final Object[] params) {
            // The action code is the first parameter; this class issues execute(1) from the
            // constructor and execute(2) from flush, and an unknown code returns null.
            switch ((int)params[0]) {
                default: {
                    return null;
                }
                case 0: {
                    synchronized (DiskCache.this.lock) {
                        // Clearing acts only on an open cache. It deletes the files, then reopens
                        // with pending set so that any getStream call made meanwhile waits; open
                        // takes lock again, which a Java monitor allows from the same thread.
                        if (DiskCache.this.diskLruCache != null && !DiskCache.this.diskLruCache.isClosed()) {
                            try {
                                DiskCache.this.diskLruCache.delete();
                            }
                            catch (Exception ex) {}
                            DiskCache.this.diskLruCache = null;
                            DiskCache.this.pending = true;
                            DiskCache.this.open();
                        }
                        return null;
                    }
                }
                case 1: {
                    DiskCache.this.open();
                    return null;
                }
                case 2: {
                    synchronized (DiskCache.this.lock) {
                        if (DiskCache.this.diskLruCache != null) {
                            try {
                                DiskCache.this.diskLruCache.flush();
                            }
                            catch (IOException ex) {}
                        }
                        return null;
                    }
                }
                case 3: {
                    synchronized (DiskCache.this.lock) {
                        if (DiskCache.this.diskLruCache != null) {
                            try {
                                if (!DiskCache.this.diskLruCache.isClosed()) {
                                    DiskCache.this.diskLruCache.close();
                                    // Closing leaves pending false, so later getStream calls
                                    // return null at once.
                                    DiskCache.this.diskLruCache = null;
                                }
                            }
                            catch (IOException ex) {}
                        }
                        return null;
                    }
                }
            }
        }
    }
}
