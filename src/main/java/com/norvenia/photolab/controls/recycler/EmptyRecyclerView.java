/*
 * Shows or hides two outside views, an empty view and a placeholder, from this list's own
 * visibility and its adapter's state. The observer is moved to each new adapter, so whole-data
 * changes, insertions and removals re-run the check. Setting the adapter, this view's visibility
 * or either outside view also re-runs it. The placeholder shows only when there is no adapter. The
 * empty view shows only when a visible list has an adapter with no items.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.norvenia.photolab.adapters.groups.CursorRecyclerViewAdapter;
import com.norvenia.photolab.controls.LockableScrollRecyclerView;

public class EmptyRecyclerView extends LockableScrollRecyclerView {
    private View emptyView;
    private View placeholderView;

    /**
     * One observer instance is moved from adapter to adapter. Item range changes and moves are not
     * overridden, so they do not re-run the check because they cannot change the item count.
     */
    private final AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateEmptyState() {
        // With neither outside view set there is nothing to toggle.
        if (emptyView == null && placeholderView == null) {
            return;
        }

        int emptyVisibility;
        int placeholderVisibility;
        // A list that is not VISIBLE hides both views, so neither shows in place of a list that is
        // itself hidden.
        if (getVisibility() != View.VISIBLE) {
            emptyVisibility = GONE;
            placeholderVisibility = GONE;
        } else {
            Adapter adapter = getAdapter();
            if (adapter == null) {
                emptyVisibility = GONE;
                placeholderVisibility = VISIBLE;
            } else if ((adapter instanceof CursorRecyclerViewAdapter) && ((CursorRecyclerViewAdapter) adapter).getCursor() == null) {
                emptyVisibility = GONE;
                placeholderVisibility = GONE;
            } else {
                // A count of 0 shows the empty view. A count of 3 hides it. The placeholder is
                // hidden in both cases.
                boolean isEmpty = adapter.getItemCount() <= 0;
                emptyVisibility = isEmpty ? VISIBLE : GONE;
                placeholderVisibility = GONE;
            }
        }

        // setVisibility is only called when the value differs, which avoids redundant calls on
        // every data notification.
        if (emptyView != null && emptyView.getVisibility() != emptyVisibility) {
            emptyView.setVisibility(emptyVisibility);
        }

        if (placeholderView != null && placeholderView.getVisibility() != placeholderVisibility) {
            placeholderView.setVisibility(placeholderVisibility);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is unregistered first, so its later notifications no longer drive these
        // views once it is replaced.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        // The new adapter may be null, empty or full, so the views are re-evaluated at once rather
        // than waiting for a data event.
        updateEmptyState();
    }

    @Override
    public void setVisibility(int visibility) {
        // super runs first so getVisibility() inside updateEmptyState already reports the new
        // value.
        super.setVisibility(visibility);

        updateEmptyState();
    }

    /**
     * Sets the view to show if the adapter is empty. If the adapter is updated and emits
     * a change event leaving it empty, the empty view will be shown.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    public void setPlaceholderView(View placeholderView) {
        // The placeholder is applied at once, e.g. it becomes visible right away when no adapter
        // has been set yet.
        this.placeholderView = placeholderView;
        updateEmptyState();
    }
}
