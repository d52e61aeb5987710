package com.evlazo.materialwallpaper.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * Section of a BaseRecyclerAdapter that reads its rows from a Cursor, like CursorAdapter. Each row
 * must have an "_id" column. A new cursor, or a change in the current one, is told to the observer.
 */
public abstract class CursorSection<VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter.Section<VH> {

    private final DataSetObserver observer;
    private Cursor cursor;
    /**
     * Index of "_id" in the current cursor; -1 until a cursor is set.
     */
    private int rowIdColumn = -1;

    public CursorSection(Context context, DataSetObserver observer) {
        this.observer = observer;
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Returns the previous cursor without closing it, as CursorAdapter does.
     */
    public final Cursor swapCursor(Cursor cursor) {
        // Swapping in the same cursor returns null and tells the observer nothing.
        if (cursor == this.cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        if (oldCursor != null)
            oldCursor.unregisterDataSetObserver(observer);
        this.cursor = cursor;
        if (cursor != null) {
            cursor.registerDataSetObserver(observer);
            // Throws if the cursor has no "_id" column; by then the cursor is already stored and
            // observed.
            rowIdColumn = cursor.getColumnIndexOrThrow("_id");
        }
        // Told on every real swap, including a swap to null, which empties the section.
        observer.onChanged();
        return oldCursor;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(viewHolder, cursor);
    }

    @Override
    public long getItemId(int position) {
        // -1 without a cursor, or for a position the cursor cannot reach.
        return cursor != null && cursor.moveToPosition(position) ? cursor.getLong(rowIdColumn) : -1;
    }

    public abstract void bindView(VH viewHolder, Cursor cursor);
}
