package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

/**
 * Behavior of the photo chooser's next button. Shows and hides the button on request unless it is
 * hidden by the layout, and tells a listener when the layout collapses or expands it. Subclasses
 * follow the views the button depends on.
 */
public class PhotoChooserFabBehaviorBase extends CoordinatorLayout.Behavior {

    public interface FabOnCollapsingListener {
        void onCollapse();

        void onExpand();
    }

    protected FabOnCollapsingListener collapsingListener;

    public PhotoChooserFabBehaviorBase() {
        super();
    }

    public PhotoChooserFabBehaviorBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCollapsingListener(FabOnCollapsingListener listener) {
        this.collapsingListener = listener;
    }

    /**
     * Whether the layout keeps the button hidden, so that show requests are refused.
     */
    public boolean isHidden() {
        return false;
    }

    /**
     * Shows the button unless the layout keeps it hidden; returns whether it was shown.
     */
    public boolean show(FloatingActionButton fab) {
        if (isHidden()) {
            return false;
        }
        fab.show();
        return true;
    }

    public void hide(FloatingActionButton fab) {
        fab.hide();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return layoutDependsOn(parent, (FloatingActionButton) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return onDependentViewChanged(parent, (FloatingActionButton) child, dependency);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        return onLayoutChild(parent, (FloatingActionButton) child, layoutDirection);
    }

    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return false;
    }

    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return false;
    }

    public boolean onLayoutChild(CoordinatorLayout parent, FloatingActionButton child, int layoutDirection) {
        return false;
    }
}
