/*
 * Grid spacing that also fixes each regular cell's height to its column width times an aspect
 * ratio, written into the child's layout params while offsets are computed. The column width comes
 * from the parent width, spacing and span count. Full-span items, or a parent with no width yet,
 * yield 0, and their height is left as it is.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FullSpanProportionalGridSpacingItemDecoration extends FullSpanGridSpacingItemDecoration {
    /**
     * The multiplier applied to the computed column width to give the cell height.
     */
    private final float aspectRatio;

    public FullSpanProportionalGridSpacingItemDecoration(int spanCount, int spacing, boolean reverseOrder, int edgeSpacing,
                                                         boolean horizontalPadding, float aspectRatio) {
        super(spanCount, spacing, reverseOrder, edgeSpacing, horizontalPadding);
        this.aspectRatio = aspectRatio;
    }

    @Override
    public void applyOffsets(Rect outRect, View view, int pos, int spanIndex, RecyclerView parent) {

        // Offsets are set first, then the height, and both run for every child that gets offsets.
        super.applyOffsets(outRect, view, pos, spanIndex, parent);

        applyItemHeight(view, pos, parent);
    }

    public void applyItemHeight(View child, int pos, RecyclerView parent) {
        if (child == null) {
            return;
        }

        int height = computeItemHeight(child, pos, parent);
        // A height of 0 means the width was unknown or the item is full span, so the layout params
        // are not touched.
        if (height <= 0) {
            return;
        }

        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            return;
        }

        lp.height = height;
        child.setLayoutParams(lp);
    }

    public float getProportionalWidth(View child, int pos, RecyclerView parent) {
        if (parent == null) {
            return 0f;
        }

        // if child is full span
        FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) parent.getLayoutManager();
        if (lm == null ) {
            return 0f;
        }
        if (lm.isFullSpan(pos)) {
            return 0f;
        }

        int parentWidth = parent.getWidth();
        if (parentWidth <= 0) {
            return 0f;
        }

        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            return 0f;
        }

        // In reverseOrder both outer edges take spacing, so 2 × spacing is removed from the usable
        // width.
        int extraWidth = (reverseOrder)? (spacing << 1) : 0;
        // Integer arithmetic: a width of 1080, spacing 16 and 3 spans give (1080 + 16) / 3 - 16 =
        // 349. In reverseOrder this becomes (1048 + 16) / 3 - 16 = 338.
        return ((parentWidth - extraWidth + spacing) / spanCount) - spacing;
    }

    public int computeItemHeight(View child, int pos, RecyclerView parent) {
        float width = getProportionalWidth(child, pos, parent);
        // Example: a width of 349 and a ratio of 1.5 give a height of 523, truncated.
        return (width <= 0f) ? 0 : ((int)Math.abs(width * aspectRatio));
    }
}
