/*
 * Base for share groups. Each row inflates the same share_item layout with an icon and a text
 * label, and a click on any row is passed to the listener given at construction. Subclasses supply
 * the item count and fill in the icon and label when binding. Every row is selectable and has no
 * section, and getItem returns null unless overridden.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.OnItemClickListener;

public abstract class ShareBaseAdapter extends GroupAdapter {

    protected Context context;
    private LayoutInflater inflater;
    private final OnItemClickListener listener;

    /**
     * Package-private, so only adapters in this package can extend it.
     */
    ShareBaseAdapter(Context context, final OnItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return true;
    }

    public Object getItem(int position) {
        return null;
    }

    @Override
    public char getSection(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShareItemHolder(parent, viewType);
    }

    public ShareItemViewHolder createShareItemHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.share_item, parent, false);
        return new ShareItemViewHolder(itemView, listener);
    }

    static class ShareItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;

        // shared across holders to ignore repeated clicks within a second
        private volatile static long lastClickTime = 0;
        public ShareItemViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            label = (TextView) itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTime = System.currentTimeMillis();
                    // lastClickTime is static, so an accepted click on any row of any share
                    // adapter blocks every row for 1000 ms. Example: clicks at 0, 400 and 1100 ms
                    // fire only at 0 and 1100. The window is measured in wall-clock time.
                    if (currentTime - lastClickTime >= 1000) {
                        lastClickTime = currentTime;
                        listener.onItemClick(ShareItemViewHolder.this);
                    }
                }
            });
        }
    }
}
