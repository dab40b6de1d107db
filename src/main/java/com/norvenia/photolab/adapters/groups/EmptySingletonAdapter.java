/*
 * A one-item group whose single row is an empty Space view built from the stored context. The row
 * cannot be selected, has section 0 and needs no binding.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.photolab.utils.Utils;

public class EmptySingletonAdapter extends GroupAdapter<EmptySingletonAdapter.EmptySingletonHolder> {

    public static final String TAG = Utils.getClassTag(EmptySingletonAdapter.class);

    protected final Context context;

    public EmptySingletonAdapter(Context context) {
        this.context = context;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        // Always exactly one row, even though it shows nothing, so this group never reports itself
        // as empty.
        return 1;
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
    public EmptySingletonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The Space is created directly rather than inflated, so it gets no layout params from the
        // parent here.
        Space view = new Space(context);
        return new EmptySingletonHolder(view);
    }

    @Override
    public void onBindViewHolder(EmptySingletonHolder holder, int position) {

    }

    public static class EmptySingletonHolder extends RecyclerView.ViewHolder {

        public EmptySingletonHolder(View itemView) {
            super(itemView);
        }
    }
}
