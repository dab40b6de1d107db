/*
 * Extends the grid spacing rules to a FullSpanGridLayoutManager, whose full-span positions fill a
 * whole row. Full-span items take offsets supplied by the layout manager when it has them,
 * otherwise offsets computed here. Regular items count span index, first row and last row relative
 * to the full-span items before them. The parent's layout manager must be a
 * FullSpanGridLayoutManager, because every lookup casts to it.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.norvenia.photolab.utils.Utils;

public class FullSpanGridSpacingItemDecoration extends GridSpacingItemDecoration {
    public final static String TAG15 = Utils.getClassTag(FullSpanGridSpacingItemDecoration.class);

    /**
     * When false, full-span items stretch edge to edge with no horizontal offset.
     */
    private final boolean horizontalPadding;

    public FullSpanGridSpacingItemDecoration(int spanCount, int spacing, boolean reverseOrder, int edgeSpacing,
                                             boolean horizontalPadding) {
        super(spanCount, spacing, reverseOrder, edgeSpacing);
        this.horizontalPadding = horizontalPadding;
    }
    @Override
    public void applyOffsets(Rect outRect, View view, int pos, int spanIndex, RecyclerView parent) {
        // An unknown position or parent falls back to the plain grid rules.
        if ((pos < 0) || (parent == null)) {
            super.applyOffsets(outRect, view, pos, spanIndex, parent);
            return;
        }

        // if child is full span
        FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) parent.getLayoutManager();
        // Without a layout manager the full-span positions are unknown, so the plain grid rules
        // apply.
        if (lm == null) {
            super.applyOffsets(outRect, view, pos, spanIndex, parent);
            return;
        }
        // Regular cells keep the grid rules, with the span index computed by getSpanIndex below.
        if (!lm.isFullSpan(pos)) {
            super.applyOffsets(outRect, view, pos, spanIndex, parent);
            return;
        }

        // Offsets the layout manager gives for this position take precedence and are copied into
        // outRect unchanged.
        Rect rect = lm.getFullSpanItemOffsets(pos);
        if (rect != null) {
            outRect.set(rect);
            return;
        }

        if (view == null) {
            super.applyOffsets(outRect, view, pos, spanIndex, parent);
            return;
        }

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            super.applyOffsets(outRect, view, pos, spanIndex, parent);
            return;
        }

        // With padding enabled, both sides get spacing only in reverseOrder, where outer edges are
        // spaced too. The view's own padding then counts toward the offset, with the padding as
        // the minimum: spacing 16 and padding 4 give 12, while padding 10 gives 10.
        if (!horizontalPadding) {
            outRect.left = 0;
            outRect.right = 0;
        } else {
            outRect.left = outRect.right = reverseOrder ? spacing : 0;

            final int leftPadding = view.getPaddingLeft();
            outRect.left = Math.max(outRect.left - leftPadding, leftPadding);

            final int rightPadding = view.getPaddingRight();
            outRect.right = Math.max(outRect.right - rightPadding, rightPadding);
        }

        // Only position 0 gets the top edge spacing; other full-span items keep whatever top value
        // outRect already holds.
        if (pos == 0) {
            final int padding = view.getPaddingTop();
            outRect.top = Math.max(edgeSpacing - padding, padding);
        }

        // The final adapter item gets edgeSpacing at the bottom; others get the inter-row spacing
        // before their bottom padding is folded in.
        if (pos == adapter.getItemCount() - 1) {
            outRect.bottom = edgeSpacing;
        } else {
            outRect.bottom = spacing - view.getPaddingTop();
        }

        final int padding = view.getPaddingBottom();
        outRect.bottom = Math.max(outRect.bottom - padding, padding);
    }

    @Override
    protected int getSpanIndex(RecyclerView parent, View child, int pos) {
        if (parent == null) {
            return super.getSpanIndex(parent, child, pos);
        }
        FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) parent.getLayoutManager();
        if (lm == null) {
            return super.getSpanIndex(parent, child, pos);
        }

        // Finds the nearest full-span position before pos, because the column count restarts after
        // it. With spanCount 3, a header at 4 and pos 9, the index is (9 - 4 - 1) % 3 = 1.
        int lastFullSpanPos = -1;
        for (int fullSpanPos : lm.getFullSpanPositions()) {
            if ((fullSpanPos < pos) && (fullSpanPos > lastFullSpanPos)) {
                lastFullSpanPos = fullSpanPos;
            }
        }
        // With no full-span item before pos, the base rule applies: a staggered span index or pos
        // % spanCount.
        if (lastFullSpanPos >= 0) {
            return (pos - lastFullSpanPos - 1) % spanCount;
        }

        return super.getSpanIndex(parent, child, pos);
    }

    @Override
    protected boolean isFirstRow(RecyclerView parent, int pos) {
        // A position must first be within the first spanCount positions at all.
        if (!super.isFirstRow(parent, pos)) {
            return false;
        }

        if (parent == null) {
            return true;
        }

        FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) parent.getLayoutManager();
        if (lm == null) {
            return true;
        }

        // Any full-span item among the positions before pos pushes pos below the first row. For
        // pos 2 with a header at 0 the result is false.
        int count = Math.min(spanCount, pos);
        for (int i = count - 1; i >= 0; i--) {
            if (lm.isFullSpan(i)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isLastRow(RecyclerView parent, int pos) {
        // Without a parent, adapter or layout manager, the row cannot be judged, so the result is
        // false and an error is logged.
        if (parent == null) {
            Log.e(TAG15, "isLastRow() -> parent = null");
            return false;
        }

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            Log.e(TAG15, "isLastRow() -> parent.getAdapter() = null");
            return false;
        }

        int itemCount = adapter.getItemCount();
        // The final item is always in the last row.
        if (pos == itemCount - 1) {
            return true;
        }

        FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) parent.getLayoutManager();
        if (lm == null) {
            Log.e(TAG15, "isLastRow() -> parent.getLayoutManager() = null");
            return false;
        }

        // Full-span items before pos are not regular cells, so they are left out of the row
        // arithmetic.
        int fullSpanBeforeCount = 0;
        for (int fullSpanPos : lm.getFullSpanPositions()) {
            if (fullSpanPos < pos) {
                ++fullSpanBeforeCount;
            }
        }

        // The trailing row size comes from the regular cell count. With 11 items, 3 spans and 2
        // full-span items before pos, 9 % 3 = 0 gives a row of 3, so the last row starts at 8.
        int lastRowSize = ((itemCount - fullSpanBeforeCount) % spanCount);
        lastRowSize = (lastRowSize == 0) ? Math.min(spanCount, itemCount) : lastRowSize;
        int minLastRowStartPos = itemCount - lastRowSize;
        if (pos < minLastRowStartPos) {
            return false;
        }

        // A full-span item inside that candidate range, scanned back from the second-to-last
        // position, splits it, and only positions at or after that item count as the last row.
        for (int i = (itemCount - 2); i > minLastRowStartPos; i--) {
            if (lm.isFullSpan(i)) {
                return pos >= i;
            }
        }

        return true;
    }
}
