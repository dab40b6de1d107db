/*
 * Scroll listener that turns vertical scrolling into onHide and onShow callbacks once movement
 * against the current state passes 20 pixels.
 */
package com.norvenia.neuro.controls;

import android.support.v7.widget.RecyclerView;

public abstract class HideShowScrollListener extends RecyclerView.OnScrollListener {

    private int scrolledDistance = 0;
    private boolean visible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        final int HIDE_THRESHOLD = 20;

        // The threshold is checked before this event's dy is added, so a flip comes one event
        // late. For example, while visible, dy 15 then 10 totals 25, and onHide fires on the third
        // event.
        if (scrolledDistance > HIDE_THRESHOLD && visible) {
            onHide();
            visible = false;
            scrolledDistance = 0;

        } else if (scrolledDistance < -HIDE_THRESHOLD && !visible) {
            onShow();
            visible = true;
            scrolledDistance = 0;
        }

        // Only motion toward the opposite state is accumulated, so scrolling back does not reduce
        // the total.
        if ((visible && dy > 0) || (!visible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    public abstract void onHide();
    public abstract void onShow();
}
