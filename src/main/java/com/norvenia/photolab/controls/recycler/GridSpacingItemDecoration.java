/*
 * Spaces grid cells so that every gap between adjacent columns equals spacing. Each column's share
 * is spread from spanCount steps of spacing / spanCount. The top and bottom rows get edgeSpacing,
 * and the view's own padding counts as part of each offset. Subclasses change the span index,
 * first-row and last-row checks to fit other layouts.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.norvenia.photolab.utils.Utils;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final static String TAG = Utils.getClassTag(GridSpacingItemDecoration.class);

    protected final int spanCount;
    protected final int spacing;
    /**
     * The per-column step used to split spacing across columns; it stays fractional, and offsets
     * are rounded.
     */
    protected final float spacingRatio;
    protected final boolean reverseOrder;
    protected final int edgeSpacing;

    /**
     *
     * @param spanCount count of columns
     * @param spacing common spacing between columns starting from left most to right most.
     * @param reverseOrder whether the left and right outer edges get spacing too
     * @param edgeSpacing it is merely helpful to calculate spacing between top most item and edge of its parent and similarly for bottom most too.
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean reverseOrder, int edgeSpacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.spacingRatio =  spacing / (float) spanCount;
        this.reverseOrder = reverseOrder;
        this.edgeSpacing = edgeSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A negative position means the child has no adapter or layout position, and it gets no
        // offsets.
        int pos = getChildPosition(parent, view);
        if (pos >= 0) {
            applyOffsets(outRect, view, pos, getSpanIndex(parent, view, pos), parent);
        }
    }

    protected void applyOffsets(Rect outRect, View view, int pos, int spanIndex, RecyclerView parent) {
        if ((outRect == null) || (view == null)
                || (pos < 0) || (spanIndex < 0)) {
            return;
        }

        // With spacing 12 and 3 spans the step is 4. In reverseOrder the columns get left/right
        // values of 12/4, 8/8 and 4/12, so the outer edges are spaced. Otherwise they get 0/8, 4/4
        // and 8/0. Each inner gap is 12 in both cases.
        if (reverseOrder) {
            outRect.left     =   Math.round(spacing - spanIndex * spacingRatio);
            outRect.right    =   Math.round((spanIndex + 1) * spacingRatio);
        } else {
            outRect.left     =   Math.round(spanIndex * spacingRatio);
            outRect.right    =   Math.round(spacing - (spanIndex + 1) * spacingRatio);
        }

        // Padding already inside the view counts toward the gap, but the offset never drops below
        // the padding itself: 8 - 3 gives 5, while 8 - 6 gives 6.
        final int leftPadding = view.getPaddingLeft();
        outRect.left = Math.max(outRect.left - leftPadding, leftPadding);

        final int rightPadding = view.getPaddingRight();
        outRect.right = Math.max(outRect.right - rightPadding, rightPadding);

        // Rows other than the first keep the top value that outRect already holds.
        if (isFirstRow(parent, pos)) {
            final int padding = view.getPaddingTop();
            outRect.top = Math.max(edgeSpacing - padding, padding);
        }

        if (isLastRow(parent, pos)) {
            outRect.bottom = edgeSpacing;
        } else {
            outRect.bottom = spacing - view.getPaddingTop();
        }

        final int padding = view.getPaddingBottom();
        outRect.bottom = Math.max(outRect.bottom - padding, padding);
    }

    protected int getSpanIndex(RecyclerView parent, View view, int pos) {
        // Staggered grids report the real span from their layout params; other layouts assume
        // positions fill columns in order.
        if ((view != null) && (view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            return layoutParams.getSpanIndex();
        }
        return pos % spanCount;
    }

    protected boolean isFirstRow(RecyclerView parent, int pos) {
        return pos < spanCount;
    }

    public boolean isLastRow(RecyclerView parent, int pos) {
        if (parent == null) {
            return false;
        }

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            return false;
        }

        int totalItemsInAdapter = adapter.getItemCount();
        // With 10 items and 3 spans, 10 % 3 = 1, so only position 9 is in the last row. With 9
        // items the last row is 6 to 8. With 2 items both are in it.
        int lastRowItemCount = totalItemsInAdapter % spanCount;
        lastRowItemCount = lastRowItemCount == 0 ? Math.min(spanCount, totalItemsInAdapter) : lastRowItemCount;

        return pos >= (totalItemsInAdapter - lastRowItemCount) ? true : false;
    }

    /**
     * The adapter position comes first. If it is negative, as for a child whose adapter position
     * is not available, the holder's layout position is used instead. A null parent gives
     * NO_POSITION.
     */
    public static int getChildPosition(RecyclerView parent, View view) {
        if (parent == null) {
            return RecyclerView.NO_POSITION;
        }
        int pos = parent.getChildAdapterPosition(view);
        if (pos < 0) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            if (holder != null) {
                pos = holder.getLayoutPosition();
            }
        }

        return pos;
    }
}
