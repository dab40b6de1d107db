/*
 * Turns a single finger dragged around a fixed pivot into per-event scale and rotation deltas for
 * the listener interface of ScaleAndRotateGestureDetector. The caller sets the pivot and touch
 * radius, then feeds events to onSingleTouchEvent. A down resets the deltas and asks the listener
 * to begin, and each move compares the finger with the last accepted position. An up, a cancel, a
 * missing pivot or a second pointer ends the gesture.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Scales and rotates with one finger about a pivot (the center of the focused sticker), as when
 * its scale corner is dragged. The anchor is the finger mirrored through the pivot, so the
 * midpoint of anchor and finger stays on the pivot.
 */
public class OneTouchScaleAndRotateGestureDetector implements IBCScaleAndRotateGestureDetector {
    private final ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener listener;
    private PointF pivot;
    private final PointF anchor = new PointF();
    private final PointF last = new PointF();
    private float touchRadius;
    private float scaleFactor = 1f;
    private double rotationDegrees = 0;
    private boolean inProgress;

    public OneTouchScaleAndRotateGestureDetector(Context context, ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener listener) {
        this.listener = listener;
    }

    public void setPivot(PointF pivot) {
        // Copies the point, so later changes to the caller's PointF do not move the pivot.
        this.pivot = pivot == null ? null : new PointF(pivot.x, pivot.y);
    }

    public boolean hasPivot() {
        return pivot != null;
    }

    /**
     * The smallest distance from the pivot that is used, so a finger on the pivot does not spin
     * the sticker.
     */
    public void setTouchRadius(float touchRadius) {
        this.touchRadius = touchRadius;
    }

    public PointF computeAnchor(MotionEvent event) {
        if (pivot != null) {
            // Example: a pivot at (100,100) and a finger at (130,90) give the anchor (70,110).
            anchor.set(2f * pivot.x - event.getX(0), 2f * pivot.y - event.getY(0));
        } else {
            anchor.set(event.getX(0), event.getY(0));
        }
        return anchor;
    }

    public PointF getAnchor() {
        return anchor;
    }

    public void onSingleTouchEvent(MotionEvent event) {
        if (pivot == null || event.getPointerCount() != 1) {
            // Ends a running gesture when a second finger lands or the pivot is cleared, so the
            // listener gets its end call.
            if (inProgress) {
                inProgress = false;
                listener.onScaleAndRotateEnd(this);
            }
            return;
        }
        float x = event.getX(0);
        float y = event.getY(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(x, y);
                computeAnchor(event);
                scaleFactor = 1f;
                rotationDegrees = 0;
                inProgress = listener.onScaleAndRotateBegin(this);
                break;
            case MotionEvent.ACTION_MOVE: {
                computeAnchor(event);
                // Both distances are floored at touchRadius; with a radius of 20, moving from 10
                // to 30 px from the pivot gives a factor of 30/20 = 1.5, not 3.
                float lastDistance = Math.max(touchRadius, distance(last.x, last.y));
                float distance = Math.max(touchRadius, distance(x, y));
                scaleFactor = lastDistance > 0f ? distance / lastDistance : 1f;
                double lastAngle = Math.toDegrees(Math.atan2(last.y - pivot.y, last.x - pivot.x));
                double angle = Math.toDegrees(Math.atan2(y - pivot.y, x - pivot.x));
                rotationDegrees = angle - lastAngle;
                // Wraps the difference into -180..180, so crossing the negative x axis from 179°
                // to -179° reads as a 2° turn, not -358°.
                if (rotationDegrees > 180) {
                    rotationDegrees -= 360;
                } else if (rotationDegrees < -180) {
                    rotationDegrees += 360;
                }
                // last advances only when the listener accepts the step, so the next event
                // measures a rejected move again from the same point.
                if (inProgress && listener.onScaleAndRotate(this)) {
                    last.set(x, y);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    listener.onScaleAndRotateEnd(this);
                }
                break;
        }
    }

    private float distance(float x, float y) {
        return (float) Math.hypot(x - pivot.x, y - pivot.y);
    }

    @Override
    public float getFocusX() {
        return pivot != null ? pivot.x : 0f;
    }

    @Override
    public float getFocusY() {
        return pivot != null ? pivot.y : 0f;
    }

    @Override
    public float getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public double getRotationDegrees() {
        return rotationDegrees;
    }
}
