package lib.image.loader;

import lib.image.loader.util.UiThread;

/**
 * Sends the error to every listening request of a job on the UI thread.
 */
final class ImageLoader$Job$6 implements Runnable {
    final ImageLoader.Job job;
    final Throwable error;

    ImageLoader$Job$6(final ImageLoader.Job job, final Throwable error) {
        this.job = job;
        this.error = error;
    }

    @Override
    public final void run() {
        // Holds the requests lock while iterating, so requests added or removed meanwhile do not
        // disturb the loop.
        synchronized (this.job.requests) {
            for (ImageLoader.Request request : this.job.requests) {
                if (request.errorListener != null) {
                    UiThread.post(new ImageLoader$Request$2(request, this.error));
                }
            }
        }
    }
}
