/*
 * Cursor-backed adapter that mixes emoji rows with periodic native ad slots and supports
 * multi-selection. toDataPosition maps adapter positions to cursor rows and maps ad slots to
 * negative numbers; item count, view types, binding and ids all go through it. Selection is a set
 * of cursor positions capped at selectionLimit. Taps toggle entries while selectionMode is on, and
 * changes are reported through SelectionListener; outside selection mode, taps and long presses go
 * to ImageClickListener.
 */
package com.evlazo.materialwallpaper.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.evlazo.materialwallpaper.utilities.CursorAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImageAdapter extends CursorAdapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_NATIVE_AD = 1;

    /**
     * One ad slot follows each block of NATIVE_AD_PERIOD data rows; the first slot sits at adapter
     * position NATIVE_AD_PERIOD.
     */
    public static final int NATIVE_AD_PERIOD = 100000;

    /**
     * Holds cursor positions, not adapter positions; it is null until the first select and again
     * after clearSelection.
     */
    HashSet<Integer> selectedItems;

    public int selectionLimit = 10;
    private Context context;
    public boolean selectionMode;
    private boolean bottomBarVisible = true;

    public SelectionListener selectionListener;
    public ImageAdapter.ImageClickListener clickListener;

    public EmojiViewHolder.OnEmojiActionListener emojiActionListener;
    private ArrayList<NativeAppInstallAd> nativeAds;

    public ImageAdapter(Context context) {
        super(context);
        this.context = context;
        nativeAds = new ArrayList<>();
    }

    /**
     * Positions below the first ad slot map straight through. Past it, every (NATIVE_AD_PERIOD +
     * 1)-th position is an ad and returns minus its 1-based ad number; any other position
     * subtracts the ads before it. With the period 100000, position 100000 gives -1 and position
     * 100001 gives data row 100000.
     */
    public static int toDataPosition(int itemPosition) {
        if (itemPosition < NATIVE_AD_PERIOD) return itemPosition;

        int adIndex = (itemPosition + 1) / (NATIVE_AD_PERIOD + 1);
        boolean isAd = (itemPosition + 1) % (NATIVE_AD_PERIOD + 1) == 0;

        return isAd ? -adIndex : itemPosition - itemPosition / (NATIVE_AD_PERIOD + 1);
    }

    @Override
    public int getItemCount() {
        // Data items plus the inserted ad slots.
        int count = super.getItemCount();
        // Adds one slot per full block of NATIVE_AD_PERIOD rows after the first row: 100000 rows
        // give 100000 and 100001 rows give 100002. With 0 rows, -1 / NATIVE_AD_PERIOD truncates to
        // 0.
        return count + (count - 1) / (NATIVE_AD_PERIOD);
    }

    @Override
    public int getItemViewType(int position) {
        return toDataPosition(position) < 0 ? VIEW_TYPE_NATIVE_AD : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                holder = EmojiViewHolder.create(parent, emojiActionListener);

                // In selection mode a tap toggles the row. Selecting past selectionLimit returns
                // early with no callback. Deselecting the last row ends selection mode and fires
                // onSelectionCleared instead of onSelectionChanged.
                holder.itemView.setOnClickListener(v -> {
                    if (!selectionMode && clickListener != null) {
                        clickListener.onImageClick(holder);
                    } else if (selectionMode) {
                        boolean selected = selectedItems != null
                                && selectedItems.contains(toDataPosition(holder.getAdapterPosition()));
                        if (selected) {
                            int position = holder.getAdapterPosition();
                            if (selectedItems != null) {
                                int dpos = toDataPosition(position);
                                if (selectedItems.remove(dpos)) {
                                    notifyItemChanged(position);
                                }
                            }
                        } else {
                            if (getSelectedCount() >= selectionLimit) return;
                            select(holder);
                        }
                        if (getSelectedCount() == 0) {
                            selectionMode = false;
                            if (selectionListener != null) {
                                selectionListener.onSelectionCleared();
                            }
                        } else if (selectionListener != null) {
                            selectionListener.onSelectionChanged();
                        }
                    }
                });
                // A long press is consumed only outside selection mode and only when a click
                // listener is set; otherwise the event passes on.
                holder.itemView.setOnLongClickListener(v -> {
                    if (!selectionMode && clickListener != null) {
                        clickListener.onImageLongClick(ImageAdapter.this, holder);
                        return true;
                    }
                    return false;
                });
                break;
            case VIEW_TYPE_NATIVE_AD:
                holder = NativeAdViewHolder.create(parent);
                break;
            default:
                holder = null;
        }
        return holder;
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Holders that implement Recyclable get a release() call when they are recycled.
        if (holder instanceof Recyclable) {
            Recyclable recyclable = (Recyclable) holder;
            recyclable.release();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int dpos = toDataPosition(position);
        if (holder instanceof EmojiViewHolder && dpos >= 0) {
            super.onBindViewHolder(holder, dpos);
            // Rows appear selected only while selection mode is on, even if the set still holds
            // positions.
            if (selectionMode) {
                ((EmojiViewHolder) holder).setSelected(selectedItems != null
                        && selectedItems.contains(dpos));
            } else {
                ((EmojiViewHolder) holder).setSelected(false);
            }
            ((EmojiViewHolder) holder).bottomBar.setVisibility(bottomBarVisible ? View.VISIBLE : View.GONE);
            ((EmojiViewHolder) holder).editButton.setVisibility(bottomBarVisible ? View.VISIBLE : View.INVISIBLE);
        } else if (holder instanceof NativeAdViewHolder && nativeAds.size() > 0) {
            // Ads rotate by block number modulo the list size, so adapter position 100000 uses ad
            // 0. With an empty list, the ad holder is left unbound.
            int adIndex = (position / (NATIVE_AD_PERIOD + 1)) % nativeAds.size();
            final NativeAppInstallAd ad = nativeAds.get(adIndex);
            ((NativeAdViewHolder) holder).bind(ad);
        }


    }

    @Override
    public final void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof EmojiViewHolder) {
            ((EmojiViewHolder) holder).bind(cursor);
        }
    }

    public final int getSelectedCount() {
        return selectedItems != null ? selectedItems.size() : 0;
    }

    @Override
    public final long getItemId(int position) {
        int pos = toDataPosition(position);
        // An ad slot uses its ad number as its id; for example, adapter position 100000 has id 1.
        return pos < 0 ? -pos : super.getItemId(pos);
    }

    public final void select(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (getSelectedCount() >= selectionLimit) return;
        if (selectedItems == null) selectedItems = new HashSet<>();
        // add returns false for a row that is already selected, so no redundant refresh happens.
        if (selectedItems.add(toDataPosition(position))) notifyItemChanged(position);
    }

    public final void setBottomBarVisible(boolean visible) {
        bottomBarVisible = visible;
        // A full refresh is needed because each bind reads bottomBarVisible to show or hide the
        // bar and the edit button.
        notifyDataSetChanged();
    }

    public final void clearSelection() {
        if (selectedItems == null) return;
        for (int position: selectedItems) {
            // Turns each stored cursor position back into an adapter position so that its row is
            // redrawn unselected; the set is then discarded, and selectionMode is left unchanged.
            notifyItemChanged(position + (position / (NATIVE_AD_PERIOD + 1)));
        }
        selectedItems = null;
    }

    public final List<String> getSelectedUrls() {
        List<Integer> positions = selectedItems != null ? new ArrayList<>(selectedItems) : null;
        List<String> selectedUrls = new ArrayList<>();
        if (positions != null) {
            for (int position: positions) {
                // Moves the inherited cursor to each selected row and reads its imgurl column. The
                // order follows HashSet iteration, not selection order, and no selection gives an
                // empty list.
                cursor.moveToPosition(position);
                selectedUrls.add(cursor.getString(cursor.getColumnIndex("imgurl")));
            }
        }
        return selectedUrls;
    }

    public interface SelectionListener {
        void onSelectionChanged();

        void onSelectionCleared();
    }

    public interface ImageClickListener {
        void onImageClick(RecyclerView.ViewHolder holder);

        void onImageLongClick(ImageAdapter adapter, RecyclerView.ViewHolder holder);
    }
}
