/*
 * Image view forced to a square whose side is the smaller of the measured dimensions.
 */
package com.norvenia.neuro.controls;

import android.content.Context;
import android.util.AttributeSet;

public class SquareImageView extends ForegroundImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The smaller side is used when both are positive, otherwise the larger one: 300 by 200
        // gives 200, and 0 by 200 gives 200.
        int m = w > 0 && h > 0 ? Math.min(w, h) : Math.max(w, h);

        setMeasuredDimension(m, m);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
         // The width is passed to the superclass as the height as well, matching the square
         // measure.
         super.onSizeChanged(w, w, oldw, oldh);
    }
}
