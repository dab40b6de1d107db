/*
 * Callback that receives the clicked ViewHolder and the exact view tapped inside it.
 */
package com.norvenia.neuro.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnItemClickListener {
    void onItemClick(RecyclerView.ViewHolder holder, View view);
}
