package lib.net.cache;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.image.loader.util.CacheKeys;
import lib.image.loader.util.FileUtils;
import lib.image.loader.util.LruDiskCache;

/**
 * Wraps the journal. The flag pending is true while initialization is still running; awaitReady
 * blocks until initialize clears it. The journal stays null when no cache could be opened.
 */
public final class DiskCache {
    private final CacheConfig config;

    private File directory;
    boolean pending = true;
    final Object lock = new Object();
    LruDiskCache journal;

    /**
     * Creates a disk cache with the specified configuration.
     *
     * @param context The application context.
     * @param config  The configuration to use.
     */
    DiskCache(Context context, CacheConfig config) {
        this.config = config;
        directory = this.config.useExternal
                ? FileUtils.getExternalCacheDir(context, this.config.scheme)
                : FileUtils.getCacheDir(context, this.config.scheme);
        // Initialization, which is what releases awaitReady, is started only when a cache
        // directory was found; without one, readers go on at once with no journal.
        if (directory != null) {
            new MaintenanceTask().execute(MaintenanceTask.INIT);
        } else {
            journal = null;
            pending = false;
        }
    }

    public final InputStream getStream(String url) {
        String key = CacheKeys.forUrl(url);
        // Blocks until initialization finishes. Returns null on a miss, on an I/O error, or when
        // no journal is open.
        awaitReady();
        if (journal != null) {
            try {
                LruDiskCache.Snapshot snapshot = journal.get(key);
                if (snapshot != null) {
                    return snapshot.streams[0];
                }
            } catch (IOException e) {
                // treated as a cache miss
            }
        }
        return null;
    }

    final void awaitReady() {
        synchronized (lock) {
            // An interrupt does not end the wait; the loop keeps waiting until pending is cleared.
            while (pending) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    final void initialize() {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        synchronized (lock) {
            // The size is never below 10 MiB. With 100 MiB usable and maxSize at 10 MiB, it is
            // max(10, min(50, 10)) = 10 MiB.
            long size = Math.max(10 * 1024 * 1024L,
                    Math.min(FileUtils.getUsableSpace(directory) / 2, config.maxSize));
            // If usable space is not above maxSize, the journal stays null and caching is off.
            if (FileUtils.getUsableSpace(directory) > config.maxSize) {
                try {
                    journal = LruDiskCache.open(directory, size);
                } catch (IOException e) {
                    journal = null;
                }
            }
            // The flag is cleared and waiters are notified even when opening failed, so readers go
            // on with a null journal.
            pending = false;
            lock.notifyAll();
        }
    }

    public final void flush() {
        new MaintenanceTask().execute(MaintenanceTask.FLUSH);
    }

    static class CacheConfig {
        String scheme;
        int maxSize;
        boolean useExternal;
    }

    public static final class DefaultCacheConfig extends CacheConfig {

        final Context context;

        /**
         * Constructor.
         *
         * @param context The application context.
         */
        public DefaultCacheConfig(Context context) {
            this.context = context;
            scheme = "http";
            maxSize = 10 * 1024 * 1024;
            useExternal = true;
        }

    }

    protected final class MaintenanceTask extends AsyncTask {

        private static final int CLEAR = 0;
        private static final int INIT = 1;
        private static final int FLUSH = 2;
        private static final int CLOSE = 3;

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be one of the Integer codes above.
            switch ((Integer) params[0]) {
                case CLEAR:
                    // Deletes and reopens the journal under the lock. Setting pending makes
                    // readers wait until initialize, which takes the same reentrant lock, opens it
                    // again.
                    synchronized (lock) {
                        if (journal != null && !journal.isClosed()) {
                            try {
                                journal.delete();
                            } catch (Exception e) {
                            }
                            journal = null;
                            pending = true;
                            initialize();
                        }
                    }
                    break;
                case INIT:
                    initialize();
                    break;
                case FLUSH:
                    synchronized (lock) {
                        if (journal != null) {
                            try {
                                journal.flush();
                            } catch (IOException e) {
                            }
                        }
                    }
                    break;
                case CLOSE:
                    synchronized (lock) {
                        if (journal != null) {
                            try {
                                if (!journal.isClosed()) {
                                    journal.close();
                                    journal = null;
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                    break;
            }
            return null;
        }
    }

    static interface StreamWriter {
        void write(String url, OutputStream outStream);
    }

}
