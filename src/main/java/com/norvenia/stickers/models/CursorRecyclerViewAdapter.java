package com.norvenia.stickers.models;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

import com.norvenia.stickers.utils.Utils;

/**
 * RecyclerView adapter backed by a Cursor. Item ids come from the _ID column, and the adapter
 * observes the cursor so that invalidation empties the list.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;
    protected Context context;
    private int idColumn;
    private DataSetObserver observer;
    private boolean dataValid;

    public abstract void bindCursor(VH holder, Cursor cursor);

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        this.dataValid = cursor != null;
        // With a null cursor, idColumn is -1 and the count is 0. getColumnIndex returns -1 when
        // there is no _ID column, while swapCursor throws in that case.
        this.idColumn = dataValid ? cursor.getColumnIndex(BaseColumns._ID) : -1;
        observer = new NotifyingDataSetObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
    }

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Returns the shared cursor moved to the position, not a snapshot. The next call moves it
     * again.
     */
    public Object getItem(int position) {
        if (dataValid && cursor != null) {
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        } else {
            // 0 is returned for any position the cursor cannot reach, and also when no cursor is
            // valid.
            return 0;
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Stable ids are always enabled, whatever the argument, since every row has an _ID.
        super.setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VH holder, int i) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(i)) {
            throw new IllegalStateException("couldn't move cursor to position " + i);
        }

        bindCursor(holder, cursor);
        // Runs after bindCursor for every bound holder.
        Utils.bindEmptyHolder(holder, i);
    }

    /**
     * Swap in a new Cursor, returning the old Cursor. The returned old Cursor
     * is <em>not</em> closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = null;
        if (newCursor == cursor) {
            return null;
        } else {
            old = cursor;
            // The old cursor is unregistered but not closed. Closing it is left to the caller.
            if (old != null && observer != null) {
                old.unregisterDataSetObserver(observer);
            }
            cursor = newCursor;
            if (cursor != null) {
                if (observer != null) {
                    cursor.registerDataSetObserver(observer);
                }
                // notify the observers about the new cursor
                idColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
                dataValid = true;
                notifyDataSetChanged();
            } else {
                // notify the observers about the lack of a data set
                idColumn = -1;
                dataValid = false;
                notifyDataSetChanged();
            }
        }
        return old;
    }


    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // A requery or change marks the data valid again after an invalidation.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
