/*
 * Displays a sticker canvas with corner badges (lock at top right, new at top left) drawn over the
 * image area. It offers lookup and counting helpers over the inherited sticker collection, and
 * nudges a sticker away from others that share its exact center. Static helpers check a
 * saved-state Bundle for stickers and build a listener that moves a floating action button so its
 * center sits on the edge of the image padding whenever that padding changes. attachFab wires that
 * listener using dimension resources. disableStateRestore only has effect if it is called before
 * state restoration.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.stickers.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CollageView extends StickersImageView {

    private Drawable lockIcon;
    private Drawable newIcon;
    private boolean restoreDisabled;
    private Rect paddingRect;
    private Rect boundsRect;

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        restoreDisabled = false;
        paddingRect = new Rect();
        boundsRect = new Rect();
    }

    public CollageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        restoreDisabled = false;
        paddingRect = new Rect();
        boundsRect = new Rect();
    }

    public CollageView(Context context) {
        super(context);
        restoreDisabled = false;
        paddingRect = new Rect();
        boundsRect = new Rect();
    }

    /**
     * -1 signals that the image size is not yet known; otherwise the result is width over height,
     * e.g. 800x600 gives 1.333.
     */
    public float getRatio() {
        if (imageWidth > 0 && imageHeight > 0)
            return (float) imageWidth / (float) imageHeight;
        return -1f;
    }

    /**
     * Walks the sticker collection from its last element to its first.
     */
    public Iterator<StickerDrawable> getStickersIterator() {
        return getStickers().descendingIterator();
    }

    /**
     * Only the first element of the collection is checked, so a watermark held anywhere else is
     * not found.
     */
    public WatermarkStickerDrawable getWatermarkSticker() {
        if (getStickers().size() > 0) {
            StickerDrawable sticker = getStickers().first();
            if (sticker instanceof WatermarkStickerDrawable)
                return (WatermarkStickerDrawable) sticker;
        }
        return null;
    }

    public Uri getCurrentWatermark() {
        WatermarkStickerDrawable sticker = getWatermarkSticker();
        return sticker != null ? sticker.getUri() : null;
    }

    public void setLockIconDrawable(Drawable lockIcon) {
        this.lockIcon = lockIcon;
    }

    public void setNewIconDrawable(Drawable newIcon) {
        this.newIcon = newIcon;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Badges are drawn after the parent's content so they sit on top of it.
        super.onDraw(canvas);

        if (lockIcon != null) {
            drawInset(canvas, lockIcon, Gravity.TOP | Gravity.RIGHT);
        }
        if (newIcon != null) {
            drawInset(canvas, newIcon, Gravity.TOP | Gravity.LEFT);
        }
    }

    private void drawInset(Canvas canvas, Drawable drawable, int gravity) {
        int padLeft;
        // paddingRect first receives the drawable's own padding; left or right and top are read
        // out before it is overwritten with the content area below.
        drawable.getPadding(paddingRect);
        // For a right-aligned badge the right padding is the relevant gap, because Gravity.apply
        // measures the x adjustment inward from the right edge.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            padLeft = paddingRect.left;
        } else {
            padLeft = paddingRect.right;
        }

        int padTop = paddingRect.top;
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        paddingRect.set(getPaddingLeft() + (int) getImagePadding().left, getPaddingTop() + (int) getImagePadding().top,
                getWidth() - getPaddingRight() - (int) getImagePadding().right, getHeight() - getPaddingBottom() - (int) getImagePadding().bottom);

        // The badge plus its padding is limited to half the content width, and k never exceeds 1,
        // so badges only shrink. Example: content width 400, intrinsic width 240 and pad 60 give k
        // = 200/300 ≈ 0.67 and a width of 160.
        float maxWidth = paddingRect.width() / 2.0f;
        float k = Math.min(1.0f, maxWidth / (intrinsicWidth + padLeft));

        // Fit drawable by size of padding.
        int w = (int) (intrinsicWidth * k);
        int h = (int) (intrinsicHeight * k);
        // Padding is scaled by k twice, so it shrinks faster than the icon: with k ≈ 0.67 a pad of
        // 60 becomes 26.
        int lowerPadLeft = (int) (padLeft * k * k);
        int lowerPadTop = (int) (padTop * k * k);

        // Places the w×h box in the content area, offset inward by the scaled pads, and writes the
        // result into boundsRect.
        Gravity.apply(gravity, w, h, paddingRect, lowerPadLeft, lowerPadTop, boundsRect);

        drawable.setBounds(boundsRect);
        drawable.draw(canvas);
    }

    public void disableStateRestore() {
        restoreDisabled = true;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Once disabled, the parent implementation receives null instead of the saved state.
        if (restoreDisabled)
            state = null;
        super.onRestoreInstanceState(state);
    }

    @Override
    public int getImageStickersCount() {
        int imageStickersCount = 0;
        Iterator<StickerDrawable> stickersIter = getStickers().descendingIterator();
        StickerDrawable sticker;
        while (stickersIter.hasNext()) {
            sticker = stickersIter.next();
            if (sticker instanceof ImageStickerDrawable)
                imageStickersCount++;
        }
        return imageStickersCount;
    }

    public void spreadOverlapping(StickerDrawable stickerToSpread) {
        if (stickerToSpread == null || getStickers().size() == 0)
            return;

        RectF stToSpreadRect = stickerToSpread.getContentBounds();

        // At most 20 shifts are tried, which bounds the loop when every offset position is also
        // occupied.
        int maxSpreadAttempts = 20;
        int spreadCount = 0;
        Iterator<StickerDrawable> iter = getStickers().descendingIterator();
        while (iter.hasNext() && spreadCount < maxSpreadAttempts) {
            StickerDrawable sticker = iter.next();
            if (sticker == stickerToSpread || sticker.isExcludedFromSpread())
                continue;

            // Centers must match exactly as floats; stickers that merely overlap without equal
            // centers are left alone.
            if (sticker.getContentBounds().centerX() == stToSpreadRect.centerX() && sticker.getContentBounds().centerY() == stToSpreadRect.centerY()) {
                offsetByIndex(stToSpreadRect, spreadCount++);
                // After a shift the scan restarts from the top, so the new position is checked
                // against every sticker, including ones already passed.
                iter = getStickers().descendingIterator();
            }
        }

        // The sticker's bounds are written back only when at least one shift happened.
        if (spreadCount > 0)
            stickerToSpread.setContentBounds(stToSpreadRect);
    }

    /**
     * Undoes the offset of the previous index before applying this one, so the rect ends at its
     * start plus the offset for this index alone rather than a running sum. Example: index 1
     * removes (0, 0.2), then adds (0, -0.2).
     */
    private static void offsetByIndex(RectF rect, int index) {
        PointF offset = new PointF();
        if (index > 0) {
            setOffsetForIndex(offset, index - 1);
            rect.offset(-offset.x, -offset.y);
        }
        setOffsetForIndex(offset, index);
        rect.offset(offset.x, offset.y);
    }

    private static void setOffsetForIndex(PointF offset, int index) {
        // Indexes 0-7 use radius 0.2, 8-15 use 0.4, and 16 and up use 0.3. index % 8 picks the
        // direction: +y, -y, +x, -x, then four diagonals. Example: index 9 gives (0, -0.4).
        float coefficient = index < 8 ? 1f : (index < 16 ? 2f : 1.5f);
        float radius = 0.2f * coefficient;
        switch (index % 8) {
            case 0:
                offset.set(0, radius * 1);
                break;
            case 1:
                offset.set(0, radius * -1);
                break;
            case 2:
                offset.set(radius * 1, 0);
                break;
            case 3:
                offset.set(radius * -1, 0);
                break;
            case 4:
                offset.set(radius * 1, radius * 1);
                break;
            case 5:
                offset.set(radius * -1, radius * -1);
                break;
            case 6:
                offset.set(radius * -1, radius * 1);
                break;
            case 7:
                offset.set(radius * 1, radius * -1);
                break;
            default:
                offset.set(0, 0);
        }
    }

    /**
     * A copy of the saved collage showing the image at uri instead of its own.
     */
    public static Bundle collageFromBundle(Bundle collage, Uri uri) {
        return putImageUri(new Bundle(collage), uri);
    }

    public static boolean hasStickers(Bundle savedInstanceState) {
        // Returns true only when the bundle holds a "stickers" list with at least one entry; a
        // null bundle, a missing key or an empty list gives false.
        if (savedInstanceState != null && savedInstanceState.containsKey("stickers")) {
            final ArrayList<Parcelable> parcelables = savedInstanceState.getParcelableArrayList("stickers");
            if (parcelables != null && parcelables.size() > 0)
                return true;
        }
        return false;
    }

    public static OnImagePaddingChangeListener createPaddingListener(final FloatingActionButton fab, final int startBottomMargin, final int startRightMargin) {
        return new OnImagePaddingChangeListener() {
            @Override
            public void onImagePaddingChanged(final View view, final RectF padding) {
                // If the button has not been measured yet, the same call is posted again and
                // repeats until it has a size. A hidden (GONE) button never gets one: it is left alone.
                if (fab.getVisibility() == View.GONE) {
                    return;
                }
                if (fab.getWidth() == 0 || fab.getHeight() == 0) {
                    fab.post(new Runnable() {
                        @Override
                        public void run() {
                            onImagePaddingChanged(view, padding);
                        }
                    });
                } else {
                    // The bottom margin of the view reporting the padding is added to the button's
                    // margin; that view's layout params must be MarginLayoutParams.
                    final int margin = view == null ? 0 : ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
                    ViewGroup.MarginLayoutParams fabLayoutParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
                    int fabBottomMargin, fabRightMargin;

                    // Below API 21 inside a CoordinatorLayout, half the standard normal button
                    // size stands in for the measured distance to the button center.
                    if (Build.VERSION.SDK_INT < 21 && fabLayoutParams instanceof CoordinatorLayout.LayoutParams) {
                        fabBottomMargin = fabRightMargin = fab.getResources().getDimensionPixelSize(R.dimen.design_fab_size_normal) / 2;
                    } else {
                        // Distance from the button's bottom edge to its visible center: the bottom
                        // padding plus half the height inside the padding.
                        int fabHeight = fab.getHeight() - fab.getPaddingBottom() - fab.getPaddingTop();
                        fabBottomMargin = fab.getPaddingBottom() + fabHeight / 2;

                        int fabWidth = fab.getWidth() - fab.getPaddingRight() - fab.getPaddingLeft();
                        fabRightMargin = fab.getPaddingRight() + fabWidth / 2;
                    }

                    // The button moves along whichever side has the larger padding, and the start
                    // margin is the floor. Example: bottom padding 300, fabBottomMargin 28 and
                    // start margin 16 give 272 plus the view's margin, which puts the button
                    // center on the image's bottom edge.
                    if (padding.right < padding.bottom) {
                        fabLayoutParams.bottomMargin = margin + Math.max(startBottomMargin, (int) padding.bottom - fabBottomMargin);
                        fabLayoutParams.rightMargin = startRightMargin;
                    } else {
                        fabLayoutParams.bottomMargin = margin + startBottomMargin;
                        fabLayoutParams.rightMargin = Math.max(startRightMargin, (int) padding.right - fabRightMargin);
                    }

                    fab.setLayoutParams(fabLayoutParams);

                    // Calls the behavior's onDependentViewChanged with the button as both child
                    // and dependency, so the behavior reacts to the new margins at once.
                    if (fabLayoutParams instanceof CoordinatorLayout.LayoutParams) {
                        CoordinatorLayout.LayoutParams coordinatorParams = ((CoordinatorLayout.LayoutParams) fabLayoutParams);
                        if (coordinatorParams.getBehavior() != null && fab.getParent() instanceof CoordinatorLayout) {
                            coordinatorParams.getBehavior().onDependentViewChanged((CoordinatorLayout) fab.getParent(), fab, fab);
                        }
                    }
                }
            }
        };
    }

    public void attachFab(FloatingActionButton newCollageBtn) {
        Resources res = newCollageBtn.getResources();
        setOnImagePaddingChangeListener(createPaddingListener(newCollageBtn,
                res.getDimensionPixelSize(R.dimen.stckr_add_fab_bottom_margin),
                res.getDimensionPixelSize(R.dimen.stckr_add_fab_right_margin)));
    }
}
