/*
 * Provides a single divider row with a caption above the gallery section, shown or hidden by
 * reporting one item or none. The caption depends on faceMode and is set once when the holder is
 * created, so binding has nothing to do. The row is never selectable and has no section.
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

public class RecentGalleryDividerAdapter extends GroupAdapter {
    public static final String TAG = Utils.getClassTag(RecentGalleryDividerAdapter.class);
    private final boolean faceMode;
    protected final Context context;
    private final LayoutInflater inflater;
    private boolean visible;

    public RecentGalleryDividerAdapter(Context context, boolean faceMode, boolean visible) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.faceMode = faceMode;
        this.visible = visible;
    }

    /**
     * The group is notified only when visibility actually changes, so repeated calls with the same
     * value cause no redraw.
     */
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            notifyGroupChanged();
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ItemHolder) holder, position);
    }

    @Override
    public boolean isItemSelectable(int position) {
        return false;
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
        final View view = inflater.inflate(R.layout.photo_chooser_recent_gallery_divider, parent, false);
        // ItemHolder casts the inflated root to TextView, so the divider layout's root must be a
        // TextView.
        return new ItemHolder(view, context, faceMode);
    }

    /**
     * Left empty because text and typeface are fixed in the holder's constructor.
     */
    public void bindItemHolder(ItemHolder holder, int position) {
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView, Context context, boolean faceMode) {
            super(itemView);
            TextView textView = (TextView) itemView;
            textView.setText(faceMode ? R.string.photo_chooser_recent_gallery_face : R.string.photo_chooser_recent_gallery);
            textView.setTypeface(AssetTypefaceManager.getRobotoRegular(context));
        }
    }
}
