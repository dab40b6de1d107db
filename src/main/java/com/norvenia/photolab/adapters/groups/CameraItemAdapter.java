/*
 * A one-item group that shows the camera tile inflated from its layout. The item is always
 * selectable, and tapping it hands the holder to the listener given at construction.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.Utils;

public class CameraItemAdapter extends GroupAdapter<CameraItemAdapter.CameraItemHolder> {

    public static final String TAG = Utils.getClassTag(CameraItemAdapter.class);

    private final LayoutInflater inflater;
    private final OnItemClickListener listener;

    public CameraItemAdapter(Context context, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        // The count is fixed at 1, so the tile is always present in this group.
        return 1;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return true;
    }

    @Override
    public char getSection(int position) {
        return 0;
    }

    @Override
    public CameraItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_chooser_camera_item, parent, false);
        return new CameraItemHolder(view);
    }

    /**
     * There is nothing to bind: the tile has no per-position data, and its click handler is set
     * once in the holder's constructor.
     */
    @Override
    public void onBindViewHolder(CameraItemHolder holder, int position) {

    }

    /**
     * The holder is non-static so the click handler can reach the enclosing adapter's listener,
     * which means each holder keeps a reference to its adapter.
     */
    public class CameraItemHolder extends RecyclerView.ViewHolder {

        public CameraItemHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(CameraItemHolder.this);
                }
            });
        }
    }
}
