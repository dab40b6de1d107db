/*
 * Adds no behaviour to RecyclerView; each of its three constructors passes its arguments straight
 * to the matching RecyclerView constructor, including the attribute-set forms used when inflating
 * from XML.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView base of the app's lists.
 */
public class LockableScrollRecyclerView extends RecyclerView {

    public LockableScrollRecyclerView(Context context) {
        super(context);
    }

    public LockableScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
