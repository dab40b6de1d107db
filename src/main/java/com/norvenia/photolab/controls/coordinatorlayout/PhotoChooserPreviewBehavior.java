/*
 * Moves a preview view vertically with an AppBarLayout's collapse, scaled by the bar's height plus
 * the child's top margin over the bar's height minus that margin. The behavior depends on every
 * AppBarLayout sibling. App bar changes and child layout both call translatePreview, which acts
 * only on the app bar named as the child's anchor and reads that bar's offset from its
 * AppBarLayout.Behavior. The shift is a translation, so the layout position stays as the parent
 * computed it.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PhotoChooserPreviewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public PhotoChooserPreviewBehavior() {
        super();
    }

    public PhotoChooserPreviewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout coordinatorLayout, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            AppBarLayout abl = (AppBarLayout) dependency;
            translatePreview(parent, abl, child);
        }

        // Returns false because a translation leaves the child's layout bounds unchanged.
        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The loop stops at the first app bar for which translatePreview returns true, and then
        // the parent lays out the child as usual.
        List<View> views = parent.getDependencies(child);
        for (int i = 0, count = views.size(); i < count; i++) {
            View dependency = views.get(i);
            if (dependency instanceof AppBarLayout) {
                AppBarLayout abl = (AppBarLayout) dependency;
                if (translatePreview(parent, abl, child)) {
                    break;
                }
            }
        }

        parent.onLayoutChild(child, layoutDirection);
        return true;
    }

    /**
     * Returns true once the anchored app bar with an AppBarLayout.Behavior is found, even when the
     * height check below skips the translation.
     */
    private boolean translatePreview(CoordinatorLayout parent, AppBarLayout abl, View child) {
        boolean result = false;
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) layoutParams;
            int dependentId = lp.getAnchorId();
            // Only the app bar whose id matches lp.getAnchorId() is followed.
            if (dependentId == abl.getId()) {

                ViewGroup.LayoutParams ablLp = abl.getLayoutParams();
                if (ablLp instanceof android.support.design.widget.CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.Behavior b = ((android.support.design.widget.CoordinatorLayout.LayoutParams) ablLp).getBehavior();
                    if (b instanceof AppBarLayout.Behavior) {
                        AppBarLayout.Behavior ablBehavior = (AppBarLayout.Behavior) b;
                        int currentOffsetValue = ablBehavior.getTopAndBottomOffset();

                        int ablHeight = abl.getHeight();
                        // The margin must be below the bar height so the divisor below stays
                        // positive. With a margin of 0 the factor is 1, and the child moves
                        // exactly with the bar's offset.
                        if(ablHeight > 0 && ablHeight > lp.topMargin) {
                            int downOffset = ablHeight + lp.topMargin;
                            // Example: bar 400 and margin 100 give 500 / 300, so a getTopAndBottomOffset() value of
                            // -60 translates by -100.
                            float currentCollapseValue = (float) currentOffsetValue * downOffset / (ablHeight - lp.topMargin);

                            child.setTranslationY(currentCollapseValue);
                        }
                        result = true;
                    }
                }

            }
        }

        return result;
    }

}
