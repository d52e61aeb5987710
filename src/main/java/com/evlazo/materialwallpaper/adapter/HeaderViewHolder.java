/*
 * Row holder for a section header: create inflates the header layout against the parent, and
 * setTitle writes to the title view, which the constructor looks up once.
 */
package com.evlazo.materialwallpaper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onesignal.R;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;

    private HeaderViewHolder(View root) {
        super(root);
        titleView = root.findViewById(R.id.title);
    }

    public static HeaderViewHolder create(ViewGroup parent) {
        Context ctx = parent.getContext();
        int layout = com.mundoapp.emoticonos.R.layout.rv_header;

        // Passing false for attachToRoot lets RecyclerView attach the row itself.
        View root = LayoutInflater.from(ctx).inflate(layout, parent, false);
        return new HeaderViewHolder(root);
    }

    public final void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
