package lib.image.loader;

final class ImageLoader$Request$2 implements Runnable {
    final ImageLoader.Request request;
    final Throwable error;

    ImageLoader$Request$2(final ImageLoader.Request request, final Throwable error) {
        this.request = request;
        this.error = error;
    }

    /**
     * Error is reported at most once; the listener is cleared after the call.
     */
    @Override
    public final void run() {
        if (this.request.errorListener != null) {
            this.request.errorListener.onError();
            this.request.errorListener = null;
        }
    }
}
