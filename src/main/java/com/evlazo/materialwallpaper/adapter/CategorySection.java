/*
 * Presents one category of a sectioned list as a cursor-backed section: a header row, then the
 * cursor's emoji rows, then a trailing row. While the cursor has no rows, the trailing row is a
 * loading placeholder; once it has rows, it becomes a "more" row. View types choose the holder
 * class, onBindViewHolder shifts positions past the header before the cursor binds, and every
 * click or emoji action is forwarded to a single CategoryListener.
 */
package com.evlazo.materialwallpaper.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.materialwallpaper.utilities.CursorSection;

public final class CategorySection extends CursorSection<RecyclerView.ViewHolder> {
    public final int sectionId;
    private final String title;
    CategoryListener listener;
    /**
     * Bridges the emoji holder's callbacks to CategoryListener; it reads the listener field at
     * call time, so replacing the listener also redirects actions from holders already created.
     */
    private final EmojiViewHolder.OnEmojiActionListener emojiListener = new EmojiViewHolder.OnEmojiActionListener() {
        @Override
        public final void onShare(RecyclerView.ViewHolder viewHolder) {
            listener.onShare(viewHolder);
        }

        @Override
        public final void onFavoriteChanged(RecyclerView.ViewHolder viewHolder, boolean isFavorite) {
            listener.onFavoriteChanged(viewHolder, isFavorite);
        }

        @Override
        public final void onShareWhatsapp(RecyclerView.ViewHolder viewHolder) { listener.onShareWhatsapp(viewHolder);}
    };

    public CategorySection(Context context, int sectionId, String title, DataSetObserver observer, CategoryListener listener) {
        super(context, observer);
        this.sectionId = sectionId;
        this.title = title;
        this.listener = listener;
    }

    /**
     * Both branches add the header and the trailing row: 0 cursor rows give 2 (header, loading),
     * and 3 rows give 5.
     */
    @Override
    public final int getItemCount() {
        if (super.getItemCount() == 0) {
            return 2;
        } else {
            return super.getItemCount() + 2;
        }
    }

    /**
     * Types are 0 emoji, 1 header, 2 more and 3 loading. With 3 cursor rows, position 0 is the
     * header, positions 1 to 3 are emoji and position 4 is the more row; with no rows, position 1
     * is loading.
     */
    @Override
    public final int getItemViewType(int position) {
        if (super.getItemCount() == 0){
            if (position == 0){
                return 1;
            } else {
                return 3;
            }
        } else {
            if (position == 0) {
                return 1;
            } else if (position == getItemCount() - 1) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type falls through the switch and returns null.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = EmojiViewHolder.create(parent, emojiListener);
                break;
            case 1:
                holder = HeaderViewHolder.create(parent);
                break;
            case 2:
                holder = MoreViewHolder.create(parent);
                break;
            case 3:
                holder = LoadingViewHolder.create(parent);
                break;
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmojiViewHolder) {
            // Subtracts one so that adapter position 1 reads cursor row 0.
            super.onBindViewHolder(holder, position -1);
            // The listeners are set again on each bind, replacing the previous ones, and the null
            // check on listener happens only when a click arrives.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(this, holder);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    return listener.onItemLongClick(holder);
                }
                return false;
            });
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).setTitle(title);
        } else if (holder instanceof MoreViewHolder) {
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMoreClick(this);
                }
            });
        }
    }

    @Override
    public final void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof EmojiViewHolder) {
            ((EmojiViewHolder) viewHolder).bind(cursor);
        } else if (viewHolder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) viewHolder).setTitle(title);
        }
    }

    @Override
    public final long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Implemented by whoever owns the section; the value returned by onItemLongClick becomes the
     * long-click result, so returning true consumes the event.
     */
    public interface CategoryListener {
        void onItemClick(CategorySection section, RecyclerView.ViewHolder holder);
        boolean onItemLongClick(RecyclerView.ViewHolder holder);
        void onMoreClick(CategorySection section);
        void onShare(RecyclerView.ViewHolder holder);
        void onFavoriteChanged(RecyclerView.ViewHolder holder, boolean isFavorite);
        void onShareWhatsapp(RecyclerView.ViewHolder viewHolder);
    }
}
