package lib.image.loader;

import android.widget.ImageView;

import lib.image.loader.core.Resource;

final class ImageLoader$Request$1 implements Runnable {
    final ImageLoader.Request request;
    final ImageView view;
    final Resource resource;
    final boolean skipAnimation;

    ImageLoader$Request$1(final ImageLoader.Request request, final ImageView view, final Resource resource, final boolean skipAnimation) {
        this.request = request;
        this.view = view;
        this.resource = resource;
        this.skipAnimation = skipAnimation;
    }

    /**
     * Shows the loaded resource in the view, then tells the success listener.
     */
    @Override
    public final void run() {
        if (this.view != null) {
            // Acquire comes before the resource is mapped to the view and its drawable is made, so
            // the view keeps holding it.
            this.resource.acquire();
            this.request.loader.viewResources.put(this.view, this.resource);
            // An animation duration of zero means the image is shown without animating.
            ImageLoader.displayDrawable(this.view, this.resource.getDrawable(ImageLoader.getResources(this.request.loader)), this.request.animation, this.skipAnimation ? 0 : this.request.animationDuration);
        }
        if (this.request.successListener != null) {
            this.request.successListener.onSuccess(this.resource);
            // Cleared so success is reported at most once.
            this.request.successListener = null;
        }
    }
}
