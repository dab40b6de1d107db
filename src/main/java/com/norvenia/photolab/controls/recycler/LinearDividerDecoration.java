/*
 * Draws a drawable divider between items of a linear list. getItemOffsets reserves room for it and
 * onDraw paints it before the children. In vertical mode the space is reserved above each item
 * except adapter position 0 and drawn across the parent's padded width. In horizontal mode the
 * space is reserved on the right and drawn beside each child's right margin edge. drawDivider is
 * the point where each divider is painted, given the adapter position, and can be overridden to
 * change that per item.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.norvenia.photolab.utils.Utils;

public class LinearDividerDecoration extends RecyclerView.ItemDecoration {
    public static final String TAG = Utils.getClassTag(LinearDividerDecoration.class);

    private int orientation;
    private Drawable divider;

    public LinearDividerDecoration(int orientation, Drawable divider) {
        setOrientation(orientation);
        setDivider(divider);
    }

    private void setOrientation(int orientation) {
        // Only the two LinearLayout orientation constants are accepted; anything else fails at
        // construction.
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    private void setDivider(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if ((parent == null) || (outRect == null) || (view == null)) {
            return;
        }
        // The first adapter item gets no divider space, so there is nothing reserved before the
        // first row or column.
        if (parent.getChildAdapterPosition(view) == 0) {
            return;
        }

        if (orientation == LinearLayout.VERTICAL) {
            // The reserved size is the drawable's intrinsic thickness along the list's axis.
            outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Painting happens in onDraw, so dividers sit beneath the child views.
        super.onDraw(c, parent, state);
        if (parent == null) {
            return;
        }

        if (orientation == LinearLayout.VERTICAL) {
            // The divider spans the parent's width inside its horizontal padding.
            final int dividerLeft = parent.getPaddingLeft();
            final int dividerRight = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerThickness = divider.getIntrinsicHeight();

            View child;
            RecyclerView.LayoutParams params;

            int childTop;
            int dividerTop;
            int dividerBottom;

            // The loop starts at 1, so the child at index 0 gets no divider drawn above it.
            for (int i = 1; i < childCount; i++) {
                child = parent.getChildAt(i);

                if (child == null) {
                    continue;
                }

                params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Dividers sit just above the child's top margin edge. A top of 200, a margin of 8
                // and a thickness of 2 give bounds from 190 to 192.
                childTop = child.getTop() - ((params != null) ? params.topMargin : 0);
                dividerTop = childTop - dividerThickness;
                dividerBottom = childTop;

                // The one drawable is re-bounded before each draw, so bounds never carry over
                // between children.
                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                drawDivider(c, divider, parent.getChildAdapterPosition(child));
            }
        } else {
            // The divider spans the parent's height inside its vertical padding.
            final int dividerTop = parent.getPaddingTop();
            final int dividerBottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerThickness = divider.getIntrinsicWidth();

            View child;
            RecyclerView.LayoutParams params;

            int childLeft;
            int dividerLeft;
            int dividerRight;

            for (int i = 1; i < childCount; i++) {
                child = parent.getChildAt(i);
                if (child == null) {
                    continue;
                }

                params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // A horizontal divider covers dividerThickness pixels starting at the child's right
                // margin edge.
                childLeft = child.getRight() + ((params != null) ? params.rightMargin : 0);
                dividerLeft = childLeft;
                dividerRight = childLeft + dividerThickness;

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                drawDivider(c, divider, parent.getChildAdapterPosition(child));
            }
        }
    }

    /**
     * The bounds are already set, so the default simply draws. The position may be NO_POSITION for
     * a child with no adapter position.
     */
    public void drawDivider(Canvas c, Drawable divider, int pos) {
        divider.draw(c);
    }
}
