/*
 * A FrameLayout that turns its own vertical drag gestures into nested-scroll events for an
 * enclosing nested-scrolling parent such as a CoordinatorLayout. Every touch event goes to a
 * GestureDetector whose listener is this view. onDown starts a vertical nested scroll and records
 * the raw Y, onScroll sends each step's Y delta as a nested pre-scroll, and onTouchEvent stops the
 * nested scroll on ACTION_UP. The NestedScrollingChild methods all forward to a
 * NestedScrollingChildHelper built in initialize, which every constructor calls before anything
 * else can reach the helper.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class NestedFrameView extends FrameLayout implements NestedScrollingChild,
        GestureDetector.OnGestureListener {

    /**
     * Keeps the link to the accepting nested-scrolling parent; created in initialize and released
     * in onDetachedFromWindow.
     */
    private NestedScrollingChildHelper scrollHelper;

    /**
     * Y of the previous touch point, used to compute the next delta; null means no point is
     * recorded, and ACTION_UP clears it.
     */
    private Float lastTouchY;

    private GestureDetector gestureDetector;


    public NestedFrameView(Context context) {
        super(context);
        initialize(context);
    }

    public NestedFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public NestedFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @TargetApi(21)
    public NestedFrameView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context);
    }

    /**
     * The helper must exist before setNestedScrollingEnabled runs, since that call forwards to it.
     */
    protected void initialize(Context context) {
        this.scrollHelper = new NestedScrollingChildHelper(this);
        this.gestureDetector = new GestureDetector(context, this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cleanup on ACTION_UP runs whether or not the detector reports the event as handled.
        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            stopNestedScroll();
            lastTouchY = null;
        }
        // Returning true for every event keeps this view the touch target, so the later MOVE and
        // UP events of the gesture reach the detector and the cleanup above.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if(e != null) {
            // Asks the ancestors for one that accepts vertical nested scrolling; the dispatch
            // calls in onScroll go to that parent.
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            lastTouchY = e.getRawY();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 != null && e2 != null) {
            // Falls back to the first event's Y when onDown recorded no start point.
            if (lastTouchY == null) {
                lastTouchY = e1.getY();
            }

            float currentY = e2.getRawY();
            // The delta is measured from the previous call, not from e1, and is positive when the
            // finger moves up: going from 500 to 480 gives 20.
            float dY = lastTouchY - currentY;
            lastTouchY = currentY;

            // The cast truncates toward zero, so 19.7 is sent as 19 and the fraction is not
            // carried to the next step.
            int dy = (int) dY;

            // The parent may consume the delta before this view does; no arrays are passed, so
            // what the parent consumed and any window offset are not read back.
            dispatchNestedPreScroll(0, dy, null, null);

            // Reports zero consumed and zero unconsumed distance to the parent.
            dispatchNestedScroll(0, 0, 0, 0, null);

        }else if(e1 != null){
            // With only the start event, tracking restarts from its Y; with neither event,
            // tracking is cleared.
            lastTouchY = e1.getY();
        }else{
            lastTouchY = null;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are reported as handled, but no fling is dispatched to the parent.
        return true;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        scrollHelper.onDetachedFromWindow();
    }
}
