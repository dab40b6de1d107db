/*
 * Adds margins around items of a list run by a LinearLayoutManager or a subclass. Outer edges
 * along the scroll axis get the configured edge spacing. Each inner side gets half of spacing, so
 * two neighbours add up to the full gap. Cross-axis sides always get the edge values. Padding
 * already in the view is taken off each offset, and offsets never go below 0.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Half the inner gap, applied to each facing side. An odd spacing loses a pixel: 15 gives 7
     * per side, a gap of 14.
     */
    private final int innerSpacing;
    private final int leftSpacing;
    private final int topSpacing;
    private final int rightSpacing;
    private final int bottomSpacing;

    /**
     * The same value serves for both inner gaps and every outer edge.
     */
    public ListSpacingItemDecoration(int spacing) {
        this(spacing, spacing, spacing, spacing, spacing);
    }

    public ListSpacingItemDecoration(int spacing, int leftSpacing, int topSpacing, int rightSpacing, int bottomSpacing) {
        this.innerSpacing = spacing >> 1;
        this.leftSpacing = leftSpacing;
        this.topSpacing = topSpacing;
        this.rightSpacing = rightSpacing;
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if ((outRect == null) || (view == null) || (parent == null)) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Other layout managers get no offsets; GridLayoutManager passes, since it extends
        // LinearLayoutManager.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            return;
        }

        int itemCount = adapter.getItemCount();
        boolean isHorizontal = linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL;

        // NO_POSITION (-1) matches neither the first nor the last item, so it gets inner spacing
        // on both axis sides unless the adapter is empty.
        int pos = parent.getChildAdapterPosition(view);
        int spCurLeft, spCurTop, spCurRight, spCurBottom;
        if (isHorizontal) {
            spCurTop = topSpacing;
            spCurBottom = bottomSpacing;

            // A single item is both first and last, so it gets both outer spacings.
            spCurLeft = pos == 0 ? leftSpacing : innerSpacing;
            spCurRight = pos + 1 == itemCount ? rightSpacing : innerSpacing;
        } else {
            spCurLeft = leftSpacing;
            spCurRight = rightSpacing;

            spCurTop = pos == 0 ? topSpacing : innerSpacing;
            spCurBottom = pos + 1 == itemCount ? bottomSpacing : innerSpacing;
        }

        // Padding counts toward spacing, floored at 0. Spacing 8 with padding 12 gives 0, unlike
        // the grid decoration, which keeps the padding as its minimum.
        outRect.left = Math.max(0, spCurLeft - view.getPaddingLeft());
        outRect.right = Math.max(0, spCurRight - view.getPaddingRight());
        outRect.top = Math.max(0, spCurTop - view.getPaddingTop());
        outRect.bottom = Math.max(0, spCurBottom - view.getPaddingBottom());
    }
}
