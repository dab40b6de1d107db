/*
 * Draws a hairline divider under each laid-out child of a RecyclerView except the last one,
 * spanning the width inside the padding.
 */
package com.norvenia.stickers.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norvenia.stickers.utils.Utils;

/**
 * Draws a thin line under every row of a vertical list but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    /**
     * Half a dp, but never thinner than one pixel, so the line stays visible on low-density
     * screens.
     */
    private final float height = Math.max(1f, Utils.dpToPxFloat(0.5f));

    public DividerItemDecoration() {
        paint.setColor(0x1F000000);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();
        for (int i = 0; i < count - 1; i++) {
            View child = parent.getChildAt(i);
            // Adds the translation so the line follows a row while it animates.
            float top = child.getBottom() + child.getTranslationY();
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
