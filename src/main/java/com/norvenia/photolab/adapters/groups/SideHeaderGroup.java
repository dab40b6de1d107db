/*
 * Supplies a single non-selectable header row for the side menu, inflated from side_item_header.
 * The holder sets a medium Roboto typeface on the header text when it is created. Binding does
 * nothing because the row has no per-position data.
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

public class SideHeaderGroup extends GroupAdapter {

    private static final String logTag = Utils.getClassTag(SideHeaderGroup.class);

    private final Context context;
    private final LayoutInflater inflater;

    public SideHeaderGroup(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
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
        // HeaderViewHolder.
        bindViewHolder((HeaderViewHolder)holder, position);
    }

    public HeaderViewHolder inflateViewHolder(ViewGroup parent, int typeId) {
        View view = inflater.inflate(R.layout.side_item_header, parent, false);
        return new HeaderViewHolder(context, view);
    }

    public void bindViewHolder(HeaderViewHolder holder, int position) {

    }

    // ViewHolder
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * As a static nested class it takes the context as an argument instead of reaching the
         * adapter. Unlike the title row, it uses the medium typeface whatever the layout.
         */
        public HeaderViewHolder(Context context, View v) {
            super(v);

            // Expects the layout to contain a TextView with id android.R.id.text1.
            TextView titleView = (TextView)v.findViewById(android.R.id.text1);
            titleView.setTypeface(AssetTypefaceManager.getRobotoMedium(context));
        }
    }
}
