/*
 * A Drawable that forwards drawing, sizing, state, tint and filter calls to one b that is shared
 * with other wrappers, so each view holds its own Drawable object while all of them show the same
 * animation. Because setters and bounds are forwarded, a change made through one wrapper shows in
 * every wrapper of that b. As a Drawable.Callback, it passes invalidate and schedule requests on
 * through its own callback. setVisible reports real changes to a listener, which
 * GifDrawableResource uses to decide when the shared b is shown.
 */
package com.evlazo.materialwallpaper.utilities.gif;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

import pl.droidsonroids.gif.b;

public final class GifDrawableWrapper extends Drawable implements Drawable.Callback {
    /**
     * Shared by all wrappers from one resource; it is told only of actual transitions, never of
     * repeated calls with the same value.
     */
    private final VisibilityListener visibilityListener;
    private b gifDrawable;

    public GifDrawableWrapper(b gifDrawable, VisibilityListener visibilityListener) {
        this.gifDrawable = gifDrawable;
        this.visibilityListener = visibilityListener;
    }

    /**
     * The b is drawn with whatever bounds it last received, which are those of the last wrapper
     * whose bounds changed.
     */
    @Override
    public final void draw(Canvas canvas) {
        this.gifDrawable.draw(canvas);
    }

    @Override
    public final int getChangingConfigurations() {
        return this.gifDrawable.getChangingConfigurations();
    }

    @Override
    public final Drawable getCurrent() {
        return this.gifDrawable.getCurrent();
    }

    @Override
    public final int getIntrinsicHeight() {
        return this.gifDrawable.getIntrinsicHeight();
    }

    @Override
    public final int getIntrinsicWidth() {
        return this.gifDrawable.getIntrinsicWidth();
    }

    @Override
    public final int getMinimumHeight() {
        return this.gifDrawable.getMinimumHeight();
    }

    @Override
    public final int getMinimumWidth() {
        return this.gifDrawable.getMinimumWidth();
    }

    @Override
    public final int getOpacity() {
        return this.gifDrawable.getOpacity();
    }

    @Override
    public final boolean getPadding(Rect rect) {
        return this.gifDrawable.getPadding(rect);
    }

    @Override
    public final int[] getState() {
        return this.gifDrawable.getState();
    }

    @Override
    public final Region getTransparentRegion() {
        return this.gifDrawable.getTransparentRegion();
    }

    /**
     * Invalidations sent to this wrapper go out through its own callback so the view holding it
     * redraws; invalidateSelf does nothing when no callback is set.
     */
    @Override
    public final void invalidateDrawable(Drawable drawable) {
        this.invalidateSelf();
    }

    @Override
    public final boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(this.gifDrawable);
    }

    @Override
    public final boolean isStateful() {
        return this.gifDrawable.isStateful();
    }

    @Override
    public final void jumpToCurrentState() {
        DrawableCompat.jumpToCurrentState(this.gifDrawable);
    }

    /**
     * Drawable.setBounds has already stored the rectangle on the wrapper when this runs; copying
     * it to the b is what makes draw fill this wrapper's area.
     */
    @Override
    protected final void onBoundsChange(Rect rect) {
        this.gifDrawable.setBounds(rect);
    }

    @Override
    protected final boolean onLevelChange(int level) {
        return this.gifDrawable.setLevel(level);
    }

    /**
     * Runnables scheduled on this wrapper are posted, and later removed, through the wrapper's own
     * callback, so they reach the view that hosts it.
     */
    @Override
    public final void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        this.scheduleSelf(runnable, when);
    }

    /**
     * Alpha, filters, dither, filtering, hotspot and tint all land on the shared b, so setting one
     * through any wrapper changes how every wrapper of that b draws.
     */
    @Override
    public final void setAlpha(int alpha) {
        this.gifDrawable.setAlpha(alpha);
    }

    @Override
    public final void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(this.gifDrawable, mirrored);
    }

    @Override
    public final void setChangingConfigurations(int configs) {
        this.gifDrawable.setChangingConfigurations(configs);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.gifDrawable.setColorFilter(colorFilter);
    }

    @Override
    public final void setDither(boolean dither) {
        this.gifDrawable.setDither(dither);
    }

    @Override
    public final void setFilterBitmap(boolean filter) {
        this.gifDrawable.setFilterBitmap(filter);
    }

    @Override
    public final void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(this.gifDrawable, x, y);
    }

    @Override
    public final void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(this.gifDrawable, left, top, right, bottom);
    }

    @Override
    public final boolean setState(int[] stateSet) {
        return this.gifDrawable.setState(stateSet);
    }

    @Override
    public final void setTint(int tint) {
        DrawableCompat.setTint(this.gifDrawable, tint);
    }

    @Override
    public final void setTintList(ColorStateList list) {
        DrawableCompat.setTintList(this.gifDrawable, list);
    }

    @Override
    public final void setTintMode(PorterDuff.Mode mode) {
        DrawableCompat.setTintMode(this.gifDrawable, mode);
    }

    /**
     * super.setVisible returns true only when the wrapper's own flag changed, so repeated calls do
     * not notify the listener; the restart flag never reaches the b.
     */
    @Override
    public final boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (changed) {
            this.visibilityListener.onVisibilityChanged(this, visible);
        }
        return changed;
    }

    @Override
    public final void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        this.unscheduleSelf(runnable);
    }

    /**
     * Implemented inside GifDrawableResource, which counts visible wrappers to decide the b's
     * visibility.
     */
    protected interface VisibilityListener {
        void onVisibilityChanged(GifDrawableWrapper drawable, boolean visible);
    }
}
