package com.evlazo.materialwallpaper.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same gap, in pixels, around every item of a grid.
 */
public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Gaps add up between items: a spacing of 4 leaves 8 pixels between neighbours and 4 at
        // the edges.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
