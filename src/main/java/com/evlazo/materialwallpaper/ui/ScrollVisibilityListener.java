package com.evlazo.materialwallpaper.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Reports that floating controls should hide while a list scrolls down and show while it scrolls
 * up.
 */
public abstract class ScrollVisibilityListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Sideways scrolls and layout passes with no vertical move change nothing.
        if (dy != 0) {
            onVisibilityChanged(dy < 0);
        }
    }

    public abstract void onVisibilityChanged(boolean visible);
}
