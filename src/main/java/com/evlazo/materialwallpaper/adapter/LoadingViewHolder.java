/*
 * Inflates rv_loading into a holder with no behaviour of its own. The constructor is private, so
 * create is the only way to build one, and it inflates against the parent without attaching to it.
 */
package com.evlazo.materialwallpaper.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mundoapp.emoticonos.R;

/**
 * The row a category section shows while its images load.
 */
public final class LoadingViewHolder extends RecyclerView.ViewHolder {
    private LoadingViewHolder(View root) {
        super(root);
    }

    public static LoadingViewHolder create(ViewGroup parent) {
        return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_loading, parent, false));
    }
}
