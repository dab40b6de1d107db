/*
 * Lays out two images side by side in a CollapsingToolbarLayout and moves, scales and fades them
 * as the parent AppBarLayout collapses. setImages fixes their sizes from a base height and aspect
 * ratios and starts a 2 second delay before the primary image is shown. updateImages recomputes
 * every transform from the current width and app bar offset, and it runs on size changes and on
 * offset changes from a listener added while attached. When the app bar's behavior is a
 * CustomBehavior, it is told how far to scroll; disableCorrection stops all updates.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.CustomBehavior;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.norvenia.stickers.utils.Utils;

public class CollapsingCompositionLayout extends CollapsingToolbarLayout {

    /**
     * Top margin of the primary image, used as the inset for all positions.
     */
    private int imageTopMargin;
    private float primaryRatio;
    private float secondaryRatio;
    private float spacing;
    /**
     * Expanded image-area height passed to setImages.
     */
    private int baseHeight;
    private ImageView primaryImage;
    private ImageView secondaryImage;
    /**
     * Last app bar offset: 0 when fully expanded, more negative as it collapses.
     */
    private int verticalOffset;
    public boolean disableCorrection;
    private AppBarLayout.OnOffsetChangedListener offsetListener;
    /**
     * Uptime in ms until which the primary image is not made visible while expanded; 0 turns the
     * delay off.
     */
    private long fadeDeadline;
    private int primaryWidth;
    private int primaryHeight;
    private int secondaryWidth;
    private int secondaryHeight;
    /**
     * Set when both images at full height fit side by side across the display width.
     */
    private boolean leftAligned;

    public CollapsingCompositionLayout(Context context) {
        super(context);
        spacing = Utils.dpToPxFloat(2.0f);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = Utils.dpToPxFloat(2.0f);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = Utils.dpToPxFloat(2.0f);
    }

    public void setImages(final ImageView primary, final ImageView secondary, final float height,
                          final float primaryRatio, final float secondaryRatio,
                          boolean leftAlignToolbarItems) {
        primaryImage = primary;
        baseHeight = (int) height;
        this.secondaryRatio = secondaryRatio;
        this.primaryRatio = primaryRatio;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) primary.getLayoutParams();
        final float primaryImageHeight = height - params.topMargin - params.bottomMargin;
        params.height = (int) primaryImageHeight;
        params.width = (int) (this.primaryRatio * primaryImageHeight);
        primaryWidth = params.width;
        primaryHeight = params.height;

        // Combined width is ratio sum × height; for example ratios 0.8 and 1.0 at height 500 give
        // 900 px, so a 1080 px display uses the left-aligned layout.
        if ((secondaryRatio + primaryRatio) * height < getResources().getDisplayMetrics().widthPixels) {
            // Primary is offset by half the secondary's width, computed from the primary's image
            // height.
            params.leftMargin = (int) (primaryImageHeight * this.secondaryRatio) / 2;
            leftAligned = true;
        }

        primary.setLayoutParams(params);
        imageTopMargin = params.topMargin;

        params = (ViewGroup.MarginLayoutParams) secondary.getLayoutParams();
        final float secondaryImageHeight = height - params.topMargin - params.bottomMargin;
        params.height = (int) secondaryImageHeight;
        params.width = (int) (secondaryImageHeight * this.secondaryRatio);
        secondaryWidth = params.width;
        secondaryHeight = params.height;

        secondary.setLayoutParams(params);
        this.secondaryImage = secondary;
        fadeDeadline = SystemClock.uptimeMillis() + 2000;
        updateImages();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImages();
    }

    public void clearFadeDeadline() {
        fadeDeadline = 0;
    }

    public void setDisableCorrection(boolean disableCorrection) {
        this.disableCorrection = disableCorrection;
    }

    // Positions, scales and fades both images for the current size and app bar offset.
    private void updateImages() {
        if (primaryImage == null || secondaryImage == null || disableCorrection) {
            return;
        }

        // Height at which both images plus three margins fit the view width, capped at baseHeight.
        // Width 1000, margin 20 and ratio sum 2 give 40 + 940/2 = 510; with baseHeight 600 that
        // gives 510.
        int primaryCollapsedHeight = Math.min(baseHeight, imageTopMargin * 2 +
                (int) ((getWidth() - imageTopMargin * 3) / (secondaryRatio + primaryRatio)));

        if (getParent() instanceof AppBarLayout) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((AppBarLayout) getParent())
                    .getLayoutParams()).getBehavior();
            if (behavior instanceof CustomBehavior) {
                ((CustomBehavior) behavior).setScrollOffset(baseHeight - primaryCollapsedHeight);
            }
        }

        // Offset at which the images reach collapsed size, never positive: -90 here.
        int scaledHeight = primaryCollapsedHeight - baseHeight;

        // Offset below which both images are hidden. Not left-aligned it is (600 - 90) / 3 - 600 =
        // -430 using integer division, and endScrollY = -90; left-aligned both are -510.
        float startScrollY = leftAligned ? -primaryCollapsedHeight :
                (baseHeight + scaledHeight)/3 - baseHeight;
        int endScrollY = leftAligned ? -primaryCollapsedHeight : scaledHeight;

        // Image height still visible at this offset, minus top and bottom insets.
        int maxVisibleHeight = baseHeight + verticalOffset - imageTopMargin*2;

        // The delay applies only while fully expanded and before the deadline.
        boolean showDelay = verticalOffset == 0 && fadeDeadline > 0
                && fadeDeadline > SystemClock.uptimeMillis();

        // Fully expanded: everything is reset to unscaled and opaque.
        if (verticalOffset >= 0) {
            if (!showDelay) {
                primaryImage.setVisibility(View.VISIBLE);
            }
            if (leftAligned) {
                secondaryImage.setVisibility(View.VISIBLE);
            }
            secondaryImage.setAlpha(1.0f);
            secondaryImage.setTranslationY(0);
            secondaryImage.setScaleX(1.0f);
            secondaryImage.setScaleY(1.0f);

            if (leftAligned) {
                float height = baseHeight + scaledHeight - imageTopMargin * 2;
                // Local widths at collapsed height, shadowing the fields, place the secondary left
                // of the primary with both centred.
                float secondaryWidth = height * secondaryRatio;
                float primaryWidth = height * primaryRatio;
                float xDelta = -imageTopMargin - spacing - primaryWidth
                        - (getWidth() - secondaryWidth - primaryWidth) / 2;
                secondaryImage.setTranslationX(xDelta);
            } else {
                // The factor offset / endScrollY - 1 is -1 at offset 0 and 0 at endScrollY, so the
                // secondary starts shifted left by three times the free width and slides in.
                secondaryImage.setTranslationX(verticalOffset < endScrollY ?
                        -imageTopMargin - spacing - primaryRatio * maxVisibleHeight :
                        (((float) verticalOffset / endScrollY) - 1f) *
                                (getWidth() - imageTopMargin * 2 - primaryWidth) * 3 -
                                imageTopMargin - spacing - primaryRatio * maxVisibleHeight);
            }

            primaryImage.setAlpha(1.0f);
            primaryImage.setScaleX(1.0f);
            primaryImage.setScaleY(1.0f);
            primaryImage.setTranslationX(0);
            primaryImage.setTranslationY(0);
        } else if (verticalOffset >= startScrollY) {

            // Pivots at the bottom-right corner so scaling shrinks toward that corner.
            primaryImage.setPivotX(primaryWidth);
            primaryImage.setPivotY(primaryHeight);

            // The first term centres the primary in the free width; the second is minus half that
            // width at offset 0, so the primary starts near the left inset and reaches the centre
            // at endScrollY.
            float primaryPosX = (int) Math.ceil((getWidth() - imageTopMargin*2 - primaryWidth)/2f) +
                    (verticalOffset < endScrollY ? 0f : (((float) verticalOffset / endScrollY) - 1f) *
                    ((getWidth() - imageTopMargin*2) - primaryWidth) / 2f);

            primaryImage.setTranslationX(primaryPosX);
            secondaryImage.setPivotX(secondaryWidth);
            secondaryImage.setPivotY(secondaryHeight);

            float primaryShiftY;
            float scale, primaryAlpha, secondaryAlpha, secondaryPosX;

            // Shrinking phase: scale follows the visible height. Offset -45 with base 600 and
            // margin 20 gives 515 / 560 ≈ 0.92.
            if (verticalOffset >= scaledHeight) {
                secondaryPosX = verticalOffset < endScrollY ?
                        -imageTopMargin - spacing - primaryRatio * maxVisibleHeight :
                        (((float) verticalOffset / endScrollY) - 1f) * (getWidth() - imageTopMargin * 2 - primaryWidth) * 3 -
                                imageTopMargin - spacing - primaryRatio * maxVisibleHeight;
                scale = (float) maxVisibleHeight / (baseHeight - imageTopMargin*2);
                primaryAlpha = 1f;
                secondaryAlpha = 1f;
                primaryShiftY = 0;
            } else {
                // Beyond collapsed size the scale stays fixed and the primary is hidden.
                float height = baseHeight + scaledHeight - imageTopMargin * 2;
                scale = (float) (scaledHeight + baseHeight - imageTopMargin*2) / (baseHeight - imageTopMargin*2);
                float secondaryWidth = height * secondaryRatio;
                float primaryWidth = height * primaryRatio;
                secondaryPosX = -imageTopMargin - spacing - primaryWidth
                        - (getWidth() - secondaryWidth - primaryWidth) / 2;
                primaryAlpha = 0;
                // The secondary fades linearly: scaledHeight -90, startScrollY -430 and offset
                // -260 give 1 - 170/340 = 0.5.
                secondaryAlpha = 1f - (scaledHeight - verticalOffset) / (scaledHeight - startScrollY);
                // Shifting down by the extra scroll keeps the images in place while the bar moves
                // up.
                primaryShiftY = scaledHeight - verticalOffset;
            }

            primaryImage.setScaleX(scale);
            primaryImage.setScaleY(scale);
            secondaryImage.setScaleX(scale);
            secondaryImage.setScaleY(scale);

            primaryImage.setTranslationY(primaryShiftY);
            secondaryImage.setTranslationY(primaryShiftY);
            secondaryImage.setTranslationX(secondaryPosX);

            primaryImage.setAlpha(primaryAlpha);
            secondaryImage.setAlpha(secondaryAlpha);

            if (!showDelay) {
                primaryImage.setVisibility(View.VISIBLE);
            }
            secondaryImage.setVisibility(View.VISIBLE);
        } else {
            primaryImage.setVisibility(View.GONE);
            secondaryImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            // One listener instance is reused so the same object is added and later removed.
            if (offsetListener == null) {
                offsetListener = new OffsetUpdateListener();
            }

            ((AppBarLayout) parent).addOnOffsetChangedListener(offsetListener);
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewParent parent = getParent();

        if (offsetListener != null && parent instanceof AppBarLayout) {
            ((AppBarLayout) parent).removeOnOffsetChangedListener(offsetListener);
        }

        super.onDetachedFromWindow();
    }

    private class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Updates run only when the offset actually changes.
            if (CollapsingCompositionLayout.this.verticalOffset != verticalOffset) {
                CollapsingCompositionLayout.this.verticalOffset = verticalOffset;
                updateImages();
            }
        }
    }
}
