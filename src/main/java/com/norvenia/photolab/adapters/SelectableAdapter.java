/*
 * Keeps one selected position and pushes changes to it onto the visible rows. setSelectedPosition
 * updates laid-out holders directly and asks for a rebind of the others. Subclasses must call
 * bindSelectionState while binding so recycled rows show the current state. No holder is changed
 * until selection becomes active.
 */
package com.norvenia.photolab.adapters;

import android.support.v7.widget.RecyclerView;

import com.norvenia.photolab.controls.statedview.StatedView;

/**
 * Base class for adapters that support a single-selection state.
 * Subclasses can use {@link #applySelected(RecyclerView.ViewHolder, boolean)}
 * to visually reflect a holder's selected state.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Set only while attached. When it is null, setSelectedPosition just records the position.
     */
    private RecyclerView recyclerView;

    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * While false, bindSelectionState leaves holders untouched. The first real call to
     * setSelectedPosition turns it on.
     */
    private boolean selectionActive = false;

    protected SelectableAdapter() {
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // Selecting the current position again does nothing and does not activate selection.
        if (position == selectedPosition) return;
        selectionActive = true;
        int oldPosition = selectedPosition;
        selectedPosition = position;
        // When detached, the new position is applied at the next bind through bindSelectionState.
        if (recyclerView == null) return;
        if (oldPosition != RecyclerView.NO_POSITION) {
            // findViewHolderForAdapterPosition returns null for rows not laid out. refreshItem
            // then makes the next bind apply the state. Moving from 1 to 3 unchecks row 1 and
            // checks row 3.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(oldPosition);
            if (holder != null) {
                applySelected(holder, false);
            } else {
                refreshItem(oldPosition);
            }
        }
        if (position != RecyclerView.NO_POSITION) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                applySelected(holder, true);
            } else {
                refreshItem(position);
            }
        }
    }

    protected void bindSelectionState(RecyclerView.ViewHolder holder, int position) {
        if (selectionActive) {
            applySelected(holder, position == selectedPosition);
        }
    }

    protected static void applySelected(RecyclerView.ViewHolder holder, boolean selected) {
        if (holder == null) return;
        // A CheckedItemHolder takes precedence over a StatedView item view. Holders that match
        // neither stay unchanged.
        if (holder instanceof GroupRecyclerViewAdapter.CheckedItemHolder) {
            ((GroupRecyclerViewAdapter.CheckedItemHolder) holder).setChecked(selected);
        } else if (holder.itemView instanceof StatedView) {
            ((StatedView) holder.itemView).setChecked(selected);
        }
    }

    public void refreshItem(int position) {
        // Skips positions at or past the current count, such as an old selection of 7 after the
        // list shrinks to 5.
        if (position < getItemCount()) notifyItemChanged(position);
    }
}
