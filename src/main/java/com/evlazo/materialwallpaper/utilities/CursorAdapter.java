/*
 * Shows the rows of a Cursor in a RecyclerView, one item per row, with the row's _id column as the
 * stable item id. The cursor starts out null and is supplied through swapCursor, which moves the
 * change observer from the old cursor to the new one, records the _id column index and refreshes
 * the list. The observer flips dataValid when the cursor reports a change or an invalidation, and
 * item count, binding and ids all check that flag. Subclasses fill each holder in bindView, with
 * the cursor already moved to the item's row.
 */
package com.evlazo.materialwallpaper.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Cursor cursor;
    private Context context;
    private int rowIdColumn;
    /**
     * Package-private flag; while it is false the adapter reports no items and refuses to bind.
     */
    boolean dataValid;
    private DataSetObserver changeObserver;

    public CursorAdapter (Context context) {
        this.context = context;
        this.cursor = null;
        this.dataValid = false;
        // dataValid is false at this point, so rowIdColumn always starts at -1 and the
        // registration below does not run.
        this.rowIdColumn = dataValid ? cursor.getColumnIndex("_id") : -1;
        changeObserver = new CursorObserver();

        if (cursor != null)
            cursor.registerDataSetObserver(changeObserver);
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Passing the cursor already held returns null without a refresh; otherwise the previous
     * cursor is handed back without being closed, so the caller decides its fate.
     */
    public final Cursor swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        if (oldCursor != null && changeObserver != null)
            oldCursor.unregisterDataSetObserver(changeObserver);

        this.cursor = cursor;
        if (this.cursor != null) {
            if (changeObserver != null)
                this.cursor.registerDataSetObserver(changeObserver);
            // getColumnIndexOrThrow throws IllegalArgumentException if the new cursor has no _id
            // column.
            rowIdColumn = cursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            rowIdColumn = -1;
            dataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int i) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // The cursor is moved to the row before bindView runs, so subclasses read the current row
        // without positioning it themselves.
        if (!cursor.moveToPosition(i)) {
            throw new IllegalStateException("couldn't move cursor to position " + i);
        }

        bindView(viewHolder, cursor);
    }

    public abstract void bindView (VH viewHolder, Cursor cursor);

    /**
     * Stable ids are turned on whatever value is passed, and the method is final, so subclasses
     * cannot change that.
     */
    @Override
    public final void setHasStableIds (boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    @Override
    public long getItemId (int position) {
        // Positions out of range, or requested while the data is invalid, report id 0; a
        // successful lookup leaves the cursor moved to that row.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }

    /**
     * Receives the cursor's own notifications: onChanged marks the data valid again and
     * onInvalidated marks it invalid, each followed by a full list refresh.
     */
    private final class CursorObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            super.onChanged();
            dataValid = true;
            CursorAdapter.this.notifyDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            CursorAdapter.this.notifyDataSetChanged();
        }
    }
}
