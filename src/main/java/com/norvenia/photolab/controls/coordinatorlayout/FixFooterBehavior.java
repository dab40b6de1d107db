package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Show non-scrollable footer in a fixed place.
 * <p>This behavior tries to change footer's padding to ensure that it keeps in bottom of the screen.</p>
 */
public class FixFooterBehavior extends AppBarLayout.ScrollingViewBehavior {

    /**
     * Taken from the first dependency passed to onDependentViewChanged and never replaced; until then the layout
     * callback leaves the padding alone.
     */
    private AppBarLayout appBarLayout;
    /**
     * Ensures only one frame loop runs at a time; the loop clears it when it stops.
     */
    private boolean layoutWatching = false;

    public FixFooterBehavior() {
        super();
    }

    public FixFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false without calling super.
     */
    @Override
    public boolean onRequestChildRectangleOnScreen(CoordinatorLayout parent, View child, Rect rectangle, boolean immediate) {
        // need to prevent this
        return false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // keep the footer on bottom after pages scrolling
        if (appBarLayout != null) {
            // Does nothing until onDependentViewChanged has captured the app bar; a loop that is already running is not
            // restarted.
            watchLayoutChanges(child, appBarLayout);
        }
        return super.onStartNestedScroll(coordinatorLayout, child,directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int layoutDirection, int widthUsed, int heightUsed, int heightConsumed) {
        if (appBarLayout != null){
            // The padding is recomputed on every layout pass, so the footer follows the app bar
            // even when onDependentViewChanged is not called.
            int paddingBottom = computeBottomPadding(appBarLayout);
            if (paddingBottom != child.getPaddingBottom()) {
                child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(),
                        paddingBottom);
            }
        }
        return super.onMeasureChild(parent, child, layoutDirection, widthUsed, heightUsed, heightConsumed);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (appBarLayout == null) {
            appBarLayout = (AppBarLayout) dependency;
        }

        // The super result is combined into the return value, so a change on either side is
        // reported.
        boolean result = super.onDependentViewChanged(parent, child, dependency);
        int paddingBottom = computeBottomPadding(appBarLayout);
        boolean isChanged = paddingBottom != child.getPaddingBottom();
        if (isChanged){
            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), paddingBottom);
            // The padding changed outside a layout pass, so a new pass has to be requested
            // explicitly.
            child.requestLayout();
        }
        watchLayoutChanges(child, dependency);

        return isChanged || result;
    }

    /**
     * Sum of total scroll range and top. Example: range 300 and top -120 give 180; top -300 gives
     * 0.
     */
    private int computeBottomPadding(AppBarLayout appBarLayout) {
        return appBarLayout.getTotalScrollRange() + appBarLayout.getTop();
    }

    // Requests layout on every animation frame until both views keep their top for more than 5 frames
    private void watchLayoutChanges(final View child, final View dependency) {
        if (!layoutWatching) {
            final int initialViewTop = child.getTop();
            final int initialDependencyTop = dependency.getTop();
            layoutWatching = true;
            ViewCompat.postOnAnimation(child, new Runnable() {
                private int lastViewTop = initialViewTop;
                private int lastDependencyTop = initialDependencyTop;
                private int stableFrames = 0;
                @Override
                public void run() {
                    int viewTop = child.getTop();
                    int dependencyTop = dependency.getTop();
                    boolean changed = false;
                    if (viewTop != lastViewTop) {
                        changed = true;
                        lastViewTop = viewTop;
                        stableFrames = 0;
                    }

                    if (dependencyTop != lastDependencyTop) {
                        changed = true;
                        lastDependencyTop = dependencyTop;
                        stableFrames = 0;
                    }

                    // The counter grows only when neither top moved; any movement resets it to 0.
                    if (!changed) {
                        stableFrames++;
                    }

                    // The loop ends after 6 consecutive unchanged runs (the count must exceed 5).
                    if (stableFrames <= 5) {
                        child.requestLayout();
                        ViewCompat.postOnAnimation(child, this);
                    } else {
                        // One last layout pass picks up the final positions before the guard is
                        // released.
                        child.requestLayout();
                        layoutWatching = false;
                    }
                }
            });
        }
    }

}
