/*
 * A RecyclerView that shows or hides a separate empty view according to whether its adapter has
 * items. Every decision is made in updateEmptyViewVisibility, which runs when the empty view or
 * adapter is set, when this list's own visibility changes, and when the registered observer
 * reports changes, inserts or removes.
 */
package com.norvenia.neuro.controls;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.norvenia.neuro.adapters.CursorRecyclerViewAdapter;

public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateEmptyViewVisibility() {
        if (emptyView != null) {
            int visibility;

            if (getVisibility() == VISIBLE) {
                Adapter adapter = getAdapter();
                // The empty view shows only when this list is visible, an adapter is set, the
                // adapter is either not a CursorRecyclerViewAdapter or already has a cursor, and
                // the count is zero. A cursor adapter whose cursor is still null keeps the empty
                // view hidden.
                visibility = (adapter != null && (!(adapter instanceof CursorRecyclerViewAdapter) || ((CursorRecyclerViewAdapter) adapter).getCursor() != null) && adapter.getItemCount() <= 0) ? VISIBLE : GONE;
            } else {
                visibility = GONE;
            }

            if (emptyView.getVisibility() != visibility) {
                emptyView.setVisibility(visibility);
            }

        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter can
        // trigger updates.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
        updateEmptyViewVisibility();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateEmptyViewVisibility();
    }

    /**
     * Created as a field initializer, so it exists before any adapter is set. Range change and
     * move callbacks are not overridden; they leave the item count the same.
     */
    private final AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyViewVisibility();
        }
    };

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyViewVisibility();
    }
}
