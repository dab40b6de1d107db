/*
 * Hides a FloatingActionButton once an AppBarLayout has collapsed to within one toolbar height of
 * fully collapsed, and shows it again when the bar expands past that point. Every change of an
 * AppBarLayout sibling and every layout of the button runs updateFabVisibility. That method reads
 * the bar's current offset from its AppBarLayout.Behavior and records the outcome in isHidden,
 * which is exposed through the base class. Hiding and showing use the button's animated hide and
 * show with a listener that clears lastToggleTime when an animation ends. The inherited
 * collapsingListener, when set, gets onCollapse or onExpand on each toggle.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.photolab.controls.Toolbar;

import java.util.List;

public class PhotoChooserFabBehavior extends PhotoChooserFabBehaviorBase {

    /**
     * Uptime of the last show request. A new show is allowed only more than 500 ms later, unless
     * the listener has already reset this to 0.
     */
    private long lastToggleTime = 0;
    /**
     * Resetting to 0 when either animation ends lets the next show happen at once after the
     * previous animation finishes.
     */
    private FloatingActionButton.OnVisibilityChangedListener visibilityListener = new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onShown(FloatingActionButton fab) {
            lastToggleTime = 0;
        }

        @Override
        public void onHidden(FloatingActionButton fab) {
            lastToggleTime = 0;
        }
    };
    /**
     * The state the latest offset check asked for. It can differ from the button's actual
     * visibility while an animation runs or while a show is held back.
     */
    private boolean isHidden;

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Casts the child and forwards to the FloatingActionButton overload below.
        return onDependentViewChanged(parent, (FloatingActionButton) child, dependency);
    }

    public PhotoChooserFabBehavior() {
        super();
    }

    public PhotoChooserFabBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean isHidden(){
        return isHidden;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            AppBarLayout abl = (AppBarLayout) dependency;
            updateFabVisibility(parent, abl, child);
        }

        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, FloatingActionButton child, int layoutDirection) {
        // The visibility update runs before the parent positions the button; the parent layout
        // runs whatever the loop found.
        List<View> views = parent.getDependencies(child);
        for (int i = 0, count = views.size(); i < count; i++) {
            View dependency = views.get(i);
            if (dependency instanceof AppBarLayout) {
                AppBarLayout abl = (AppBarLayout) dependency;
                if (updateFabVisibility(parent, abl, child)) {
                    break;
                }
            }
        }
        parent.onLayoutChild(child, layoutDirection);
        return true;
    }

    /**
     * Returns true whenever the button has CoordinatorLayout params, even when the height check or
     * the app bar checks below skip the update, so onLayoutChild stops at the first app bar it
     * finds.
     */
    private boolean updateFabVisibility(CoordinatorLayout parent, AppBarLayout abl, FloatingActionButton child) {
        boolean result = false;
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams instanceof CoordinatorLayout.LayoutParams) {

            // A button that has not been measured yet is left as it is.
            if(child.getHeight() > 0){
                ViewGroup.LayoutParams ablLp = abl.getLayoutParams();
                if (ablLp instanceof android.support.design.widget.CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.Behavior b = ((android.support.design.widget.CoordinatorLayout.LayoutParams) ablLp).getBehavior();
                    if (b instanceof AppBarLayout.Behavior) {
                        AppBarLayout.Behavior ablBehavior = (AppBarLayout.Behavior) b;
                        int currentOffsetValue = ablBehavior.getTopAndBottomOffset();
                        View approximateToolbar = abl.getChildAt(0);
                        if(approximateToolbar instanceof CollapsingToolbarLayout){
                            View toolbar = ((CollapsingToolbarLayout)approximateToolbar).getChildAt(0);
                            if(toolbar instanceof Toolbar){
                                int toolbarHeight = toolbar.getHeight();
                                int ablHeight = abl.getHeight();
                                // Needs a measured toolbar and an app bar taller than it, so the
                                // scroll range below is positive.
                                if(toolbarHeight > 0 && ablHeight > toolbarHeight){
                                    int maxUpAblScrollValue = ablHeight - toolbarHeight;
                                    // Example: bar 400 and toolbar 100 give a range of 300. A getTopAndBottomOffset()
                                    // value of -250 leaves 50, which is under 100, so the FAB
                                    // hides. A value of -150 leaves 150, so it shows.
                                    if(currentOffsetValue + maxUpAblScrollValue < toolbarHeight){
                                        isHidden = true;
                                        // Only a visible button is hidden. lastToggleTime is
                                        // cleared so an earlier show request cannot hold back the
                                        // next one.
                                        if(child.getVisibility() == View.VISIBLE) {
                                            lastToggleTime = 0;
                                            child.hide(visibilityListener);
                                            if(collapsingListener != null) {
                                                collapsingListener.onCollapse();
                                            }
                                        }
                                    }else{
                                        isHidden = false;
                                        // Only a GONE button is shown, and only when more than 500
                                        // ms have passed since the last show request, so repeated
                                        // offset changes during an animation do not restart it.
                                        if (child.getVisibility() == View.GONE && SystemClock.uptimeMillis() - lastToggleTime > 500) {
                                            lastToggleTime = SystemClock.uptimeMillis();
                                            child.show(visibilityListener);
                                            if(collapsingListener != null) {
                                                collapsingListener.onExpand();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            result = true;
        }

        return result;
    }

}
