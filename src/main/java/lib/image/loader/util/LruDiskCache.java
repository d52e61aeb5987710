/*
 * Wraps a DiskLruCache that has one value per entry, so every stream here uses index 0. open
 * creates the cache for a directory and a size cap. get hands back a Snapshot with the entry's
 * single stream. edit hands back an Editor whose stream is finished by commit or abort. flush,
 * close, delete and isClosed pass straight through to the wrapped cache.
 */
package lib.image.loader.util;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A size-bounded disk cache of one file per key, kept by DiskLruCache.
 */
public final class LruDiskCache {
    private final DiskLruCache cache;
    public final File directory;

    private LruDiskCache(DiskLruCache cache, File directory) {
        this.cache = cache;
        this.directory = directory;
    }

    public static LruDiskCache open(File directory, long maxSize) throws IOException {
        // The two 1 arguments are the app version and the value count, and the value count of 1 is
        // why only index 0 is ever used.
        return new LruDiskCache(DiskLruCache.open(directory, 1, 1, maxSize), directory);
    }

    /**
     * The entry for the key, or null when there is none.
     */
    public Snapshot get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new Snapshot(snapshot.getInputStream(0));
    }

    /**
     * An editor for the key, or null while another edit of it is in progress.
     */
    public Editor edit(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    public boolean isClosed() {
        return cache.isClosed();
    }

    public void delete() throws IOException {
        cache.delete();
    }

    public void flush() throws IOException {
        cache.flush();
    }

    public void close() throws IOException {
        cache.close();
    }

    public static final class Snapshot {
        public final InputStream[] streams;

        Snapshot(InputStream stream) {
            // The stream sits in a one-element array, so callers read streams[0].
            this.streams = new InputStream[]{stream};
        }
    }

    public static final class Editor {
        private final DiskLruCache.Editor editor;

        Editor(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public OutputStream newOutputStream() throws IOException {
            return editor.newOutputStream(0);
        }

        /**
         * Commit publishes what was written under the key. Until commit or abort ends the edit,
         * edit returns null for that key.
         */
        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }
    }
}
