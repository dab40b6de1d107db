/*
 * An embedded adapter with no content. It has an empty tag, zero items, no selectable position and
 * section 0. onCreateViewHolder returns null and onBindViewHolder is empty.
 */
package com.norvenia.photolab.adapters.embeddeds;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class EmbeddedPhotoLabBanner extends EmbeddedAdapter<RecyclerView.ViewHolder> {

    @Override
    public String getTag() {
        return "";
    }

    @Override
    public int getItemCount() {
        // With this count and the empty tag, toString shows only the position and itemCount=0.
        return 0;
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
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }
}
