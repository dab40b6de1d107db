/*
 * Presents a list of GroupAdapter sections as a single RecyclerView adapter, with the groups
 * concatenated in list order. Every per-position call is routed through getPositionInfo, which
 * turns a flat position into the owning group, its index and the inner position;
 * getPositionInfoForAdapter does the reverse. View types pack the group index together with the
 * group's own section, so onCreateViewHolder can send creation back to the right group.
 */
package com.norvenia.photolab.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class GroupRecyclerViewAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    /**
     * View type for positions that no group claims; such positions get an empty placeholder
     * holder.
     */
    public static final int INVALID_TYPE = Integer.MAX_VALUE;
    private final String tag = Utils.getClassTag(GroupRecyclerViewAdapter.class);
    protected final List<GroupAdapter> groupAdapters;
    /**
     * Stable ids are used only when this flag is set and hasStableIds is also true; otherwise each
     * id is simply the position.
     */
    protected boolean stableIdsEnabled;

    public GroupRecyclerViewAdapter(List<GroupAdapter> groupAdapters) {
        this.groupAdapters = groupAdapters;
        // Each group is attached here and stays attached until detachFromAdapters is called.
        for (GroupAdapter ga : this.groupAdapters) {
            ga.attach(this);
        }
    }

    protected String getLogTag() {
        return tag;
    }

    public void detachFromAdapters() {
        for (GroupAdapter ga : groupAdapters) {
            ga.detach(this);
        }
    }

    @Override
    public int getItemCount() {
        int c = 0;
        for (RecyclerView.Adapter a : groupAdapters)
            c += a.getItemCount();
        return c;
    }

    public void setStableIds(boolean stableIds) {
        stableIdsEnabled = stableIds;
    }

    @Override
    public long getItemId(int position) {
        if (stableIdsEnabled && hasStableIds()) {
            PositionInfo pi = getPositionInfo(position);
            if (pi != null)
                return pi.adapter.getItemId(pi.innerPosition);
        }
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        PositionInfo pi = getPositionInfo(position);
        // Example: group index 2 with section 5 gives (2 << 8) | 5 = 517, which onCreateViewHolder
        // splits back into 2 and 5. Group indices or sections above 255 do not survive that split.
        if (pi == null)
            return INVALID_TYPE;
        else
            // group index in the second byte, the group's own view type in the low byte
            return (pi.groupIndex << 8) | pi.adapter.getSection(pi.innerPosition);
    }

    public boolean isSelectableAt(int position) {
        boolean selectable = false;
        PositionInfo pi = getPositionInfo(position);
        if (pi != null) {
            selectable = pi.adapter.isItemSelectable(pi.innerPosition);
        }
        return selectable;
    }

    public PositionInfo getPositionInfo(int position) {
        int pos = position;
        int gi = 0;
        // Example: with group sizes 3 and 4, position 5 is not below 3, so pos becomes 2 in group
        // 1, and 2 < 4 gives inner position 2.
        for (GroupAdapter ga : groupAdapters) {
            int count = ga.getItemCount();
            if (pos < count)
                return new PositionInfo(position, gi, ga, pos);
            pos -= count;
            gi++;
        }
        new IllegalStateException("Invalid position: " + position + ", " + getDebugInfo()).printStackTrace();
        return null;
    }

    public PositionInfo getPositionInfoForAdapter(GroupAdapter groupAdapter, int innerPosition) {
        int pos = innerPosition;
        int gi = 0;
        for (GroupAdapter ga : groupAdapters) {
            if (ga == groupAdapter) {
                // position is the flat position and groupIndex is the group's index in the list.
                return new PositionInfo(pos, gi, groupAdapter, innerPosition);
            }
            // Accumulates the sizes of the groups before the target, so the result is that sum
            // plus innerPosition.
            pos += ga.getItemCount();
            gi++;
        }
        new IllegalStateException("Invalid group: " + groupAdapter.getTag() + "Invalid position: " + pos + ", " + getDebugInfo()).printStackTrace();
        return null;
    }

    public int getFlatPosition(GroupAdapter groupAdapter, int innerPosition) {
        PositionInfo pi = getPositionInfoForAdapter(groupAdapter, innerPosition);
        // Returns NO_POSITION when the group is not in the list.
        return pi == null ? RecyclerView.NO_POSITION : pi.position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == INVALID_TYPE) {
            return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {
            };
        } else {
            int gi = (viewType >> 8) & 0xff;
            int it = (viewType & 0xff);
            if (gi >= 0 && gi < groupAdapters.size() && it >= 0)
                return groupAdapters.get(gi).onCreateViewHolder(parent, it);
            else {
                // A type that does not decode to an existing group prints a stack trace and
                // returns null.
                new IllegalStateException("View type: " + viewType + ", " + getDebugInfo()).printStackTrace();
                return null;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A recycled view may still show the pressed state from its previous item.
        if (holder.itemView.isPressed())
            holder.itemView.setPressed(false);
        PositionInfo pi = getPositionInfo(position);
        if (pi != null) {
            pi.adapter.onBindViewHolder(holder, pi.innerPosition);
            // Selection state and the list item description are applied after the group binds, and
            // both use the flat position.
            bindSelectionState(holder, position);
            Utils.setListItemDescription(holder, position);
        }
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        for (GroupAdapter ga : groupAdapters)
            ga.setOnItemClickListener(listener);
    }

    public void clearSelections() {
        for (GroupAdapter ga : groupAdapters)
            ga.reset();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        for (GroupAdapter ga : groupAdapters) {
            ga.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (GroupAdapter ga : groupAdapters) {
            ga.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /**
     * Builds the log tag followed by each group's toString in brackets; the result is included in
     * the printed stack traces.
     */
    protected String getDebugInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append(getLogTag()).append('[');
        boolean notFirst = false;
        for (GroupAdapter ga : groupAdapters) {
            if (notFirst)
                builder.append(", ");
            else
                notFirst = true;
            builder.append(ga.toString());
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * position is the flat list position; innerPosition is the same item's index within adapter,
     * which sits at groupIndex in the group list.
     */
    public static class PositionInfo {
        public final int position;
        public final int groupIndex;
        public final GroupAdapter adapter;
        public final int innerPosition;

        protected PositionInfo(int position, int groupIndex, GroupAdapter adapter, int innerPosition) {
            this.position = position;
            this.groupIndex = groupIndex;
            this.adapter = adapter;
            this.innerPosition = innerPosition;
        }
    }

    public interface CheckedItemHolder {
        void setChecked(boolean checked);
    }
}
