/*
 * Extends the AppBarLayout behavior so that, when a nested scroll or fling ends, the app bar rests
 * fully expanded, fully collapsed, or collapsed by scrollOffset pixels. onNestedFling records the
 * vertical velocity; settleAppBar, run by both end hooks before their super calls, chooses the
 * rest point from that velocity or else from the position, then clears it.
 */
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Settles the app bar to expanded, collapsed, or the intermediate scrollOffset whenever either
 * onStopNestedScroll or onFlingFinished override below runs.
 */
public class CustomBehavior extends AppBarLayout.Behavior {
    private int scrollOffset;
    private float flingVelocity;

    private ValueAnimatorCompat offsetAnimator;

    public CustomBehavior() {
        super();
    }

    public CustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollOffset(int scrollOffset) {
        // Negative values clamp to zero; the value is kept as a positive collapse distance and
        // negated when animating.
        this.scrollOffset = Math.max(0, scrollOffset);
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void snapToOffset(CoordinatorLayout parent, AppBarLayout child, int duration) {
        // Start a vertical nested scroll before animating to the offset
        onStartNestedScroll(parent, child, child, child, ViewCompat.SCROLL_AXIS_VERTICAL);
        animateToOffset(parent, child, -scrollOffset, duration);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target) {
        settleAppBar(coordinatorLayout, child);
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    @Override
    void onFlingFinished(CoordinatorLayout coordinatorLayout, AppBarLayout layout) {
        settleAppBar(coordinatorLayout, layout);
        super.onFlingFinished(coordinatorLayout, layout);
    }

    public boolean isFullyExpanded() {
        return getTopBottomOffsetForScrollingSibling() == 0;
    }

    private void settleAppBar(CoordinatorLayout coordinatorLayout, AppBarLayout child) {
        // The header offset is zero when expanded and grows negative while collapsing, so negating
        // it gives the collapsed distance in pixels, comparable to scrollOffset and range.
        int offset = -getTopBottomOffsetForScrollingSibling();
        int range = child.getTotalScrollRange();

        if (flingVelocity != 0) {
            if (flingVelocity < 0) {
                // The position is projected by a fifth of the velocity: with scrollOffset 100 and
                // offset 200, velocity -200 projects to 160, above 100, so it snaps to the partial
                // offset; at offset 50 it projects to 10 and expands.
                if (offset + (flingVelocity / 5) > scrollOffset) {
                    snapToOffset(coordinatorLayout, child, 300);
                } else {
                    child.setExpanded(true);
                }
            } else {
                if (offset + (flingVelocity / 5) < scrollOffset) {
                    snapToOffset(coordinatorLayout, child, 300);
                } else {
                    child.setExpanded(false);
                }
            }
        } else {
            // Without a fling, position alone decides: with scrollOffset 120 and range 300,
            // offsets below 80 expand, offsets above 180 collapse, and 80 to 180 snap to 120.
            if (offset < scrollOffset / 1.5) {
                child.setExpanded(true);
            } else if (offset > range - (range - scrollOffset) / 1.5) {
                child.setExpanded(false);
            } else {
                snapToOffset(coordinatorLayout, child, 300);
            }
        }
        flingVelocity = 0;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        boolean result;
        // NestedScrollView flings are always claimed and recorded without calling super; other
        // targets are recorded only when super consumes them.
        if (target instanceof NestedScrollView) {
            result = true;
            flingVelocity = velocityY;
        } else {
            result = super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
            if (result) {
                flingVelocity = velocityY;
            }
        }

        return result;
    }

    public void cancelAnimation() {
        if (offsetAnimator != null && offsetAnimator.isRunning()) {
            offsetAnimator.cancel();
        }
    }

    private void animateToOffset(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, final int offset, final int duration) {
        final int currentOffset = getTopBottomOffsetForScrollingSibling();
        if (currentOffset == offset) {
            cancelAnimation();
        } else {
            // The animator and its listener are made once and reused, so updates keep going to the
            // parent and app bar passed on that first call.
            if (offsetAnimator == null) {
                offsetAnimator = ViewUtils.createAnimator();
                offsetAnimator.setInterpolator(AnimationUtils.DECELERATE_INTERPOLATOR);
                offsetAnimator.addUpdateListener(new ValueAnimatorCompat.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimatorCompat animator) {
                        CustomBehavior.this.setHeaderTopBottomOffset(coordinatorLayout, child, animator.getAnimatedIntValue());
                    }
                });
            } else {
                offsetAnimator.cancel();
            }

            offsetAnimator.setDuration(Math.min(duration, 600));
            offsetAnimator.setIntValues(currentOffset, offset);
            offsetAnimator.start();
        }
    }
}
