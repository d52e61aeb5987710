/*
 * Wraps one decoded b as a cache resource that many views can share. Each getDrawable call hands
 * out a new GifDrawableWrapper around the same b, adds it to the k callback's reference list and
 * reports it visible. Wrappers report visibility changes to one shared listener, which tracks
 * visible wrappers in a weak map and hides the b once that map empties. The byte size is computed
 * once, in the constructor.
 */
package com.evlazo.materialwallpaper.utilities.gif;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.WeakHashMap;

import lib.image.loader.core.Resource;

import pl.droidsonroids.gif.b;
import pl.droidsonroids.gif.k;

public final class GifDrawableResource extends Resource {
    private final k callback;
    public b gifDrawable;
    private final GifDrawableWrapper.VisibilityListener listener;
    /**
     * Weak keys let a collected wrapper drop out without ever reporting itself hidden, so size()
     * counts only visible wrappers that are still alive.
     */
    final WeakHashMap<GifDrawableWrapper, Boolean> visibleWrappers;
    /**
     * LruCacheWrapper's sizeOf reads this through getByteSize as the entry's weight, so it must
     * not change while the entry is cached.
     */
    private final int size;

    protected GifDrawableResource(b gifDrawable) {
        this.callback = new k();
        this.visibleWrappers = new WeakHashMap<GifDrawableWrapper, Boolean>();
        // the shared drawable stays visible while at least one wrapper is visible
        this.listener = new GifDrawableWrapper.VisibilityListener() {
            @Override
            public final void onVisibilityChanged(GifDrawableWrapper drawable, boolean visible) {
                if (!visible) {
                    visibleWrappers.remove(drawable);
                    // For example, with two visible wrappers, hiding one leaves a size of 1 and
                    // the b stays visible.
                    if (GifDrawableResource.this.gifDrawable.isVisible() && visibleWrappers.size() == 0) {
                        GifDrawableResource.this.gifDrawable.setVisible(false, false);
                    }
                }
                else {
                    visibleWrappers.put(drawable, true);
                    // The false second argument asks setVisible not to restart the b.
                    if (!GifDrawableResource.this.gifDrawable.isVisible()) {
                        GifDrawableResource.this.gifDrawable.setVisible(true, false);
                    }
                }
            }
        };
        this.gifDrawable = gifDrawable;
        // The k callback is set on the b once; getDrawable adds each new wrapper to its list a.
        this.gifDrawable.setCallback(this.callback);
        long bufferSize;
        // For example, with 400 row bytes and a height of 100, the older branch gives 40000 before
        // the f handle's k() value is added and the sum is cast to int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bufferSize = gifDrawable.e.getAllocationByteCount();
        }
        else {
            bufferSize = gifDrawable.e.getRowBytes() * gifDrawable.e.getHeight();
        }
        this.size = (int)(bufferSize + gifDrawable.f.k());
    }

    @Override
    public final int getByteSize() {
        return this.size;
    }

    /**
     * Every call builds a new wrapper, so the b's visibility follows all the wrappers handed out
     * so far.
     */
    @Override
    public final Drawable getDrawable(Resources resources) {
        final GifDrawableWrapper drawable = new GifDrawableWrapper(this.gifDrawable, this.listener);
        final k callback = this.callback;
        k.a_2 ref;
        // drop references whose callbacks were collected
        for (int i = 0; i < callback.a.size(); ++i) {
            ref = callback.a.get(i);
            if (ref.get() == null) {
                callback.a.remove(ref);
                // Decrementing i after a removal rechecks the index that the next element has
                // shifted into.
                --i;
            }
        }
        callback.a.addIfAbsent(new k.a_2(drawable));
        // Reporting the new wrapper visible at once puts it in visibleWrappers and shows the b if
        // it was hidden.
        this.listener.onVisibilityChanged(drawable, true);
        return drawable;
    }

    @Override
    public final boolean isRecyclable() {
        return false;
    }

    @Override
    public final Object getBitmap() {
        return this.gifDrawable;
    }
}
