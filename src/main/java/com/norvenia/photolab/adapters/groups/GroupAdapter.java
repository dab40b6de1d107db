/*
 * Base class for a group that can be attached to a GroupRecyclerViewAdapter parent. attach and
 * detach set or clear the parent. Each notifyGroup method forwards to the parent and returns
 * whether it did, so a caller can fall back to its own notify when detached. Subclasses supply a
 * tag, selectability and a section character per position. The view lifecycle callbacks are final
 * and only call up to the superclass.
 */
package com.norvenia.photolab.adapters.groups;

import android.support.v7.widget.RecyclerView;

import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.SelectableAdapter;

public abstract class GroupAdapter<VH extends RecyclerView.ViewHolder> extends SelectableAdapter<VH> {

    private GroupRecyclerViewAdapter parentAdapter;

    public abstract String getTag();

    /**
     * Empty by default, so calling it on a group that does not override it has no effect.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
    }

    public void attach(GroupRecyclerViewAdapter parent) {
        parentAdapter = parent;
    }

    /**
     * The argument is not checked; any call clears the parent.
     */
    public void detach(GroupRecyclerViewAdapter parent) {
        parentAdapter = null;
    }

    public abstract boolean isItemSelectable(int position);

    /**
     * Whether the item at the position is left out of the shown list. A group shows all its items.
     */
    public boolean isItemHidden(int position) {
        return false;
    }

    public void reset() {
    }

    public abstract char getSection(int position);

    public boolean notifyGroupChanged() {
        boolean isNotified = false;
        if(parentAdapter != null) {
            parentAdapter.notifyDataSetChanged();
            isNotified = true;
        }
        return isNotified;
    }

    public boolean notifyGroupItemChanged(int position) {
        boolean isNotified = false;
        if(parentAdapter != null) {
            // The position is passed through unchanged, with no offset added here.
            parentAdapter.notifyItemChanged(position);
            isNotified = true;
        }
        return isNotified;
    }

    public boolean notifyGroupItemRangeChanged(int positionStart, int itemCount) {
        boolean isNotified = false;
        if(parentAdapter != null) {
            parentAdapter.notifyItemRangeChanged(positionStart, itemCount);
            isNotified = true;
        }
        return isNotified;
    }

    public boolean notifyGroupItemInserted(int position) {
        boolean isNotified = false;
        if(parentAdapter != null) {
            parentAdapter.notifyItemInserted(position);
            isNotified = true;
        }
        return isNotified;
    }

    public boolean notifyGroupItemRemoved(int position) {
        boolean isNotified = false;
        if(parentAdapter != null) {
            parentAdapter.notifyItemRemoved(position);
            isNotified = true;
        }
        return isNotified;
    }

    @Override
    public String toString() {
        return getTag() + "(itemCount=" + getItemCount() + ")";
    }

    /**
     * Final, so a subclass cannot hook per-holder recycling or window attach events; these calls
     * go straight to the superclass.
     */
    @Override
    public final void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public final boolean onFailedToRecycleView(VH holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public final void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public final void onViewDetachedFromWindow(VH holder) {
        super.onViewDetachedFromWindow(holder);
    }

}
