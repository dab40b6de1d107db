/*
 * Pushes an ImageButton down by half its height plus the sum of two dimension resources, and
 * reapplies this on every layout and on every app bar change. The behavior depends on any
 * AppBarLayout sibling, but translateFab reads no app bar values, so the app bar serves only as
 * the trigger. Each override casts the child to ImageButton, so the behavior works only on
 * ImageButton children.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.norvenia.emoselfie.R;

import java.util.List;

public class PhotoChooserCameraFabBehavior extends CoordinatorLayout.Behavior {

    /**
     * Extra pixels added below the button; it is -1 until readDimensions replaces it during
     * construction.
     */
    private float extraOffset = -1;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        return layoutWithAppBar(parent, (ImageButton) child, layoutDirection);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout coordinatorLayout, View child, View dependency) {
        return isAppBarDependency(coordinatorLayout, (ImageButton) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return onAppBarChanged(parent, (ImageButton) child, dependency);
    }

    public PhotoChooserCameraFabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        readDimensions(context);
    }

    private void readDimensions(Context context){
        Resources resources = context.getResources();
        // Each resource is rounded to whole pixels by getDimensionPixelSize before the two are
        // added.
        extraOffset = resources.getDimensionPixelSize(R.dimen.photo_chooser_tabs_height)
                + resources.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
    }

    public boolean isAppBarDependency(CoordinatorLayout coordinatorLayout, ImageButton child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    public boolean onAppBarChanged(CoordinatorLayout parent, ImageButton child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            AppBarLayout abl = (AppBarLayout) dependency;
            translateFab(parent, abl, child);
        }

        return false;
    }

    /**
     * The translation is applied before the parent positions the child; the loop stops once one
     * app bar led to a change, and the parent layout runs either way.
     */
    public boolean layoutWithAppBar(CoordinatorLayout parent, ImageButton child, int layoutDirection) {
        List<View> views = parent.getDependencies(child);
        for (int i = 0, count = views.size(); i < count; i++) {
            View dependency = views.get(i);
            if (dependency instanceof AppBarLayout) {
                AppBarLayout abl = (AppBarLayout) dependency;
                if (translateFab(parent, abl, child)) {
                    break;
                }
            }
        }

        parent.onLayoutChild(child, layoutDirection);
        return true;
    }

    private boolean translateFab(CoordinatorLayout parent, AppBarLayout abl, ImageButton child) {
        if (child != null) {
            // Integer division drops the half pixel: a height of 57 gives 28, so with extraOffset
            // 50 the button moves down 78 px. Before the first measure the height is 0, and only
            // extraOffset applies.
            float fabOffset = child.getHeight() / 2 + extraOffset;
            // Returns true only when the translation actually changes, so repeated calls at the
            // same height do nothing.
            if (fabOffset != child.getTranslationY()) {
                child.setTranslationY(fabOffset);
                return true;
            }
        }

        return false;
    }
}
