/*
 * Inflates rv_more into a holder with no fields or listeners. The private constructor leaves
 * create as the only way to build one, and it inflates against the parent without attaching to it.
 */
package com.evlazo.materialwallpaper.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mundoapp.emoticonos.R;

/**
 * The "more" row at the end of a category section.
 */
public final class MoreViewHolder extends RecyclerView.ViewHolder {
    private MoreViewHolder(View root) {
        super(root);
    }

    public static MoreViewHolder create(ViewGroup parent) {
        return new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_more, parent, false));
    }
}
