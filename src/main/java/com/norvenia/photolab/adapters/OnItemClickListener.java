package com.norvenia.photolab.adapters;

import android.support.v7.widget.RecyclerView;

/**
 * Click on an item of a recycler adapter; the holder tells which one.
 */
public interface OnItemClickListener {

    void onItemClick(RecyclerView.ViewHolder holder);
}
