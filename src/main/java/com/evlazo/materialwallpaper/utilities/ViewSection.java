/*
 * Section that contributes exactly one item with the fixed view type 10002. Subclasses only create
 * and bind that single view, and the position passed to binding is ignored.
 */
package com.evlazo.materialwallpaper.utilities;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class ViewSection<VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter.Section<VH> {

    private final int viewType = 10002;

    public ViewSection() { }

    @Override
    public final int getItemCount() {
        return 1;
    }

    @Override
    public final int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Returns null for any other view type, so BaseRecyclerAdapter moves on to the next
        // section.
        return viewType == this.viewType ? onCreateItemView(viewGroup) : null;
    }

    @Override
    public final void onBindViewHolder(VH viewHolder, int position) {
        onBindItemView(viewHolder);
    }

    public abstract VH onCreateItemView(ViewGroup parent);

    public abstract void onBindItemView(VH holder);

}
