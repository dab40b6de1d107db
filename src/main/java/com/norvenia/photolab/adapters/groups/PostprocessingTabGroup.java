/*
 * Shows a fixed array of postprocessing tabs as checkable labels, each with a localized title and
 * a pro marker. Item ids come from each tab's legacyId hash, so the same tab keeps its id across
 * refreshes, while tabs without a legacyId all share -1. Binding sets the title and marker, then
 * lets the base adapter apply the selection state for that position.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.statedview.StatedTextView;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;

public class PostprocessingTabGroup extends GroupAdapter {
    public static final String logTag = Utils.getClassTag(PostprocessingTabGroup.class);

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Must not be null, since getItemCount reads its length directly.
     */
    private final PostprocessingTab[] tabs;
    private final OnItemClickListener itemClickListener;

    public PostprocessingTabGroup(Context context, PostprocessingTab[] tabs, OnItemClickListener itemClickListener) {
        this.context = context;
        this.tabs = tabs;
        this.itemClickListener = itemClickListener;
        inflater = LayoutInflater.from(context);
        setHasStableIds(true);
    }

    @Override
    public String getTag() {
        return logTag;
    }

    @Override
    public int getItemCount() {
        return tabs.length;
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Keeps getTab and binding within 0 to tabs.length minus one.
        return position >= 0 && position < getItemCount();
    }

    @Override
    public char getSection(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        PostprocessingTab tab = getTab(position);
        // For example, a tab with no legacyId, or a position past the end, gets -1.
        return tab == null || Utils.isEmptyText(tab.legacyId) ? -1 : (long) tab.legacyId.hashCode();
    }

    public PostprocessingTab getTab(int position) {
        // Null for out-of-range positions.
        return isItemSelectable(position) ? tabs[position] : null;
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements GroupRecyclerViewAdapter.CheckedItemHolder {
        public final StatedTextView titleView;
        public final TextView subtitleView;

        public ItemHolder(View itemView, final OnItemClickListener itemClickListener) {
            super(itemView);
            titleView = (StatedTextView) itemView.findViewById(android.R.id.text1);
            titleView.setTypeface(AssetTypefaceManager.getRobotoRegular(itemView.getContext()));
            subtitleView = (TextView) itemView.findViewById(android.R.id.text2);
            subtitleView.setTypeface(AssetTypefaceManager.getRobotoMedium(itemView.getContext()));
            // Passes the holder so the listener can read its position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(ItemHolder.this);
                }
            });
        }

        @Override
        public void setChecked(boolean checked) {
            // Only the title reflects the checked state; the subtitle is left unchanged.
            titleView.setChecked(checked);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.postprocessing_tab_item, parent, false);
        return new ItemHolder(view, itemClickListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ItemHolder) holder, position);
    }

    public void bindItemHolder(ItemHolder holder, int position) {
        if (isItemSelectable(position)) {
            PostprocessingTab item = getTab(position);
            // A tab without a title object gets null text. The pro marker below uses INVISIBLE
            // rather than GONE, so it keeps its space and the row layout does not shift.
            holder.titleView.setText(item == null || item.title == null ? null : item.title.getLocalized(context));
            // Pro marker is shown only for pro-only tabs to non-pro users
            holder.subtitleView.setVisibility(item != null && item.proOnly && !BillingWrapper.isPro(context) ? View.VISIBLE : View.INVISIBLE);
            // Called after the text is set, so the base adapter applies this position's selection
            // state to the holder.
            bindSelectionState(holder, position);
        }
    }
}
