/*
 * A group that shows at most one progress row, inflated from its layout. The visible flag switches
 * the count between 1 and 0, and setVisible asks the parent adapter to refresh only when the flag
 * changes. The holder styles the label font and tints the spinner once, at creation.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;

public class FaceFinderProgressAdapter extends GroupAdapter<FaceFinderProgressAdapter.ItemHolder> {

    public static final String TAG = Utils.getClassTag(FaceFinderProgressAdapter.class);

    protected final Context context;
    private final LayoutInflater inflater;
    private boolean visible;

    public FaceFinderProgressAdapter(Context context, boolean visible) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.visible = visible;
    }

    public void setVisible(boolean visible) {
        // Only a real change triggers a refresh. The return of notifyGroupChanged is ignored, so
        // with no parent attached nothing is notified.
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
    public boolean isItemSelectable(int position) {
        return false;
    }

    @Override
    public char getSection(int position) {
        return 0;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_chooser_face_progress, parent, false);
        return new ItemHolder(view, context);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {

    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView, Context context) {
            super(itemView);

            // Expects the layout to contain views with the platform ids text1 and progress;
            // otherwise the casts or calls fail.
            TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
            textView.setTypeface(AssetTypefaceManager.getRobotoRegular(context));

            final ProgressBar bar = (ProgressBar) itemView.findViewById(android.R.id.progress);
            // The indeterminate drawable can be null, so it is tinted only when present. SRC_IN
            // keeps the drawable's shape and alpha but replaces its colour.
            Drawable bd = bar.getIndeterminateDrawable();
            if (bd != null) {
                bd.setColorFilter(ContextCompat.getColor(context, R.color.result_processing_text),
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
