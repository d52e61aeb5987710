package lib.image.loader;

import lib.image.loader.util.UiThread;

/**
 * Sends download progress to every request of a job that has a progress listener, on the UI
 * thread.
 */
final class ImageLoader$Job$7 implements Runnable {
    final ImageLoader.Job job;
    final float progress;

    ImageLoader$Job$7(final ImageLoader.Job job, final float progress) {
        this.job = job;
        this.progress = progress;
    }

    @Override
    public final void run() {
        // Iterates under the same lock as the error dispatch.
        synchronized (this.job.requests) {
            for (ImageLoader.Request request : this.job.requests) {
                if (request.progressListener != null) {
                    UiThread.post(new ImageLoader$Request$4(request, this.progress));
                }
            }
        }
    }
}
