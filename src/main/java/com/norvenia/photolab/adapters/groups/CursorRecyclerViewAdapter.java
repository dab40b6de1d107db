/*
 * A group adapter backed by a Cursor whose rows are the items. The count, the stable ids and the
 * per-row binding all read from the current cursor, and an observer registered on that cursor
 * refreshes the list when its data changes or becomes invalid. Subclasses supply bindView, which
 * is called with the cursor already moved to the row. Refreshes go through the parent adapter when
 * the group is attached, and fall back to this adapter's own notifyDataSetChanged otherwise.
 */
package com.norvenia.photolab.adapters.groups;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

import com.norvenia.photolab.utils.Utils;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends GroupAdapter<VH> {

    /**
     * False when there is no cursor or after the cursor is invalidated; while false, the adapter
     * reports zero items and every id is -1.
     */
    private boolean dataValid;
    private Cursor cursor;
    private int rowIdColumn;
    private DataSetObserver observer;

    public CursorRecyclerViewAdapter(Cursor cursor) {
        this.cursor = cursor;
        dataValid = cursor != null;
        // getColumnIndex yields -1 if "_id" is missing, whereas swapCursor uses the lookup that
        // throws.
        rowIdColumn = dataValid ? cursor.getColumnIndex("_id") : -1;
        observer = new NotifyingDataSetObserver();
        if (cursor != null) {
            cursor.registerDataSetObserver(observer);
        }
        // Stable ids depend on getItemId reading the "_id" column of each row.
        setHasStableIds(true);
    }

    public boolean isDataValid() {
        return dataValid;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return -1;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return position >= 0 && isDataValid() && getCursor() != null && position < getCursor().getCount();
    }

    /**
     * Returns the shared cursor moved to the row, not a copy, so a later call for another position
     * moves it again.
     */
    public Cursor getCursor(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // Binding requires a valid cursor and a row that exists; either failure throws instead of
        // binding stale data.
        if (!isDataValid()) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindView(viewHolder, position, cursor);

        Utils.setListItemDescription(viewHolder, position);
    }

    public Cursor swapCursor(Cursor newCursor) {
        return swapCursor(newCursor, true);
    }

    /**
     * Replaces the cursor and returns the previous one, or null if the same cursor is passed.
     */
    public Cursor swapCursor(Cursor newCursor, boolean notify) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        // The old cursor is removed from the observer but not closed; it is handed back to the
        // caller.
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            rowIdColumn = -1;
            dataValid = false;
        }
        // notifyGroupChanged returns false when no parent is attached, and only then does this
        // adapter notify its own observers.
        if (notify && !notifyGroupChanged()) {
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    public abstract void bindView(VH viewHolder, int position, Cursor cursor);

    private class NotifyingDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            if (!notifyGroupChanged()) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // With dataValid false, getItemCount drops to 0 until onChanged or a new cursor sets
            // it back.
            dataValid = false;
            // notify the observers about the lack of a data set
            if (!notifyGroupChanged()) {
                notifyDataSetChanged();
            }
        }
    }

}
