/*
 * Supplies one selectable page row for the side menu, whose label and icon switch between a home
 * page and a categories page. Each bind calls Utils.hasHomePage() again, sets the matching string,
 * then sizes the drawable and places it left of the text. The holder passes clicks to the
 * adapter's listener and offers setChecked so selection state reaches its StatedView.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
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

public class SidePageGroup extends GroupAdapter {

    private static final String logTag = Utils.getClassTag(SidePageGroup.class);

    private final Context context;
    private final LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    private final boolean tabletLayout;
    private final int itemCount;

    public SidePageGroup(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        tabletLayout = context.getResources().getBoolean(R.bool.tablet_layouts);
        // The count is fixed here and never changes, so this group always reports one row.
        itemCount = 1;
    }

    @Override
    public String getTag() {
        return logTag;
    }

    // GroupAdapter

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public int getLeadingItemCount() {
        return 0;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return true;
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
        bindViewHolder((PageViewHolder)holder, position);
    }

    public PageViewHolder inflateViewHolder(ViewGroup parent, int typeId) {
        View view = inflater.inflate(R.layout.side_item_page, parent, false);
        return new PageViewHolder(view);
    }

    public void bindViewHolder(PageViewHolder holder, int position) {
        // Checked on every bind, so a rebind picks up a change in whether a home page exists.
        boolean inHome = Utils.hasHomePage();

        holder.titleView.setText(inHome ? R.string.page_home : R.string.page_categories);

        Drawable icon = ContextCompat.getDrawable(context, inHome ? R.drawable.ic_side_home : R.drawable.ic_side_categories);
        // setCompoundDrawables draws with the drawable's own bounds, which are empty until set, so
        // the intrinsic size is applied first.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        // Only the left slot is filled; the nulls clear the top, right and bottom drawables.
        holder.titleView.setCompoundDrawables(icon, null, null, null);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public final class PageViewHolder extends RecyclerView.ViewHolder implements GroupRecyclerViewAdapter.CheckedItemHolder {

        public final StatedView statedView;
        public TextView titleView;

        public PageViewHolder(View v) {
            super(v);

            statedView = (StatedView)v.findViewById(R.id.stated_view);

            titleView = (TextView)v.findViewById(android.R.id.text1);
            // Tablet layouts use the medium weight and other layouts the regular one; the flag is
            // read once in the adapter's constructor.
            titleView.setTypeface(tabletLayout ? AssetTypefaceManager.getRobotoMedium(context) : AssetTypefaceManager.getRobotoRegular(context));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so the listener may be set after the holders are
                    // created; with none set the click is ignored.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(PageViewHolder.this);
                }
            });
        }

        @Override
        public void setChecked(boolean checked) {
            // Delegates to the StatedView found in the layout under R.id.stated_view.
            statedView.setChecked(checked);
        }
    }
}
