package com.norvenia.stickers.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.LinkedList;

/**
 * Detects a two-pointer gesture and reports both scale and rotation relative to mStartEvent. A
 * running score classifies each move as mainly scale or mainly rotation, and the other component
 * is then reported as neutral.
 */
public class ScaleAndRotateGestureDetector implements IBCScaleAndRotateGestureDetector {
    public static final String TAG = ScaleAndRotateGestureDetector.class.getName();

    /**
     * The listener for receiving notifications when gestures occur.
     * <p/>
     * An application will receive events in the following order:
     * <ul>
     * <li>One {@link OnScaleAndRotateGestureListener#onScaleAndRotateBegin(IBCScaleAndRotateGestureDetector)}
     * <li>Zero or more {@link OnScaleAndRotateGestureListener#onScaleAndRotate(IBCScaleAndRotateGestureDetector)}
     * <li>One {@link OnScaleAndRotateGestureListener#onScaleAndRotateEnd(IBCScaleAndRotateGestureDetector)}
     * </ul>
     */
    public interface OnScaleAndRotateGestureListener {
        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         *         as handled. If an event was not handled, the detector
         *         will continue to accumulate movement until an event is
         *         handled. This can be useful if an application, for example,
         *         only wants to update scaling factors if the change is
         *         greater than 0.01.
         */
        boolean onScaleAndRotate(IBCScaleAndRotateGestureDetector detector);

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         *         this gesture. For example, if a gesture is beginning
         *         with a focal point outside of a region where it makes
         *         sense, onScaleAndRotateBegin() may return false to ignore the
         *         rest of the gesture.
         */
        boolean onScaleAndRotateBegin(IBCScaleAndRotateGestureDetector detector);

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p/>
         * Once a scale has ended, {@link ScaleAndRotateGestureDetector#getFocusX()}
         * and {@link ScaleAndRotateGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        void onScaleAndRotateEnd(IBCScaleAndRotateGestureDetector detector);
    }

    /**
     * UNSPECIFIED lasts until the first classified move, so until then both scale factor and
     * rotation are reported unchanged.
     */
    private static enum Gesture {UNSPECIFIED, SCALE, ROTATE}

    private final Context mContext;
    private final OnScaleAndRotateGestureListener mListener;

    /**
     * A pointer closer than this to any screen edge, in raw screen pixels, cannot start a gesture.
     */
    private final float mEdgeSlop;

    private float mCurrSpan;
    private float mStartSpan;

    private float mCurrVectorX;
    private float mCurrVectorY;
    private float mStartVectorX;
    private float mStartVectorY;

    private double mCurrAngle;
    private double mStartAngle;

    private float mFocusX;
    private float mFocusY;

    private float mMaxX;
    private float mMaxY;

    private boolean mEdgeTouched;
    private boolean mInProgress;

    private float mScaleFactor;

    private float mCurrPressure;
    private float mStartPressure;

    private long mTimeDelta;

    private Gesture mGesture;
    /**
     * Holds the most recent classification scores. mScoreSum is their running sum, so classifying
     * a move does not need to walk the list.
     */
    private LinkedList<Double> mScoreHistory = new LinkedList<Double>();
    private double mScoreSum;

    private MotionEvent mCurrEvent;
    private MotionEvent mStartEvent;

    public ScaleAndRotateGestureDetector(Context context, OnScaleAndRotateGestureListener listener) {
        final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        mContext = context;
        mListener = listener;
        mEdgeSlop = viewConfiguration.getScaledEdgeSlop();
    }

    /**
     * Accepts MotionEvents and dispatches events to a {@link OnScaleAndRotateGestureListener}
     * when appropriate.
     * <p/>
     * <p>Applications should pass a complete and consistent event stream to this method.
     * A complete and consistent event stream involves all MotionEvents from the initial
     * ACTION_DOWN to the final ACTION_UP or ACTION_CANCEL.</p>
     *
     * @param event The event to process
     * @return true if the event was processed and the detector wants to receive the
     *         rest of the MotionEvents in this event stream.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            final int action = event.getAction();
            // While no gesture is running, events are only watched for two pointers that are both
            // clear of the edge band.
            if (!mInProgress) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                        // The edge limits are recomputed on every new second pointer, so a change
                        // in display size or orientation is picked up.
                        mMaxX = metrics.widthPixels - mEdgeSlop;
                        mMaxY = metrics.heightPixels - mEdgeSlop;
                        // Be paranoid in case we missed an event
                        reset();

                        // mStartEvent must be set before updateGestureState, which reads it as the
                        // previous event. Start and current are the same event here, so the span
                        // ratio is 1 and the angle change is 0.
                        mStartEvent = MotionEvent.obtain(event);
                        mTimeDelta = 0;

                        updateGestureState(event);

                        {
                            final float edgeSlop = mEdgeSlop;
                            final float maxX = mMaxX, maxY = mMaxY;

                            final float x0 = event.getRawX();
                            final float y0 = event.getRawY();

                            // Raw coordinates are read for pointer 0 only. Pointer 1's raw
                            // position is derived from the same window offset.
                            final float x1 = getRawPointerX(event, 1);
                            final float y1 = getRawPointerY(event, 1);

                            boolean p0sloppy = x0 < edgeSlop || y0 < edgeSlop
                                    || x0 > maxX || y0 > maxY;
                            boolean p1sloppy = x1 < edgeSlop || y1 < edgeSlop
                                    || x1 > maxX || y1 > maxY;

                            // Both pointers in the band leaves the focus at -1,-1. One pointer in
                            // the band makes the focus follow the other. mEdgeTouched makes
                            // ACTION_MOVE repeat this check until both pointers are clear.
                            if (p0sloppy && p1sloppy) {
                                mFocusX = -1;
                                mFocusY = -1;
                                mEdgeTouched = true;
                            } else if (p0sloppy) {
                                mFocusX = event.getX(1);
                                mFocusY = event.getY(1);
                                mEdgeTouched = true;
                            } else if (p1sloppy) {
                                mFocusX = event.getX(0);
                                mFocusY = event.getY(0);
                                mEdgeTouched = true;
                            } else {
                                mInProgress = mListener.onScaleAndRotateBegin(this);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        if (mEdgeTouched) {
                            // If pointer index 0 goes up, the focus moves to pointer 1; otherwise
                            // it moves to pointer 0.
                            boolean pointerUp = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0;
                            mFocusX = event.getX(pointerUp ? 1 : 0);
                            mFocusY = event.getY(pointerUp ? 1 : 0);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (mEdgeTouched) {
                            final float edgeSlop = mEdgeSlop;
                            final float maxX = mMaxX, maxY = mMaxY;

                            final float x0 = event.getRawX();
                            final float y0 = event.getRawY();

                            final float x1 = getRawPointerX(event, 1);
                            final float y1 = getRawPointerY(event, 1);

                            boolean p0edge = x0 < edgeSlop || y0 < edgeSlop
                                    || x0 > maxX || y0 > maxY;
                            boolean p1edge = x1 < edgeSlop || y1 < edgeSlop
                                    || x1 > maxX || y1 > maxY;

                            if (p0edge && p1edge) {
                                mFocusX = -1;
                                mFocusY = -1;
                            } else if (p0edge) {
                                mFocusX = event.getX(1);
                                mFocusY = event.getY(1);
                            } else if (p1edge) {
                                mFocusX = event.getX(0);
                                mFocusY = event.getY(0);
                            } else {
                                // Begin is reported only once, on the first move with both
                                // pointers clear. Scale and angle are still measured from the
                                // original POINTER_DOWN event.
                                mEdgeTouched = false;
                                mInProgress = mListener.onScaleAndRotateBegin(this);
                            }
                        }
                        break;
                    }
                }
            } else {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE: {
                        updateGestureState(event);
                        // A move is skipped when the summed pressure falls to 67% of the start
                        // pressure or below. For example, start 1.0 and current 0.6 gives 0.6, so
                        // the move is skipped. A zero start pressure gives Infinity, or NaN if
                        // both are zero, and NaN never passes.
                        if (mCurrPressure / mStartPressure > 0.67F) {
                            mGesture = classifyGesture();
                            // When the listener handles the move, the start event advances to this
                            // event, so the next factor and angle are incremental. When it does
                            // not, change keeps accumulating from the older start.
                            if (mListener.onScaleAndRotate(this)) {
                                mStartEvent.recycle();
                                mStartEvent = MotionEvent.obtain(event);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        updateGestureState(event);
                        final boolean pointerUp = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0;
                        // This is set after updateGestureState so that onScaleAndRotateEnd sees
                        // the focus of the remaining pointer, not the midpoint.
                        mFocusX = event.getX(pointerUp ? 1 : 0);
                        mFocusY = event.getY(pointerUp ? 1 : 0);
                    }
                    // ACTION_POINTER_UP has no break and falls through to here, so lifting either
                    // pointer ends the gesture and resets state.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        if (!mEdgeTouched) {
                            mListener.onScaleAndRotateEnd(this);
                        }
                        reset();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as an event with fewer than two pointers, drops the gesture.
            // onScaleAndRotateEnd is not called on this path.
            reset();
        }

        // Always true, so the caller keeps delivering the rest of the stream.
        return true;
    }

    /**
     * This assumes one window-to-screen offset applies to every pointer. Example: rawX 500 and
     * getX 100 give an offset of 400, so pointer 1 at x 250 is at raw 650.
     */
    private static float getRawPointerX(MotionEvent event, int pointerId) {
        return event.getRawX() - event.getX() + event.getX(pointerId);
    }

    private static float getRawPointerY(MotionEvent event, int pointerId) {
        return event.getRawY() - event.getY() + event.getY(pointerId);
    }

    /**
     * Compares pointers 0 and 1 of the event with those of mStartEvent. Both events need at least
     * two pointers, and mStartEvent must be non-null.
     */
    private void updateGestureState(MotionEvent event) {
        if (mCurrEvent != null) {
            mCurrEvent.recycle();
        }
        mCurrEvent = MotionEvent.obtain(event);

        // -1 marks the lazily computed span and factor values as stale. A real span is never
        // negative, so the getters recompute them on the next call.
        mCurrSpan = mStartSpan = mScaleFactor = -1;

        final MotionEvent prev = mStartEvent;

        final float px0 = prev.getX(0);
        final float py0 = prev.getY(0);
        final float px1 = prev.getX(1);
        final float py1 = prev.getY(1);
        final float cx0 = event.getX(0);
        final float cy0 = event.getY(0);
        final float cx1 = event.getX(1);
        final float cy1 = event.getY(1);

        final float pvx = px1 - px0;
        final float pvy = py1 - py0;
        final float cvx = cx1 - cx0;
        final float cvy = cy1 - cy0;
        mStartVectorX = pvx;
        mStartVectorY = pvy;
        mCurrVectorX = cvx;
        mCurrVectorY = cvy;

        // Angles are in radians in (-π, π]. The reported rotation is their difference, wrapped
        // into (-180, 180] degrees.
        mStartAngle = Math.atan2(pvy, pvx);
        mCurrAngle = Math.atan2(cvy, cvx);

        // The focus is the midpoint of the two pointers. For example, (100,200) and (300,400) give
        // (200,300).
        mFocusX = cx0 + cvx * 0.5f;
        mFocusY = cy0 + cvy * 0.5f;
        mTimeDelta = event.getEventTime() - prev.getEventTime();

        mCurrPressure = event.getPressure(0) + event.getPressure(1);
        mStartPressure = prev.getPressure(0) + prev.getPressure(1);

    }

    private void reset() {
        if (mStartEvent != null) {
            mStartEvent.recycle();
            mStartEvent = null;
        }
        if (mCurrEvent != null) {
            mCurrEvent.recycle();
            mCurrEvent = null;
        }
        mEdgeTouched = false;
        mInProgress = false;
        mGesture = Gesture.UNSPECIFIED;
        mScoreHistory.clear();
        mScoreSum = 0;
    }

    /**
     * Returns {@code true} if a scale gesture is in progress.
     */
    public boolean isInProgress() {
        return mInProgress;
    }

    /**
     * Get the X coordinate of the current gesture's focal point.
     * If a gesture is in progress, the focal point is between
     * each of the pointers forming the gesture.
     * <p/>
     * If {@link #isInProgress()} would return false, the result of this
     * function is undefined.
     *
     * @return X coordinate of the focal point in pixels.
     */
    @Override
    public float getFocusX() {
        return mFocusX;
    }

    /**
     * Get the Y coordinate of the current gesture's focal point.
     * If a gesture is in progress, the focal point is between
     * each of the pointers forming the gesture.
     * <p/>
     * If {@link #isInProgress()} would return false, the result of this
     * function is undefined.
     *
     * @return Y coordinate of the focal point in pixels.
     */
    @Override
    public float getFocusY() {
        return mFocusY;
    }

    /**
     * Return the current distance (span) between the pointers forming the gesture.
     * If a gesture is in progress, this is the span of the events causing it.
     * Otherwise this is the current span between the pointers on the screen.
     * <p/>
     * If no gesture is in progress, the result of this function is undefined.
     *
     * @return Distance between pointers in pixels.
     */
    @SuppressLint("FloatMath")
    public float getCurrentSpan() {
        if (mCurrSpan == -1) {
            final float cvx = mCurrVectorX;
            final float cvy = mCurrVectorY;
            mCurrSpan = (float) Math.sqrt(cvx*cvx + cvy*cvy);
        }
        return mCurrSpan;
    }

    /**
     * Return the previous canonical distance between the pointers forming the gesture.
     * If a gesture is in progress, this is the span prior to the last span.
     * Otherwise this is the current span between the pointers on the screen.
     * <p/>
     * If no gesture is in progress, the result of this function is undefined.
     *
     * @return Previous distance between pointers in pixels.
     */
    @SuppressLint("FloatMath")
    public float getStartSpan() {
        if (mStartSpan == -1) {
            final float pvx = mStartVectorX;
            final float pvy = mStartVectorY;
            mStartSpan = (float) Math.sqrt(pvx*pvx + pvy*pvy);
        }
        return mStartSpan;
    }

    /**
     * Return the scaling factor from the previous scale event to the current
     * event. This value is defined as
     * ({@link #getCurrentSpan()} / {@link #getStartSpan()}).
     * <p/>
     * If a gesture is in progress, this is the scaling factor caused by
     * the current event. Otherwise, if no gesture is in progress, this is
     * the scaling factor until the scale gesture would start.
     *
     * @return The current scaling factor.
     */
    @Override
    public float getScaleFactor() {
        if (mScaleFactor == -1) {
            // A zero start span, with both pointers at one point, makes this Infinity or NaN under
            // float division.
            mScaleFactor = getCurrentSpan() / getStartSpan();
        }
        // Once the move is classified as rotation, scale is reported as 1 so that only the angle
        // is applied.
        return mGesture == Gesture.ROTATE ? 1f : mScaleFactor;
    }

    public double getCurrentAngle() {
        return Math.toDegrees(mCurrAngle);
    }

    public double getStartAngle() {
        return Math.toDegrees(mStartAngle);
    }

    @Override
    public double getRotationDegrees() {
        // Once the move is classified as scale, rotation is reported as 0.
        return mGesture == Gesture.SCALE ? 0 : getAngleDelta();
    }

    private double getAngleDelta() {
        double delta = getCurrentAngle() - getStartAngle();
        if (delta > 180) {
            delta -= 360;
        } else if (delta <= -180) {
            delta += 360;
        }
        return delta;
    }

    private Gesture classifyGesture() {
        // The score is the angle change in degrees minus 100 times the relative span change. For
        // example, a 10° turn while the span goes from 200 to 210 scores 10 - 5 = 5, which leans
        // toward rotation.
        double score = Math.abs(getAngleDelta()) - 100f * Math.abs(1 - getCurrentSpan() / getStartSpan());

        // The list is trimmed before adding, so it never holds more than 31 scores.
        if (mScoreHistory.size() > 30) {
            double start = mScoreHistory.removeFirst();
            mScoreSum -= start;
        }
        mScoreSum += score;
        mScoreHistory.addLast(score);

        // A positive sum over recent moves means rotation; zero or below means scale.
        return mScoreSum > 0 ? Gesture.ROTATE : Gesture.SCALE;
    }
}
