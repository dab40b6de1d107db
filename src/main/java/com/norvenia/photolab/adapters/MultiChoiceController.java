/*
 * Tracks multi-choice selection for one RecyclerView adapter and stores selected items by their
 * data position, which is the inner position when the RecyclerView uses a
 * GroupRecyclerViewAdapter. setupHolder wires each holder's selectable view. A long press adds the
 * item and starts selection, and while anything is selected a click toggles items instead of
 * reaching the holder's own onClick. The listener hears when selection starts, when its count
 * changes and when it ends.
 */
package com.norvenia.photolab.adapters;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.statedview.StatedView;

import java.util.ArrayList;

public class MultiChoiceController<VH extends MultiChoiceController.MultiChoiceViewHolder> {

    private final ArrayList<Integer> selectedPositions;
    private final OnMultiChoiceListener listener;
    private final GroupAdapter<VH> groupAdapter;

    public MultiChoiceController(RecyclerView.Adapter<VH> adapter, OnMultiChoiceListener listener, ArrayList<Integer> savedStates) {
        // Kept only when the adapter is itself a group, so that clearSelection can map data
        // positions back to flat positions.
        this.groupAdapter = adapter instanceof GroupAdapter ? (GroupAdapter) adapter : null;
        this.listener = listener;
        // A restored list is used as given, not copied.
        this.selectedPositions = savedStates == null ? new ArrayList<Integer>() : savedStates;
    }

    public void saveState(Bundle bundle, String state) {
        int count = selectedPositions.size();
        // Nothing is written for an empty selection, so reading the key back yields null, which
        // the constructor treats as an empty selection.
        if (count > 0) {
            ArrayList<Integer> list = new ArrayList<>(count);
            list.addAll(selectedPositions);
            bundle.putIntegerArrayList(state, list);
        }
    }

    public void clearSelection(RecyclerView recyclerView) {
        // The copy keeps the old positions so their rows can still be refreshed after the list is
        // emptied.
        ArrayList<Integer> changed = (ArrayList<Integer>) selectedPositions.clone();
        selectedPositions.clear();

        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (groupAdapter != null && adapter instanceof GroupRecyclerViewAdapter) {
                GroupRecyclerViewAdapter rva = (GroupRecyclerViewAdapter) adapter;
                for (Integer pos : changed) {
                    int flatPos = rva.getFlatPosition(groupAdapter, pos);
                    if (flatPos != RecyclerView.NO_POSITION)
                        rva.notifyItemChanged(flatPos);
                }
            } else if (adapter != null) {
                for (Integer pos : changed) {
                    // Without a group mapping, data positions are taken to be the adapter's own
                    // positions.
                    adapter.notifyItemChanged(pos);
                }
            }
        }
    }

    public ArrayList<Integer> getSelectedPositions() {
        // The live list is returned, so any change made through it changes the selection.
        return selectedPositions;
    }

    public VH setupHolder(final RecyclerView recyclerView, final VH holder) {
        if (holder.selectableView != null) {
            holder.selectableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedCount = selectedPositions.size();
                    if (selectedCount > 0) {
                        int adapterPosition = holder.getAdapterPosition();
                        int pos = getDataPosition(recyclerView, adapterPosition);
                        if (pos != -1) {
                            // The Integer cast makes remove drop the value pos rather than the
                            // element at index pos.
                            if (selectedPositions.remove((Integer) pos)) {
                                // selectedCount is the size before removal, so 1 means the last
                                // selected item was just removed.
                                if (selectedCount == 1) {
                                    listener.onSelectionEnded();
                                } else {
                                    listener.onSelectionCountChanged(selectedPositions.size());
                                }
                            } else {
                                selectedPositions.add(pos);
                                listener.onSelectionCountChanged(selectedPositions.size());
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyItemChanged(adapterPosition);
                            return;
                        }
                    }
                    // Reached when nothing is selected or when the position cannot be resolved.
                    holder.onClick(v);
                }
            });
            holder.selectableView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    int pos = getDataPosition(recyclerView, adapterPosition);
                    // Returning false leaves the long press unconsumed when it lands on an
                    // unresolved or already selected item.
                    if (pos == -1 || selectedPositions.contains(pos))
                        return false;
                    selectedPositions.add(pos);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyItemChanged(adapterPosition);
                    // A size of 1 after adding means this long press began the selection.
                    if (selectedPositions.size() == 1) {
                        listener.onSelectionStarted();
                    }

                    listener.onSelectionCountChanged(selectedPositions.size());

                    return true;
                }
            });
        }
        return holder;
    }

    private static int getDataPosition(RecyclerView recyclerView, int position) {
        if (position != RecyclerView.NO_POSITION) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof GroupRecyclerViewAdapter) {
                GroupRecyclerViewAdapter groupRecyclerViewAdapter = (GroupRecyclerViewAdapter) adapter;
                GroupRecyclerViewAdapter.PositionInfo pi = groupRecyclerViewAdapter.getPositionInfo(position);
                // An unresolved flat position becomes NO_POSITION, which is -1, the value the
                // click handlers reject.
                position = pi != null ? pi.innerPosition : RecyclerView.NO_POSITION;
            }
        }
        return position;
    }

    public void updateChecked(VH holder, int position) {
        // position must be a data position, matching what the click handlers store.
        boolean isChecked = selectedPositions.contains(position);
        if (holder.checkView != null) {
            holder.checkView.setChecked(isChecked);
        }
    }

    public static abstract class MultiChoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public final View selectableView;
        public final StatedView checkView;

        public MultiChoiceViewHolder(View itemView, View selectableView, StatedView checkView) {
            super(itemView);
            this.selectableView = selectableView;
            this.checkView = checkView;

            // The holder's own listeners go on itemView. setupHolder later puts the selection
            // listeners on selectableView, and these replace the holder's listeners if both are
            // the same view.
            if (this.selectableView != null) {
                this.selectableView.setClickable(true);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
        }
    }

    public interface OnMultiChoiceListener {
        void onSelectionStarted();

        void onSelectionCountChanged(int count);

        void onSelectionEnded();
    }
}
