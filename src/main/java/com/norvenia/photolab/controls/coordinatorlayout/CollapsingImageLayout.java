/*
 * Sizes one image in a CollapsingToolbarLayout from a height and aspect ratio, and hides it
 * whenever the parent AppBarLayout is scrolled away from fully expanded. An offset listener is
 * added to the AppBarLayout parent on attach and removed on detach, and it toggles visibility only
 * when the expanded state flips.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class CollapsingImageLayout extends CollapsingToolbarLayout {

    private ImageView image;
    private int imageHeight;
    private boolean imageVisible = true;
    private AppBarLayout.OnOffsetChangedListener offsetListener;

    public CollapsingImageLayout(Context context) {
        super(context);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImage(final ImageView primary, final float height, final float ratio) {
        // A repeat call with the same view and height is ignored, even when only the ratio
        // differs.
        if (image == primary && imageHeight == (int)height) {
            return;
        }

        image = primary;
        imageHeight = (int) height;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) primary.getLayoutParams();
        // Height minus vertical margins sets both sizes: height 300 with margins 20 and 20 gives
        // 260, and ratio 0.75 gives width 195.
        final float primaryImageHeight = height - params.topMargin - params.bottomMargin;
        params.height = (int) primaryImageHeight;
        params.width = (int) (primaryImageHeight * ratio);

        primary.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void updateVisibility() {
        if(image != null) {
            // INVISIBLE keeps the image's space, so hiding it does not change the layout.
            image.setVisibility(imageVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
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

        // Removal uses the instance created on attach.
        if (offsetListener != null && parent instanceof AppBarLayout) {
            ((AppBarLayout) parent).removeOnOffsetChangedListener(offsetListener);
        }

        super.onDetachedFromWindow();
    }

    private class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Only offset 0 or above counts as expanded, so any scroll hides the image.
            boolean show = verticalOffset >= 0;
            if (show != imageVisible) {
                imageVisible = show;
                updateVisibility();
            }
        }
    }
}
