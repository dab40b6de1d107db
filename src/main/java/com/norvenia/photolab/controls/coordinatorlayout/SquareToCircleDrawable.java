/*
 * A ShapeDrawable that morphs between a rounded square filling its bounds and a circle of radius
 * 28 dp centred in them, driven by a progress value from 0 to 1 held in its shape. setProgress
 * only picks a target, square below 0.5 and circle from 0.5 up, then animates the shape's progress
 * toward that target over 200 ms and redraws on each frame. The shape's draw reads that progress
 * to shrink and round its rectangle. setOutlineView installs an outline provider that reads the
 * same progress, so the view gets an oval outline, and with it a shadow, only past the halfway
 * point.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Interpolator;

import com.norvenia.photolab.utils.Utils;

public class SquareToCircleDrawable extends ShapeDrawable {
    private final Interpolator interpolator = new FastOutSlowInInterpolator();
    private ValueAnimator animator;
    /**
     * The last chosen target. An animation starts only when the target flips, so repeated calls on
     * the same side of 0.5 return false and do nothing.
     */
    private boolean isSquare = true;

    public SquareToCircleDrawable(Context context) {
        super(new SquareToCircleShape(context));
    }

    public void setOutlineView(final View view) {
        ((SquareToCircleShape) getShape()).applyOutline(view);
    }

    /**
     * @return true - means drawable state was changed
     */
    public boolean setProgress(float progress) {
        boolean newIsSquare = progress < .5f;

        if(isSquare != newIsSquare) {
            isSquare = newIsSquare;

            // A running animation is cancelled, and the new one starts from the shape's current
            // progress, so reversing midway continues from where the shape is instead of jumping.
            if(animator != null && animator.isRunning()) {
                animator.cancel();
            }

            animator = ValueAnimator.ofFloat(((SquareToCircleShape) getShape()).progress, newIsSquare ? 0f : 1f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float newVal = (float) valueAnimator.getAnimatedValue();
                    // Skips the redraw when the animated value has not changed.
                    if (((SquareToCircleShape) getShape()).progress != newVal) {
                        ((SquareToCircleShape) getShape()).progress = (float) valueAnimator.getAnimatedValue();
                        invalidateSelf();
                    }
                }
            });

            animator.setInterpolator(interpolator);
            animator.setDuration(200L);
            animator.start();
            return true;
        }
        return false;
    }

    private static class SquareToCircleShape extends Shape {
        private RectF bounds = new RectF();
        private float insetRadius;
        /**
         * The animated value; the outer drawable's animator writes it, and both draw and the
         * outline provider read it.
         */
        private float progress;

        public SquareToCircleShape(Context context) {
            insetRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, context.getResources().getDisplayMetrics());
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // A clamped copy used for the corner radius; the inset below is clamped on its own.
            float p = Math.min(1f, Math.max(0f, progress));

            bounds.set(0, 0, getWidth(), getHeight());

            // Example: 100×100 px bounds with a 28 px radius give an inset of 22. At progress 0.5
            // each side moves in 11, leaving 78×78 with corners of 19.5; at 1 it leaves 56×56 with
            // corners of 28, which is a circle.
            float inset = (Math.min(getWidth(), getHeight()) / 2f) - insetRadius,
                    xInset = Math.min(inset, Math.max(0, progress * inset)),
                    yInset = xInset;

            bounds.inset(xInset, yInset);

            float curveX = p * Math.min(bounds.width(), bounds.height()) / 2f;
            float curveY = curveX;
            canvas.drawRoundRect(bounds, curveX, curveY, paint);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void applyOutline(final View view) {
            // The outline is installed only on Lollipop and later and a view is given.
            if (Utils.hasLollipop() && view != null) {
                view.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // round to circle
                        if(progress > .5f) {
                            bounds.set(0, 0, getWidth(), getHeight());

                            float inset = (Math.min(getWidth(), getHeight()) / 2f) - insetRadius,
                                    xInset = Math.min(inset, Math.max(0, progress * inset)),
                                    yInset = xInset;

                            bounds.inset(xInset, yInset);
                            // The outline is the final circle of radius insetRadius around the
                            // centre, not the in-between shape being drawn.
                            outline.setOval((int) (getWidth() / 2f - insetRadius), (int) (getHeight() / 2f - insetRadius), (int) (getWidth() / 2f + insetRadius), (int) (getHeight() / 2f + insetRadius));
                        } else {
                            // At or below halfway the outline is empty, so the view casts no
                            // shadow.
                            outline.setEmpty();//no shadow
                        }
                    }
                });
            }
        }
    }
}
