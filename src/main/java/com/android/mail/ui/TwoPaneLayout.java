package com.android.mail.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.norvenia.stickers.R;

import java.util.ArrayList;
import java.util.List;

public class TwoPaneLayout extends FrameLayout implements GmailDragHelper.GmailDragHelperCallback {

    private final List<Runnable> pendingRunnables = new ArrayList<Runnable>();
    private final PaneAnimationListener animationListener = new PaneAnimationListener();

    private final ValueAnimator.AnimatorUpdateListener offsetUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int position = (int) ViewCompat.getX(groupContainer);
                    // The repainted strip is twice the shadow width drawn in dispatchDraw, so it
                    // also covers the shadow's spot after a move of up to one shadow width.
                    invalidate(position - (2 * shadowWidth), 0, position, getBottom());
                    dispatchDragProgress();
                }
            };

    /**
     * The width of the drawer in the mini state that displays only icons.
     */
    private final int miniDrawerWidth;

    /**
     * The width of the drawer in the open state that includes both the icons and the labels.
     */
    private final int openDrawerWidth;

    /**
     * The extra distance between the mini width and the open width.
     */
    private final int slideRange;

    /**
     * The interpolator used for animating the group pane.
     */
    private final Interpolator slideInterpolator;

    /**
     * The scale used for calculating the content pane width.
     */
    private final double widthScale;

    /**
     * The drawable used to represent the drop shadow between the content pane and the drawer.
     */
    private final Drawable shadowDrawable;

    /**
     * The width of the shadow drawable.
     */
    private final int shadowWidth;

    /**
     * The left edge of the drawer in pixels
     */
    private int drawerLeft;

    /**
     * The right edge of the drawer in pixels
     */
    private int drawerRight;

    /**
     * The left edge of the group pane in pixels
     */
    private int groupLeft;

    /**
     * The right edge of the group pane in pixels
     */
    private int groupRight;

    /**
     * Handles the drag gestures on the panes.
     */
    private final GmailDragHelper dragHelper;

    /**
     * The drawer view.
     */
    private View drawer;

    /**
     * The container of the group pane.
     */
    private View groupContainer;

    /**
     * Whether or not a drag event is being intercepted and processed separately.
     */
    private boolean interceptingDrag;

    /**
     * The start position handed to the drag helper, or null if there is none.
     */
    private Float dragStartPosition;

    /**
     * What is being dragged: 0 for the drawer, 1 for the group pane.
     */
    private int dragState;

    private Activity activity;

    private DrawerListener drawerListener;

    public TwoPaneLayout(Context context) {
        this(context, null);
    }

    public TwoPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources resources = getResources();
        miniDrawerWidth = resources.getDimensionPixelSize(R.dimen.stckr_two_pane_drawer_width_mini);
        openDrawerWidth = resources.getDimensionPixelSize(R.dimen.stckr_two_pane_drawer_width_open);
        // Every drag fraction and listener offset is divided by this, so open and mini widths must
        // differ.
        slideRange = openDrawerWidth - miniDrawerWidth;
        slideInterpolator = new DecelerateInterpolator(1.5f);
        widthScale = 1f;
        shadowDrawable = getResources().getDrawable(R.drawable.stckr_ic_vertical_shadow_start_4dp);
        shadowWidth = shadowDrawable.getMinimumWidth();
        dragHelper = new GmailDragHelper(context, this);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        final int position = (int) ViewCompat.getX(groupContainer);
        // Drawn after the children so the shadow sits over them, ending at the group pane's edge.
        // Needs onFinishInflate to have found groupContainer.
        shadowDrawable.setBounds(position - shadowWidth, 0, position, groupContainer.getBottom());
        shadowDrawable.draw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain both ids; onLayout and dispatchDraw dereference these views
        // without checks.
        drawer = findViewById(R.id.drawer);
        groupContainer = findViewById(R.id.group_container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before super so the new group width is in the layout params for this measure pass.
        // It only changes when the width differs from the last measured one.
        setupPaneWidths(MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout the panes.
        if (changed) {
            layoutPanes(getMeasuredWidth());
            runPendingRunnables();
        }
        final int height = getMeasuredHeight();
        drawer.layout(drawerLeft, 0, drawerRight, height);
        groupContainer.layout(groupLeft, 0, groupRight, height);
    }

    private void setupPaneWidths(int measuredWidth) {
        if (measuredWidth != getMeasuredWidth()) {
            setPaneWidth(groupContainer, computeContentWidth(measuredWidth));
        }
    }

    private void layoutPanes(int totalWidth) {
        final int drawerPeek = miniDrawerWidth;
        final int groupPeek = getPaneWidth(groupContainer);
        drawerLeft = 0;
        // The group pane starts after the mini drawer width, so that strip of the drawer always
        // shows beside it.
        groupLeft = drawerPeek;
        drawerRight = drawerLeft + openDrawerWidth;
        groupRight = groupLeft + groupPeek;
    }

    // The main entry point for opening and closing the drawer.
    public void setDrawerClosed(boolean closed) {
        int endPosition = 0;
        if (!closed) {
            endPosition = slideRange;
        }
        setPanePosition(endPosition, true);
    }

    private void setPanePosition(float offset, boolean animate) {
        if (animate) {
            animatePanePosition(offset);
        } else {
            ViewCompat.setTranslationX(groupContainer, offset);
            dispatchDragProgress();
        }
    }

    private void animatePanePosition(float dest) {
        ValueAnimator animator;
        final float offset = ViewCompat.getTranslationX(groupContainer);
        animator = ValueAnimator.ofFloat(offset, dest).setDuration(300L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewCompat.setTranslationX(groupContainer, ((Float) animation.getAnimatedValue()).floatValue());
                offsetUpdateListener.onAnimationUpdate(animation);
            }
        });
        animator.setInterpolator(slideInterpolator);
        animator.addListener(animationListener);
        animator.start();
    }

    /**
     * Run the pending operations that are dependent on a new layout.
     */
    private void runPendingRunnables() {
        // isDestroyed exists only from API 17, so older versions check only that an activity was
        // set. Without setActivity nothing queued ever runs.
        if (activity != null && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
            for (Runnable r : pendingRunnables) {
                r.run();
            }
            pendingRunnables.clear();
            invalidate((int) ViewCompat.getX(drawer), 0,
                    (int) ViewCompat.getX(groupContainer), getBottom());
        }
    }

    private class PaneAnimationListener extends AnimatorListenerAdapter implements Runnable {
        @Override
        public void onAnimationStart(Animator animator) {
            // Before KitKat a second 300 ms animator, matching the slide duration, re-runs the
            // invalidation and progress dispatch on each frame.
            if (!isKitKatOrLater()) {
                final ValueAnimator offsetAnimator = ValueAnimator
                        .ofFloat(0f, 1f);
                offsetAnimator
                        .setDuration(300L)
                        .addUpdateListener(offsetUpdateListener);
                offsetAnimator.start();
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            runPendingRunnables();
        }

        @Override
        public void run() {
            runPendingRunnables();
        }
    }

    @Override
    public void onDrag(float newX) {
        // With slideRange 200 in drawer state, newX 50 gives 0.25 and a pane position of 50.
        final float drawerOffset = computeDragFraction(newX);
        setPanePosition(slideRange * drawerOffset, false);

        onDragProgress(drawerOffset);
        invalidate((int) ViewCompat.getX(drawer), 0, (int) ViewCompat.getX(groupContainer), getBottom());
    }

    @Override
    public void onDragStarted() {
    }

    @Override
    public void onDragEnded(float x, float xVelocity, boolean overscrolled) {
        boolean closed;
        if (overscrolled) {
            // On overscroll only the direction counts: leftward velocity closes. Otherwise the
            // drawer closes when less than half the range is covered.
            closed = xVelocity < 0;
        } else {
            closed = computeDragFraction(x) < 0.5f;
        }
        setDrawerClosed(closed);
    }

    private float computeDragFraction(float newX) {
        float drawerOffset;
        if (dragState == 0) {
            // Group state shifts newX by one range, so -slideRange..0 maps to 0..1. With
            // slideRange 200, -50 gives 0.75. If slideRange is 0 the result is infinite or NaN,
            // and NaN passes both clamps unchanged.
            drawerOffset = (newX) / (slideRange);
        } else {
            drawerOffset = (newX + slideRange) / (slideRange);
        }

        if (drawerOffset < 0) {
            drawerOffset = 0f;
        } else if (drawerOffset > 1) {
            drawerOffset = 1f;
        }
        return drawerOffset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drag state is chosen only on ACTION_DOWN; later events reuse it. The group pane
                // is draggable once it is fully at slideRange or past 30% of it, and only when the
                // touch lands within its horizontal bounds.
                if (isPanePartlyOpen() && (isDrawerFullyOpen()
                        || ViewCompat.getTranslationX(groupContainer) > slideRange * 0.3f)) {
                    final float groupLeftEdge = ViewCompat.getX(groupContainer);
                    final float groupRightEdge = groupLeftEdge + groupContainer.getWidth();
                    interceptingDrag = x >= groupLeftEdge && x <= groupRightEdge;
                    // A start position goes to the helper only below half the range.
                    if (ViewCompat.getTranslationX(groupContainer) < slideRange * 0.5f) {
                        dragStartPosition = ViewCompat.getTranslationX(groupContainer);
                    } else {
                        dragStartPosition = null;
                    }
                    dragState = 1;
                } else {
                    final float drawerLeftEdge = ViewCompat.getX(drawer);
                    final float drawerRightEdge = drawerLeftEdge + miniDrawerWidth;
                    // Otherwise only touches inside the mini drawer strip start a drag.
                    interceptingDrag = x >= drawerLeftEdge && x <= drawerRightEdge;
                    dragState = 0;
                    dragStartPosition = Float.valueOf((float) drawerLeft + miniDrawerWidth);
                }
                break;
        }
        return interceptingDrag && dragHelper.processTouchEvent(event, dragState, dragStartPosition);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a drag is intercepted, every event goes to the helper and is consumed, whatever the
        // helper returns.
        if (interceptingDrag) {
            dragHelper.processTouchEvent(event, dragState, dragStartPosition);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private int computeContentWidth(int totalWidth) {
        // With a scale of 1 this is the width left beside the mini drawer: 1080 - 72 = 1008.
        return (int) ((totalWidth - miniDrawerWidth) * widthScale);
    }

    private int getPaneWidth(View view) {
        // Before setupPaneWidths sets a pixel width, this may be MATCH_PARENT or WRAP_CONTENT,
        // both negative.
        return view.getLayoutParams().width;
    }

    private void setPaneWidth(View view, int pixelWidth) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Skipped when unchanged, since setLayoutParams requests a new layout and this runs from
        // onMeasure.
        if (params.width != pixelWidth) {
            params.width = pixelWidth;
            view.setLayoutParams(params);
        }
    }

    /**
     * @return <code>true</code> if running on KitKat or later.
     */
    public static boolean isKitKatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    /**
     * Return whether or not the pane is partially open in either the drawer or group pane state.
     *
     * @return <code>true</code> if any part of the pane is open, <code>false</code> otherwise
     */
    private boolean isPanePartlyOpen() {
        return ViewCompat.getTranslationX(groupContainer) != 0;
    }

    /**
     * Returns whether or not the slideable pane is fully open.
     *
     * @return <code>true</code> if the slideable pane is fully open, <code>false</code> otherwise.
     */
    public boolean isDrawerFullyOpen() {
        return ViewCompat.getTranslationX(groupContainer) == slideRange;
    }

    private void onDragProgress(float drawerOffset) {
        dispatchDragProgress();
    }

    /**
     * Check the current drawer offset and notify the listener if set.
     */
    private void dispatchDragProgress() {
        if (drawerListener != null) {
            // Distance past groupLeft as a fraction of the range, clamped to 0..1. groupLeft 72,
            // slideRange 200 and position 172 give 0.5.
            float offset = ((float) (int) ViewCompat.getX(groupContainer) - groupLeft) / slideRange;
            if (offset < 0) {
                offset = 0f;
            } else if (offset > 1) {
                offset = 1f;
            }

            drawerListener.onDrawerSlide(offset);

            // A full redraw happens only at the fully slid end.
            if (offset == 1) {
                invalidate();
            }
        }
    }

    public void closeDrawer() {
        setDrawerClosed(true);
    }

    /**
     * Interface to be notified about drawer interactions. Use it to track when the drawer
     * is fully open, fully closed or what the offset is while it is being dragged.
     */
    public interface DrawerListener {
        public void onDrawerSlide(float slideOffset);
    }

    /**
     * Sets the drawer listener for tracking the offset.
     */
    public void setDrawerListener(DrawerListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState here; a closed drawer leaves the
        // position untouched.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        if (savedState.drawerOpen) {
            setPanePosition(slideRange, false);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.drawerOpen = isDrawerFullyOpen();
        return savedState;
    }

    /**
     * The saved state for the slideable pane.
     */
    protected static class SavedState extends BaseSavedState {
        boolean drawerOpen = false;

        public SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: superclass state first, then this
            // flag as 1 or 0.
            drawerOpen = (in.readInt() == 1);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(drawerOpen ? 1 : 0);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
