/*
 * Adds one fixed share row offering to download the image, reusing the share-item layout and
 * debounced click handling from ShareBaseAdapter. Its icon and label are constants, so binding
 * ignores the position.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.Utils;

public class ShareDownloadAdapter extends ShareBaseAdapter {

    public static final String TAG = Utils.getClassTag(ShareDownloadAdapter.class);

    public ShareDownloadAdapter(Context context, OnItemClickListener listener) {
        super(context, listener);
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public int getItemCount() {
        // The group always holds exactly this one row.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDownloadItem((ShareItemViewHolder) holder, position);
    }

    public void bindDownloadItem(ShareItemViewHolder holder, int position) {
        holder.icon.setImageResource(R.drawable.ic_share_download);
        holder.label.setText(context.getString(R.string.download));
    }
}
