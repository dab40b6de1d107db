/*
 * Abstract RecyclerView adapter base that keeps a private Cursor and exposes it through getCursor.
 */
package com.norvenia.neuro.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    public Cursor getCursor() {
        return cursor;
    }
}
