package com.evlazo.materialwallpaper.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.p;
import android.util.AttributeSet;

import com.evlazo.materialwallpaper.AppResources;

/**
 * Image view that can clear its image, by default whenever it is detached from a window.
 */
public class RecyclableImageView extends p {

    private boolean recycleOnDetach = true;

    public RecyclableImageView(Context context) {
        this(context, null);
    }

    public RecyclableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.RecyclableImageViewStyleable.RecyclableImageView);
            // Index 0 of the styleable is read. If the attribute is absent, it defaults to true.
            recycleOnDetach = a.getBoolean(0, true);
        }
    }

    /**
     * Request image to release resources.
     */
    public final void recycle() {
        // The call on lib.a.a.a_2 runs before the drawable is set to null.
        lib.a.a.a_2.a(getContext()).a(this);
        setImageDrawable(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // When this is true, a view detached and attached again comes back empty and needs its
        // image set again.
        if (recycleOnDetach) {
            recycle();
        }
    }

    public void setRecycleOnDetach(boolean recycleOnDetach) {
        this.recycleOnDetach = recycleOnDetach;
    }
}
