/*
 * Moves a background view vertically as an AppBarLayout collapses, at a rate scaled from the app
 * bar's scroll offset. The behavior depends on every AppBarLayout sibling, and both
 * onDependentViewChanged and onLayoutChild route to translateBackground. That method acts only
 * when the app bar is the background's anchor, carries an AppBarLayout.Behavior, and holds a
 * CollapsingToolbarLayout whose first child is the app's Toolbar. The shift is applied with
 * setTranslationY, so the background's laid-out position stays as the parent set it and only its
 * drawing moves.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.photolab.controls.Toolbar;

import java.util.List;

public class PhotoChooserBackgroundBehavior extends AppBarLayout.ScrollingViewBehavior {

    public PhotoChooserBackgroundBehavior() {
        super();
    }

    public PhotoChooserBackgroundBehavior(Context context, AttributeSet attrs) {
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
            translateBackground(parent, abl, child);
        }

        // Returns false even after translating, because a translation changes neither the child's
        // size nor its layout position.
        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The translation is set before the parent positions the child; the loop stops at the
        // first app bar that actually applied one.
        List<View> views = parent.getDependencies(child);
        for (int i = 0, count = views.size(); i < count; i++) {
            View dependency = views.get(i);
            if (dependency instanceof AppBarLayout) {
                AppBarLayout abl = (AppBarLayout) dependency;
                if (translateBackground(parent, abl, child)) {
                    break;
                }
            }
        }
        // The parent still does the normal layout; returning true tells CoordinatorLayout that
        // this behavior handled the child.
        parent.onLayoutChild(child, layoutDirection);
        return true;
    }

    /**
     * Returns true only when every check below passes and a translation is set. Wrong layout
     * params, an anchor mismatch, a missing AppBarLayout.Behavior, an unexpected child structure
     * or sizes that are too small all leave the current translation unchanged.
     */
    private boolean translateBackground(CoordinatorLayout parent, AppBarLayout abl, View background) {
        boolean result = false;
        ViewGroup.LayoutParams layoutParams = background.getLayoutParams();
        if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) layoutParams;
            int dependentId = lp.getAnchorId();
            // Only the app bar whose id matches lp.getAnchorId() drives the translation.
            if (dependentId == abl.getId()) {
                ViewGroup.LayoutParams ablLp = abl.getLayoutParams();
                if (ablLp instanceof android.support.design.widget.CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.Behavior b = ((CoordinatorLayout.LayoutParams) ablLp).getBehavior();
                    if (b instanceof AppBarLayout.Behavior) {
                        AppBarLayout.Behavior ablBehavior = (AppBarLayout.Behavior) b;
                        // The offset is 0 when the bar is fully expanded and becomes negative as
                        // the bar scrolls up.
                        float currentOffsetValue = ablBehavior.getTopAndBottomOffset();
                        View approximateToolbar = abl.getChildAt(0);
                        if(approximateToolbar instanceof CollapsingToolbarLayout){
                            View toolbar = ((CollapsingToolbarLayout)approximateToolbar).getChildAt(0);
                            if(toolbar instanceof Toolbar){
                                int toolbarHeight = toolbar.getHeight();
                                // This is how far the app bar can scroll before only the toolbar's
                                // height is left.
                                float maxUpAblScrollValue = abl.getHeight() - toolbarHeight;
                                // The bar must be more than twice the toolbar's height, so both
                                // the range and the travel distance are positive and the division
                                // below never divides by zero.
                                if(maxUpAblScrollValue > 0 && maxUpAblScrollValue - toolbarHeight > 0) {
                                    // The background travels the scroll range minus one more
                                    // toolbar height, so it moves more slowly than the bar.
                                    float downOffset = maxUpAblScrollValue - toolbarHeight;
                                    // Example: bar 400 and toolbar 100 give a range of 300 and a
                                    // distance of 200, so a getTopAndBottomOffset() value of -150 translates by -100.
                                    float currentCollapseValue = downOffset * currentOffsetValue / maxUpAblScrollValue;

                                    background.setTranslationY(currentCollapseValue);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

}
