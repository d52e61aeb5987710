/*
 * Combines an ordered list of sections into one RecyclerView adapter. The total item count is the
 * sum of the section counts. Each adapter position is mapped to a section and a local position by
 * walking the sections in order, and that mapping drives binding, view types and ids. View holders
 * are made by asking the sections in turn, and the first section that returns a holder for a view
 * type is remembered as that type's owner, so later requests go straight to it.
 */
package com.evlazo.materialwallpaper.utilities;

import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final ArrayList<Section<VH>> subAdapters = new ArrayList<>();
    /**
     * Records which section first produced a holder for each view type; it is filled lazily in
     * onCreateViewHolder and nothing in this class removes entries.
     */
    private final HashMap<Integer, Section<VH>> viewTypeOwners = new HashMap<>();

    @Override
    public final int getItemCount() {
        int itemCount = 0;
        for (Section subAdapter : subAdapters) {
            itemCount += subAdapter.getItemCount() + 0;
        }
        return itemCount;
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A remembered owner skips the search below, and a view type of 10000 yields no holder
        // whether or not it has an owner.
        Section<VH> owner = viewTypeOwners.get(viewType);
        if (owner != null) {
            if (10000 == viewType)
                return null;
            else
                return owner.onCreateViewHolder(viewGroup, viewType);
        }

        // Sections are asked in list order, so if two sections accept the same view type, the
        // earlier one wins and becomes its owner.
        for (Section<VH> subAdapter : subAdapters) {
            VH vh = 10000 == viewType ? null : subAdapter.onCreateViewHolder(viewGroup, viewType);
            if (vh != null) {
                viewTypeOwners.put(viewType, subAdapter);
                return vh;
            }
        }

        // Failure
        return null;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int i) {
        Pair<Section<VH>, Integer> pair = findSubAdapter(i);
        Section<VH> subAdapter = pair.first;
        int position = pair.second;

        // A position past the last section gives -1 and a null section, so binding is skipped
        // rather than calling through null.
        if(position == -1) {
            return;
        }

        subAdapter.onBindViewHolder(viewHolder, position);
    }

    @Override
    public final int getItemViewType(int i) {
        Pair<Section<VH>, Integer> pair = findSubAdapter(i);
        Section<VH> subAdapter = pair.first;
        int position = pair.second;

        // Out-of-range positions report view type 0, the same default a Section returns.
        if(position == -1) {
            return 0;
        }

        return subAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int i) {
        Pair<Section<VH>, Integer> pair = findSubAdapter(i);
        Section<VH> subAdapter = pair.first;
        int position = pair.second;

        if(position == -1) {
            return -1;
        }

        return subAdapter.getItemId(position);
    }

    /**
     * Adding the same section instance twice is ignored; instances are compared by identity, not
     * equals.
     */
    public final void addAdapter(Section<VH> section) {
        for (Section subAdapter : subAdapters) {
            if (section == subAdapter)
                return;
        }
        subAdapters.add(section);
    }

    /**
     * Example: with sections of counts 3 and 2, position 4 is not below 3, so it becomes 1, which
     * is below 2, giving the second section at local position 1. Positions at or past the total
     * give (null, -1).
     */
    public final Pair<Section<VH>, Integer> findSubAdapter(int position) {
        for (Section<VH> subAdapter : subAdapters) {
            int apparentItemCount = subAdapter.getItemCount() + 0;
            if (position < apparentItemCount) {
                return new Pair<>(subAdapter, position);
            }
            position -= apparentItemCount;
        }
        return new Pair<>(null, -1);
    }

    /**
     * Unit of content shown by BaseRecyclerAdapter; the positions it receives are local to the
     * section and start at 0. Returning null from onCreateViewHolder for an unhandled view type
     * lets the adapter ask the next section.
     */
    public static abstract class Section<VH extends RecyclerView.ViewHolder> {
        public int getItemViewType(int position) {
            return 0;
        }

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public long getItemId(int position) {
            return -1;
        }
    }

}
