package lib.image.loader;

final class ImageLoader$Request$4 implements Runnable {
    final ImageLoader.Request request;
    final float progress;

    ImageLoader$Request$4(final ImageLoader.Request request, final float progress) {
        this.request = request;
        this.progress = progress;
    }

    /**
     * Progress may be reported many times, so the listener is left in place.
     */
    @Override
    public final void run() {
        if (this.request.progressListener != null) {
            this.request.progressListener.onProgress(this.progress);
        }
    }
}
