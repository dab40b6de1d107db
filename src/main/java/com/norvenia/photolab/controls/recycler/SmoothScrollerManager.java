/*
 * Lays out a RecyclerView like LinearLayoutManager, but smoothScrollToPosition animates with one
 * reused LinearSmoothScroller that moves at a fixed, slow speed. The scroll direction comes from
 * this manager's own scroll vector, so orientation and reverseLayout are honored.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class SmoothScrollerManager extends LinearLayoutManager {

    private final LinearSmoothScroller smoothScroller;

    public SmoothScrollerManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);

        smoothScroller = new LinearSmoothScroller(context) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return SmoothScrollerManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel as 2 divided by the pixels in one dp, which is 2
                // ms per dp on any screen. At density 2 one dp is 2 px, so the speed is 1 ms per
                // pixel and a 500 px scroll takes about 500 ms.
                return 2F / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
            }
        };
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The same scroller instance is retargeted and restarted for every request.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
