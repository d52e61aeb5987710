/*
 * Image view that cancels its pending image load and drops its drawable when it is detached from
 * the window, unless recycleOnDetach is turned off through the XML attribute or
 * setRecycleOnDetach. The one- and two-argument constructors chain to the three-argument one,
 * which reads the attribute only when attributes are given.
 */
package com.evlazo.materialwallpaper.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.evlazo.materialwallpaper.AppResources;
import com.mundoapp.emoticonos.R;

import lib.image.loader.ImageLoader;

public class RecyclableImageView extends AppCompatImageView {

    /**
     * Default kept when the view is built in code without attributes.
     */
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
            // If the attribute is absent, it defaults to true.
            recycleOnDetach = a.getBoolean(R.styleable.RecyclableImageView_recycleOnDetach, true);
            // Styled attribute arrays are recycled after reading so the platform can reuse them.
            a.recycle();
        }
    }

    /**
     * Request image to release resources.
     */
    public final void recycle() {
        // The loader lets go of the image before the drawable is set to null.
        ImageLoader.getInstance(getContext()).cancel(this);
        setImageDrawable(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // When the flag is off, the image stays set after detaching and is released only by an
        // explicit recycle call.
        if (recycleOnDetach) {
            recycle();
        }
    }

    /**
     * Read only at detach time, so a change affects the next detach only.
     */
    public void setRecycleOnDetach(boolean recycleOnDetach) {
        this.recycleOnDetach = recycleOnDetach;
    }
}
