/*
 * Proportional grid spacing for category cells whose height is the proportional image height plus
 * a fixed title frame height read from resources. Offsets and spacing come from the parent
 * decoration.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norvenia.emoselfie.R;

public class FullSpanCategoryGridSpacingItemDecoration extends FullSpanProportionalGridSpacingItemDecoration {

    private final int titleFrameHeight;

    public FullSpanCategoryGridSpacingItemDecoration(Context context, int spanCount, int spacing, boolean reverseOrder,
                                                     int edgeSpacing, boolean horizontalPadding) {
        // This fixed ratio is passed as the aspect ratio, so the image part of each cell is its
        // proportional width times this value.
        super(spanCount, spacing, reverseOrder, edgeSpacing, horizontalPadding, 1.0769230769230769230769230769231f);
        titleFrameHeight = context.getResources().getDimensionPixelSize(R.dimen.group_title_frame_height);
    }

    @Override
    public int computeItemHeight(View child, int pos, RecyclerView parent) {
        float itemHeight = super.computeItemHeight(child, pos, parent);
        // A result of 0 stays 0, so applyItemHeight leaves the cell's height untouched. Otherwise
        // the title frame is added: a base of 140 with a 40 px frame gives 180.
        return (itemHeight <= 0f) ? 0 : (((int)Math.abs(itemHeight)) + titleFrameHeight);
    }
}
