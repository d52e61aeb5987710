/*
 * start turns a request into a key made of url and size and shows a memory-cache hit at once.
 * Otherwise it attaches the request to the Job for that key, creating one and queuing it on the
 * pool when none is running. A Job asks fetch for a Resource and posts finish to the main thread.
 * finish shows the result in every attached view, calls the listeners and keeps one acquired
 * reference in the memory cache. Each view showing a resource holds its own acquired reference,
 * tracked in viewResources and released by cancel. Released recyclable bitmaps go to the pool that
 * fetchers and decoders receive.
 */
package lib.image.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.decoder.StreamBitmapDecoder;
import lib.fetcher.ContentFetcher;
import lib.fetcher.FileFetcher;
import lib.fetcher.HttpFetcher;
import lib.image.loader.cache.DiskCache;
import lib.image.loader.cache.LruCacheWrapper;
import lib.image.loader.core.BitmapPool;
import lib.image.loader.core.CancellationSignal;
import lib.image.loader.core.Decoder;
import lib.image.loader.core.Fetcher;
import lib.image.loader.core.ImageRequest;
import lib.image.loader.core.ProgressListener;
import lib.image.loader.core.Resource;
import lib.image.loader.util.CacheKeys;
import lib.image.loader.util.IoUtils;
import lib.image.loader.util.UiThread;

/**
 * Loads images into views: memory cache, then a fetcher by uri scheme (with the disk cache) and
 * the first decoder that reads the stream. Loads of one url and size share one job. Requests are
 * started and cancelled on the main thread, where results are delivered too.
 */
public final class ImageLoader {
    /**
     * The single shared loader, created lazily under the class lock in getInstance.
     */
    private static ImageLoader instance;

    private final Context context;
    private final LruCacheWrapper memoryCache;
    private final DiskCache diskCache;
    /**
     * Bitmaps from released recyclable resources are put here, and the pool is handed to fetchers
     * and decoders.
     */
    private final BitmapPool bitmapPool = new BitmapPool(8);
    private final Fetcher[] fetchers;
    /**
     * Copy-on-write lets addDecoder add decoders while worker threads iterate the list, without a
     * lock.
     */
    private final List<Decoder> decoders = new CopyOnWriteArrayList<Decoder>();
    /**
     * The composite decoder given to fetchers: it asks the registered decoders in order, uses the
     * first whose handles returns true, and returns null when none does.
     */
    private final Decoder decoder = new Decoder() {
        @Override
        public Resource decode(InputStream inputStream, int width, int height, BitmapPool pool) throws IOException {
            for (Decoder decoder : decoders) {
                if (decoder.handles(inputStream)) {
                    return decoder.decode(inputStream, width, height, pool);
                }
            }
            return null;
        }

        @Override
        public boolean handles(InputStream inputStream) throws IOException {
            for (Decoder decoder : decoders) {
                if (decoder.handles(inputStream)) {
                    return true;
                }
            }
            return false;
        }
    };
    // Daemon threads: a fetch may wait for the network for good, and must not keep the process up.
    private final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "ImageLoader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Running jobs by key, such as "url#100x100"; start, cancel and finish read and write it, all
     * on the main thread.
     */
    private final Map<String, Job> jobs = new HashMap<String, Job>();
    /**
     * Weak keys let a view's entry go once the view itself is collected; each view has at most one
     * pending request here.
     */
    private final Map<ImageView, Request> viewRequests = new WeakHashMap<ImageView, Request>();
    /**
     * The resource each view currently shows; ShowResult acquires it once per view and cancel
     * releases it.
     */
    final Map<ImageView, Resource> viewResources = new WeakHashMap<ImageView, Resource>();

    private ImageLoader(Context context) {
        this.context = context;
        // The budget is an eighth of maxMemory, capped at Integer.MAX_VALUE so the int cast cannot
        // wrap; for example 268435456 gives 33554432.
        this.memoryCache = new LruCacheWrapper((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            public void onEntryEvicted(Resource resource) {
                // Eviction gives back the reference that finish acquired before it put the
                // resource in the cache.
                release(resource);
            }
        };
        this.diskCache = new DiskCache.Builder(context).build();
        // fetch tries these in this order and uses the first whose handles accepts the uri.
        this.fetchers = new Fetcher[]{HttpFetcher.getInstance(context), FileFetcher.getInstance(), ContentFetcher.getInstance(context)};
        // The default decoder, asked before any decoder added later through addDecoder.
        this.decoders.add(new StreamBitmapDecoder());
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold on to an
            // activity.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Adds a decoder, tried after those added before it.
     */
    public void addDecoder(Decoder decoder) {
        decoders.add(decoder);
    }

    public Request load(String url) {
        return new Request(this, url);
    }

    /**
     * The local file of the url: a file url's own file, else the disk cache entry, which may not
     * exist yet. Null when no disk cache could be opened.
     */
    public File getCachedFile(String url) {
        Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String key = CacheKeys.forUrl(url);
        // getStream waits until the disk cache is open
        IoUtils.closeQuietly(diskCache.getStream(key));
        File directory = diskCache.getDirectory();
        return directory == null ? null : new File(directory, key + ".0");
    }

    /**
     * Drops the view's pending request and releases the resource it shows.
     */
    public void cancel(ImageView view) {
        // Removing the entry first makes a second cancel of the same view skip the request part.
        Request request = viewRequests.remove(view);
        if (request != null) {
            Job job = request.job;
            boolean noRequestsLeft;
            // job.requests is locked wherever it is used, because error and progress dispatch
            // iterate it under the same lock.
            synchronized (job.requests) {
                job.requests.remove(request);
                noRequestsLeft = job.requests.isEmpty();
            }
            // The cancel listener runs later on the main thread, and it runs even when the job
            // goes on for other requests.
            UiThread.post(new Request.ReportCancel(request));
            // The job is stopped only when no other request waits on it and it is still the job
            // registered for its key, so a newer job under the same key is left running.
            if (noRequestsLeft && jobs.get(job.key) == job) {
                jobs.remove(job.key);
                // Asks the fetch to stop through the shared signal; if the job still completes,
                // finish serves no requests but still caches the resource it receives.
                job.signal.cancel();
            }
        }
        // The resource the view shows is released whether or not a request was pending.
        Resource resource = viewResources.remove(view);
        if (resource != null) {
            release(resource);
        }
    }

    public static void displayDrawable(ImageView view, Drawable drawable, Animation animation, int durationMs) {
        view.setImageDrawable(drawable);
        if (animation != null && durationMs > 0) {
            animation.setDuration(durationMs);
            view.startAnimation(animation);
        }
    }

    static Resources getResources(ImageLoader loader) {
        return loader.context.getResources();
    }

    private void release(Resource resource) {
        // The bitmap goes to the pool only when release returns true and the resource can be
        // recycled.
        if (resource.release() && resource.isRecyclable()) {
            bitmapPool.put(resource.getBitmap());
        }
    }

    void start(Request request) {
        ImageView view = request.view;
        if (view != null) {
            // Cancelling first drops the view's earlier request and releases its current image, so
            // a reused view does not later get the older result.
            cancel(view);
            // A resource id takes precedence over the drawable; with neither set,
            // setImageDrawable(null) clears the view.
            if (request.placeholderResId != 0) {
                view.setImageResource(request.placeholderResId);
            } else {
                view.setImageDrawable(request.placeholder);
            }
        }
        // The size is part of the key: "a.png" resized to 100x100 gives "a.png#100x100", and
        // without resize it gives "a.png#0x0", so each size is cached and shared separately.
        String key = request.url + "#" + request.width + "x" + request.height;
        Resource cached = memoryCache.cache.get(key);
        if (cached != null) {
            // A cache hit is shown right away without animation, and no job or view request is
            // recorded.
            new Request.ShowResult(request, view, cached, true).run();
            return;
        }
        // A request whose key matches a running job joins that job and does not start a second
        // fetch.
        Job job = jobs.get(key);
        boolean created = job == null;
        if (created) {
            job = new Job(this, key, new ImageRequest(Uri.parse(request.url), request.width, request.height, true));
            jobs.put(key, job);
        }
        synchronized (job.requests) {
            job.requests.add(request);
        }
        // Set so that cancel can reach the job from the view's request.
        request.job = job;
        if (view != null) {
            viewRequests.put(view, request);
        }
        // Only the request that created the job queues it; requests that join later are served by
        // the same run.
        if (created) {
            executor.execute(job);
        }
    }

    Resource fetch(Job job) throws IOException, InterruptedException {
        for (Fetcher fetcher : fetchers) {
            if (fetcher.handles(job.request.uri)) {
                // The job is passed both as the progress listener and as the holder of the
                // cancellation signal.
                return fetcher.fetch(job.request, job, decoder, diskCache, bitmapPool, job.signal);
            }
        }
        // A uri that no fetcher handles becomes the job's error.
        throw new IOException("No fetcher for " + job.request.uri);
    }

    /**
     * On the main thread: shows the resource in the job's views and caches it, or reports the
     * error.
     */
    void finish(Job job, Resource resource, Throwable error) {
        // The key is removed only if it still maps to this job, so a newer job for the same key
        // stays registered.
        if (jobs.get(job.key) == job) {
            jobs.remove(job.key);
        }
        List<Request> requests;
        synchronized (job.requests) {
            // A snapshot taken under the lock, so the loops below run views and listeners without
            // holding it.
            requests = new ArrayList<Request>(job.requests);
        }
        for (Request request : requests) {
            if (request.view != null) {
                // Clearing these first means a later cancel of the view only releases its resource
                // and leaves the finished job alone.
                viewRequests.remove(request.view);
            }
        }
        if (resource == null) {
            // On failure, each request with an error listener gets a ReportError posted, and views
            // keep their placeholders.
            new Job.DispatchError(job, error).run();
            return;
        }
        for (Request request : requests) {
            // With view null, ShowResult only calls the success listener.
            new Request.ShowResult(request, request.view, resource, false).run();
        }
        // One reference for the memory cache, apart from the one each view takes in ShowResult:
        // two views sharing a result mean three acquire calls in all.
        resource.acquire();
        memoryCache.cache.put(job.key, resource);
    }

    public interface SuccessListener {
        void onSuccess(Resource resource);
    }

    public interface ErrorListener {
        void onError();
    }

    public interface CancelListener {
        void onCancel();
    }

    /**
     * Filled in before start: public fields hold the listeners, animation and placeholder, and
     * width and height stay 0 unless resize is called.
     */
    public static final class Request {
        final ImageLoader loader;
        final String url;
        ImageView view;
        int width;
        int height;
        /**
         * Set by ImageLoader.start to the job this request waits on.
         */
        Job job;
        public SuccessListener successListener;
        public ErrorListener errorListener;
        public CancelListener cancelListener;
        public ProgressListener progressListener;
        public Animation animation;
        public int animationDuration;
        public Drawable placeholder;
        public int placeholderResId;

        Request(ImageLoader loader, String url) {
            this.loader = loader;
            this.url = url;
        }

        public Request into(ImageView view) {
            this.view = view;
            return this;
        }

        /**
         * Decodes toward this size instead of the full one.
         */
        public Request resize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public void start() {
            loader.start(this);
        }

        /**
         * Runs directly on the main thread, from start on a cache hit and from finish otherwise.
         */
        static final class ShowResult implements Runnable {
            final ImageLoader.Request request;
            final ImageView view;
            final Resource resource;
            final boolean skipAnimation;

            ShowResult(final ImageLoader.Request request, final ImageView view, final Resource resource, final boolean skipAnimation) {
                this.request = request;
                this.view = view;
                this.resource = resource;
                this.skipAnimation = skipAnimation;
            }

            @Override
            public final void run() {
                if (this.view != null) {
                    // Each view takes its own reference, which cancel releases when the view gets
                    // a new request or is cancelled.
                    this.resource.acquire();
                    this.request.loader.viewResources.put(this.view, this.resource);
                    // A duration of 0 makes displayDrawable skip the animation, as it does for
                    // cache hits.
                    ImageLoader.displayDrawable(this.view, this.resource.getDrawable(ImageLoader.getResources(this.request.loader)), this.request.animation, this.skipAnimation ? 0 : this.request.animationDuration);
                }
                if (this.request.successListener != null) {
                    this.request.successListener.onSuccess(this.resource);
                    // Clearing the listener makes it fire at most once per request.
                    this.request.successListener = null;
                }
            }
        }

        /**
         * Posted by DispatchError; the error is kept, but onError takes no argument and does not
         * receive it.
         */
        static final class ReportError implements Runnable {
            final ImageLoader.Request request;
            final Throwable error;

            ReportError(final ImageLoader.Request request, final Throwable error) {
                this.request = request;
                this.error = error;
            }

            @Override
            public final void run() {
                if (this.request.errorListener != null) {
                    this.request.errorListener.onError();
                    // Cleared so that the error listener fires at most once.
                    this.request.errorListener = null;
                }
            }
        }

        /**
         * Posted by cancel for each request it drops.
         */
        static final class ReportCancel implements Runnable {
            final ImageLoader.Request request;

            ReportCancel(final ImageLoader.Request request) {
                this.request = request;
            }

            @Override
            public final void run() {
                if (this.request.cancelListener != null) {
                    this.request.cancelListener.onCancel();
                    // Cleared so that the cancel listener fires at most once.
                    this.request.cancelListener = null;
                }
            }
        }

        /**
         * Unlike the other listeners, the progress listener is never cleared, so it can report
         * many times.
         */
        static final class ReportProgress implements Runnable {
            final ImageLoader.Request request;
            final float progress;

            ReportProgress(final ImageLoader.Request request, final float progress) {
                this.request = request;
                this.progress = progress;
            }

            @Override
            public final void run() {
                if (this.request.progressListener != null) {
                    this.request.progressListener.onProgress(this.progress);
                }
            }
        }
    }

    /**
     * One load on a worker thread, shared by the requests for the same url and size.
     */
    static final class Job implements Runnable, ProgressListener {
        final ImageLoader loader;
        final String key;
        final ImageRequest request;
        /**
         * Shared by every request of the job; cancel triggers it once no request remains.
         */
        final CancellationSignal signal = new CancellationSignal();
        /**
         * Guarded by its own monitor, because the main thread adds and removes requests while the
         * dispatchers iterate it.
         */
        final List<Request> requests = new ArrayList<Request>();

        Job(ImageLoader loader, String key, ImageRequest request) {
            this.loader = loader;
            this.key = key;
            this.request = request;
        }

        @Override
        public void run() {
            // Any Throwable, including the IOException made for a null result, becomes the error
            // passed to finish, which is always posted to the main thread.
            Resource resource = null;
            Throwable error = null;
            try {
                resource = loader.fetch(this);
                if (resource == null) {
                    error = new IOException("Cannot load " + request.uri);
                }
            } catch (Throwable e) {
                error = e;
            }
            final Resource result = resource;
            final Throwable failure = error;
            UiThread.post(() -> loader.finish(this, result, failure));
        }

        @Override
        public void onProgress(float progress) {
            // Fans the progress value out to every request of the job.
            new DispatchProgress(this, progress).run();
        }

        static final class DispatchError implements Runnable {
            final ImageLoader.Job job;
            final Throwable error;

            DispatchError(final ImageLoader.Job job, final Throwable error) {
                this.job = job;
                this.error = error;
            }

            @Override
            public final void run() {
                synchronized (this.job.requests) {
                    for (ImageLoader.Request request : this.job.requests) {
                        if (request.errorListener != null) {
                            // Posting rather than calling keeps listener code outside the lock;
                            // only requests with an error listener get a post.
                            UiThread.post(new Request.ReportError(request, this.error));
                        }
                    }
                }
            }
        }

        static final class DispatchProgress implements Runnable {
            final ImageLoader.Job job;
            final float progress;

            DispatchProgress(final ImageLoader.Job job, final float progress) {
                this.job = job;
                this.progress = progress;
            }

            @Override
            public final void run() {
                synchronized (this.job.requests) {
                    for (ImageLoader.Request request : this.job.requests) {
                        if (request.progressListener != null) {
                            // Each listener gets the progress value later on the main thread
                            // through its own post.
                            UiThread.post(new Request.ReportProgress(request, this.progress));
                        }
                    }
                }
            }
        }
    }
}
