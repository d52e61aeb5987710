package lib.net.cache;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lib.image.loader.util.CacheKeys;
import lib.net.image.util.ConnectivityUtils;
import lib.image.loader.util.LruDiskCache;
import lib.image.loader.util.IoUtils;

/**
 * Singleton that downloads images into the disk cache and returns them as cache streams.
 * Concurrent requests for one URL share a single download.
 */
public class ImageFetcher implements ProgressAware {

    /**
     * Holds one entry per URL while its download runs. Reads and writes happen under a lock on this
     * map, so two callers never both create a task for the same URL.
     */
    private final LinkedHashMap<String, FetchTask> pendingFetches = new LinkedHashMap<String, FetchTask>();

    /* constructors */
    private static volatile ImageFetcher instance;

    /**
     * The first caller's context sets up the cache for the whole process. Contexts passed on later
     * calls are ignored.
     */
    public static ImageFetcher getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageFetcher.class) {
                if (instance == null) {
                    instance = new ImageFetcher(context);
                }
            }
        }
        return instance;
    }

    private final Context context;
    private DiskCache diskCache;

    /**
     * Do not instantiate directly; use <code>getInstance()</code>.
     *
     * @param context The application context.
     */
    private ImageFetcher(Context context) {
        // Holding the application context keeps the singleton from keeping an activity alive.
        this.context = context.getApplicationContext();
        DiskCache.DefaultCacheConfig config = new DiskCache.DefaultCacheConfig(this.context);
        config.useExternal = true;
        config.scheme = "http";
        // 10 MiB, which is 10,485,760 bytes.
        config.maxSize = 10 * 1024 * 1024;
        diskCache = new DiskCache(config.context, config);
    }

    /**
     * Fetches the input stream for the specified image URL.
     *
     * @param urlString The remote URL of the image to fetch.
     * @param listener  An optional progress listener.
     * @return An input stream for the specified image.
     * @throws InterruptedException
     * @throws HttpStatusException
     */
    public final InputStream fetch(String urlString, ProgressListener listener)
            throws InterruptedException, HttpStatusException {

        // check to see if the image already exists in the disk cache
        InputStream inputStream = (diskCache != null) ? diskCache.getStream(urlString) : null;

        // if the image was not found in the disk cache, attempt to fetch it
        if (inputStream == null) {

            // check to see if the image is already being fetched
            boolean newTask = false;
            FetchTask fetchTask;
            synchronized (pendingFetches) {
                fetchTask = pendingFetches.get(urlString);
                if (fetchTask == null) {
                    fetchTask = new FetchTask(urlString);
                    pendingFetches.put(urlString, fetchTask);
                    newTask = true;
                }
            }

            // register the listener
            if (listener != null) {
                fetchTask.listeners.add(listener);
            }

            // if there was no current task, we need to execute
            if (newTask) {
                // The caller that created the task runs the download on its own thread. Other
                // callers for the same URL block in await until it finishes.
                fetchTask.task.run();
                synchronized (pendingFetches) {
                    // The entry is removed once the download finishes, so a later call checks the
                    // disk cache again instead of reusing this task.
                    pendingFetches.remove(urlString);
                }
            }

            // block until the resource is available or an error occurs
            try {
                inputStream = fetchTask.await();
            } catch (Exception e) {
                // FutureTask wraps download failures in ExecutionException. Only an HTTP status
                // cause is passed on; every other failure is reported as an interruption.
                if (e.getCause() instanceof HttpStatusException) {
                    throw (HttpStatusException) e.getCause();
                } else {
                    throw new InterruptedException();
                }
            }

            // unregister the listener
            fetchTask.listeners.remove(listener);
        }
        return inputStream;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original checked exception is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * A helper class for retry backoff. Used to limit repeated attempts to fetch.
     * The delay starts at 2 seconds and grows to the 60-second maximum in five steps.
     */
    public static final class RetryBackoff {

        private long initialDelayMs = 2000L;
        long maxDelayMs = 60000L;
        long currentDelayMs = 2000L;
        /**
         * 30^0.2 is about 1.974, so the naps run about 2, 3.9, 7.8, 15.4, 30.4 and 60 seconds,
         * then stay at 60.
         */
        double backoffFactor = Math.pow(maxDelayMs * 1.0 / initialDelayMs, 0.2);

    }

    /**
     * A Future over one download. The listener set is synchronized because callers add and remove
     * listeners while the download thread iterates over it.
     */
    final class FetchTask implements Future<InputStream>, ProgressListener {

        final String url;
        Set<ProgressListener> listeners = Collections.synchronizedSet(new HashSet<ProgressListener>());
        FutureTask<InputStream> task;

        public FetchTask(final String url) {
            this.url = url;
            task = new FutureTask<InputStream>(new Callable<InputStream>() {
                @Override
                public final InputStream call() {
                    return download();
                }
            });
        }

        private InputStream download() {
            DiskCache.StreamWriter writer = new DiskCache.StreamWriter() {
                @Override
                public final void write(String url, OutputStream outStream) {
                    final ProgressListener listener = new ProgressListener() {
                        @Override
                        public final void onProgress(int read, int total) {
                            for (ProgressListener l : listeners) {
                                l.onProgress(read, total);
                            }
                        }
                    };
                    try {
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
                        {
                            System.setProperty("http.keepAlive", "false");    // disable conn pooling
                        }
                        RetryBackoff backoff = new RetryBackoff();
                        HttpURLConnection connection = null;
                        InputStream inStream = null;
                        while (true) {
                            try {
                                // wait until the connectivity gate lets requests through
                                ConnectivityUtils.getInstance(context).networkGate.sync.acquireSharedInterruptibly(1);
                                connection = (HttpURLConnection) new URL(url).openConnection();
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(10000);
                                connection.setInstanceFollowRedirects(true);
                                // Any status other than 200 ends the retry loop, because
                                // HttpStatusException is rethrown below rather than retried.
                                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                    throw new HttpStatusException(connection.getResponseCode(), connection.getResponseMessage());
                                }
                                inStream = connection.getInputStream();
                                int size = connection.getContentLength();
                                // getContentLength returns -1 when the length is unknown. A step
                                // of 0 (unknown size or fewer than 50 bytes) turns off progress
                                // reporting. For 1,000,000 bytes the step is 20,000, which gives
                                // about 50 updates.
                                int step = size / 50;
                                byte[] buf = new byte[8192];
                                int count;
                                if (step > 0) {
                                    int read = 0;
                                    int next = step;
                                    listener.onProgress(0, size);
                                    while ((count = inStream.read(buf)) != -1) {
                                        outStream.write(buf, 0, count);
                                        if ((read += count) > next) {
                                            listener.onProgress(read, size);
                                            // Moves next past read, so one large read that crosses
                                            // several steps produces a single update. For example,
                                            // with read at 45,000 and step 20,000, next moves from
                                            // 40,000 to 60,000.
                                            for (; next < read; next += step) ;
                                        }
                                    }
                                    listener.onProgress(size, size);
                                } else {
                                    while ((count = inStream.read(buf)) != -1) {
                                        outStream.write(buf, 0, count);
                                    }
                                }
                                return;
                            } catch (HttpStatusException e) {
                                throw e;
                            } catch (SocketTimeoutException e) {
                                // retried below, unless part of the body is already written
                                if (inStream != null) {
                                    throw e;
                                }
                            } catch (InterruptedIOException e) {
                                // Only reached for an InterruptedIOException that is not a
                                // SocketTimeoutException. That subclass's clause must stay above
                                // this one to keep timeouts retried.
                                throw new InterruptedException();
                            } catch (IOException e) {
                                // retried below, unless part of the body is already written
                                if (inStream != null) {
                                    throw e;
                                }
                            } finally {
                                // Runs after every attempt, whether it succeeded or failed. The
                                // cache stream stays open for the next attempt; download closes it.
                                if (connection != null) {
                                    connection.disconnect();
                                }
                                IoUtils.closeQuietly(inStream);
                            }
                            // back off only while connected; otherwise the gate above blocks
                            if (ConnectivityUtils.isConnected(ConnectivityUtils.getInstance(context).getNetworkInfo())) {
                                long nap;
                                // Once the delay passes the maximum it stops growing, and every
                                // nap is 60 seconds.
                                if (backoff.currentDelayMs > backoff.maxDelayMs) {
                                    nap = backoff.maxDelayMs;
                                } else {
                                    nap = Math.round(backoff.currentDelayMs);
                                    backoff.currentDelayMs = (long) (backoff.currentDelayMs * backoff.backoffFactor);
                                }
                                // Interrupting the sleep ends the loop through the outer catch.
                                Thread.sleep(nap);
                            }
                        }
                    } catch (Throwable t) {
                        // Lets checked exceptions, including InterruptedException and
                        // HttpStatusException, escape write, which declares none. FutureTask then
                        // wraps them in ExecutionException.
                        throw sneakyThrow(t);
                    }
                }
            };
            // Uses the same key derivation as DiskCache.getStream, so the reload below finds this
            // entry.
            String key = CacheKeys.forUrl(url);
            diskCache.awaitReady();
            // With no journal open, nothing is downloaded and the reload below returns null.
            if (diskCache.journal != null) {
                // A status error or any other failure to write the entry is passed on to fetch.
                try {
                    LruDiskCache.Editor editor = diskCache.journal.edit(key);
                    // A null editor means nothing is written by this call; the reload may still
                    // find an existing entry.
                    if (editor != null) {
                        OutputStream outStream = editor.newOutputStream();
                        try {
                            writer.write(url, outStream);
                            editor.commit();
                        } catch (Exception e) {
                            // Discards the partly written entry so a failed download leaves no
                            // readable value.
                            editor.abort();
                            throw e;
                        } finally {
                            IoUtils.closeQuietly(outStream);
                        }
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
            // schedule a cache flush
            handler.removeMessages(0);
            // Removing the pending message first debounces flushes: a burst of downloads causes
            // one flush, 2 seconds after the last one.
            handler.sendEmptyMessageDelayed(0, 2000);

            // reload the resource from disk
            return diskCache.getStream(url);
        }


        /**
         * Blocks until task completes.
         *
         * @return The <code>InputStream</code>.
         * @throws InterruptedException
         * @throws ExecutionException
         */
        public final InputStream await() throws InterruptedException, ExecutionException {
            return task.get();
        }

        @Override
        public final void onProgress(int currentProgress, int totalCount) {
        }

        /* implementation of Future<InputStream> */
        @Override
        public final boolean cancel(boolean mayInterruptIfRunning) {
            return task.cancel(mayInterruptIfRunning);
        }

        @Override
        public final InputStream get() throws InterruptedException, ExecutionException {
            return await();
        }

        @Override
        public final InputStream get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException,
                TimeoutException {
            return task.get(timeout, unit);
        }

        @Override
        public final boolean isCancelled() {
            return task.isCancelled();
        }

        @Override
        public final boolean isDone() {
            return task.isDone();
        }
    }

    /**
     * Main-thread handler: flushes the disk cache (0) and dispatches progress to listeners (1).
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            // Runs on the main thread, so flush starts its AsyncTask from there.
            switch (msg.what) {
                case 0:
                    if (diskCache != null) {
                        diskCache.flush();
                    }
                    break;
                case 1: {
                    int currentProgress = msg.arg1;
                    int totalCount = msg.arg2;
                    // For message 1, obj must be a FetchTask, and arg1 and arg2 carry the bytes
                    // read and the total.
                    FetchTask fetchTask = (FetchTask) msg.obj;
                    for (ProgressListener listener : fetchTask.listeners) {
                        listener.onProgress(currentProgress, totalCount);
                    }
                }
                break;
            }
        }
    };

}
