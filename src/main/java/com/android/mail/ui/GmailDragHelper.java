package com.android.mail.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns the touch events of a pane into horizontal drags: once the finger has moved past the
 * touch slop, the callback gets the start, the distance dragged, and the end with its velocity.
 */
public class GmailDragHelper {

    public interface GmailDragHelperCallback {
        void onDragStarted();

        /**
         * @param newX the distance dragged from the touch-down point, in pixels (negative to the left)
         */
        void onDrag(float newX);

        /**
         * @param overscrolled true if the drag ended with a fling
         */
        void onDragEnded(float x, float xVelocity, boolean overscrolled);
    }

    private final GmailDragHelperCallback callback;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;

    public GmailDragHelper(Context context, GmailDragHelperCallback callback) {
        this.callback = callback;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * @param dragState     what is dragged (the caller's own state)
     * @param startPosition the x the drag starts from, or null for the touch-down point
     * @return true while a drag is in progress
     */
    public boolean processTouchEvent(MotionEvent event, int dragState, Float startPosition) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    callback.onDragStarted();
                }
                if (dragging) {
                    callback.onDrag(dx);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getXVelocity();
                    callback.onDragEnded(event.getX() - downX, velocity, Math.abs(velocity) > minFlingVelocity);
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            }
        }
        return dragging;
    }
}
