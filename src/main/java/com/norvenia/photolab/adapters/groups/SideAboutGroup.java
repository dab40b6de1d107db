/*
 * Shows a single About row in a side menu group; its label uses a medium typeface on tablet
 * layouts and a regular one otherwise. Clicks go to a listener set through setOnItemClickListener.
 * The holder exposes setChecked, so the group adapter can mark the row checked through its
 * StatedView. ItemHolder is an inner class because it reads the adapter's context, layout flag and
 * listener.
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
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;

public class SideAboutGroup extends GroupAdapter {

    private static final String TAG = Utils.getClassTag(SideAboutGroup.class);
    private final boolean tabletLayout;
    private final LayoutInflater inflater;
    private final Context context;
    private OnItemClickListener itemClickListener;

    public SideAboutGroup(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Read once from a boolean resource at construction, so it reflects the configuration at
        // that time.
        this.tabletLayout = context.getResources().getBoolean(R.bool.tablet_layouts);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ItemHolder) holder, position);
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Only the single row at position 0 can be selected.
        return position == 0;
    }

    @Override
    public char getSection(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.side_item_about, parent, false);
        return new ItemHolder(view);
    }

    public void bindItemHolder(ItemHolder holder, int position) {
        holder.label.setText(R.string.about);
    }

    /**
     * The field is read at click time, so the listener can be set or replaced after holders exist;
     * with none set, clicks do nothing.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public final class ItemHolder extends RecyclerView.ViewHolder implements GroupRecyclerViewAdapter.CheckedItemHolder {
        public final StatedView statedView;

        public final TextView label;

        public ItemHolder(final View itemView) {
            super(itemView);
            // The layout must contain a StatedView with this id and a TextView with
            // android.R.id.text1.
            this.statedView = (StatedView) itemView.findViewById(R.id.stated_view);
            this.label = (TextView) itemView.findViewById(android.R.id.text1);
            this.label.setTypeface(tabletLayout ? AssetTypefaceManager.getRobotoMedium(context) : AssetTypefaceManager.getRobotoRegular(context));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) itemClickListener.onItemClick(ItemHolder.this);
                }
            });
        }

        /**
         * Mirrors the group adapter's selection in the StatedView's checked state.
         */
        @Override
        public void setChecked(boolean checked) {
            statedView.setChecked(checked);
        }
    }
}
