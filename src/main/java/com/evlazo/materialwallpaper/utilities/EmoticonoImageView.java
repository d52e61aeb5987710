/*
 * Image view that keeps redrawing itself about every 500 ms while it shows an animated GIF
 * drawable. Each setImageDrawable checks whether the new drawable, or anything it wraps or layers,
 * is a GifDrawableWrapper, and stores the answer in animated. Every draw of an animated image
 * schedules another invalidate 500 ms later, so the loop goes on until the image is replaced,
 * hidden or cleared.
 */
package com.evlazo.materialwallpaper.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.evlazo.materialwallpaper.utilities.gif.GifDrawableWrapper;

public class EmoticonoImageView extends RecyclableImageView {

    private boolean animated;

    public EmoticonoImageView(Context context) {
        super(context);
    }

    public EmoticonoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Unwraps wrapper drawables and searches layers for an animated drawable
    private boolean isAnimatedDrawable(Drawable drawable) {
        // Wrappers are unwrapped in a loop, while layers are checked recursively, and any animated
        // layer makes the whole drawable count as animated. A null drawable matches no instanceof
        // test and gives false.
        while (true) {
            if (drawable instanceof GifDrawableWrapper) {
                return true;
            } else if (drawable instanceof LayerDrawable) {
                for (int i = 0; i < ((LayerDrawable)drawable).getNumberOfLayers(); i++) {
                    if (isAnimatedDrawable(((LayerDrawable)drawable).getDrawable(i)))
                        return true;
                }
                return false;
            } else if (drawable instanceof DrawableWrapper) {
                drawable = ((DrawableWrapper)drawable).getDrawable();
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Keep redrawing while an animated drawable is shown
        if (animated) {
            // Removing the task first keeps at most one pending, since onDraw may run many times
            // before the delay ends.
            removeCallbacks(invalidateTask);
            postDelayed(invalidateTask, 500);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        animated = isAnimatedDrawable(drawable);
    }

    private final Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            // Checked again when the task runs, because the drawable may have changed or the view
            // may have been hidden during the delay; skipping invalidate here ends the redraw
            // loop.
            if (animated && getVisibility() == VISIBLE && getDrawable() != null)
                invalidate();
        }
    };
}
