/*
 * Supplies a single non-selectable title row for the side menu. The row's text comes from the
 * side_item_group_title layout, so binding changes nothing. Only the typeface is set, once per
 * holder, based on whether tablet layouts are active.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;

public class SideGroupTitleGroup extends GroupAdapter {

    private static final String logTag = Utils.getClassTag(SideGroupTitleGroup.class);

    private final Context context;
    private final LayoutInflater inflater;
    private final boolean tabletLayout;

    public SideGroupTitleGroup(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Read once here from resources and passed to every holder, so a changed value only takes
        // effect through a new instance.
        tabletLayout = context.getResources().getBoolean(R.bool.tablet_layouts);
    }

    @Override
    public String getTag() {
        return logTag;
    }

    // GroupAdapter

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return false;
    }

    @Override
    public char getSection(int position) {
        return '\0';
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeId) {
        return inflateViewHolder(parent, typeId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on this group's holders coming from inflateViewHolder, which only builds
        // GroupTitleViewHolder.
        bindViewHolder((GroupTitleViewHolder)holder, position);
    }

    public GroupTitleViewHolder inflateViewHolder(ViewGroup parent, int typeId) {
        View view = inflater.inflate(R.layout.side_item_group_title, parent, false);
        return new GroupTitleViewHolder(context, view, tabletLayout);
    }

    /**
     * Left empty because the holder's constructor already does all the setup and the row has no
     * per-position data.
     */
    public void bindViewHolder(GroupTitleViewHolder holder, int position) {

    }

    // ViewHolder
    public static class GroupTitleViewHolder extends RecyclerView.ViewHolder {
        public GroupTitleViewHolder(Context context, View v, boolean tabletLayout) {
            super(v);

            TextView titleView = (TextView)v.findViewById(android.R.id.text1);
            // Tablet layouts get the medium weight and other layouts the regular one.
            titleView.setTypeface(tabletLayout ? AssetTypefaceManager.getRobotoMedium(context) : AssetTypefaceManager.getRobotoRegular(context));
        }
    }
}
