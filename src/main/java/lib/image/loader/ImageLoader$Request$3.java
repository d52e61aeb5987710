package lib.image.loader;

final class ImageLoader$Request$3 implements Runnable {
    final ImageLoader.Request request;

    ImageLoader$Request$3(final ImageLoader.Request request) {
        this.request = request;
    }

    /**
     * Cancel is reported at most once, then the listener is cleared.
     */
    @Override
    public final void run() {
        if (this.request.cancelListener != null) {
            this.request.cancelListener.onCancel();
            this.request.cancelListener = null;
        }
    }
}
