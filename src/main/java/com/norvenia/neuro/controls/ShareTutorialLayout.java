/*
 * Full-screen tutorial overlay that dims everything except circles around the share control and,
 * when present, the collage's watermark sticker, with a tip view above each circle. updateTargets
 * reads both targets, converts their rectangles into this layout's coordinates through
 * updateEntry, keeps them as Entry centre and radius, and invalidates. onDraw then moves the tips
 * and paints the dimmed path. Targets must already be laid out, since their sizes and screen
 * positions are read.
 */
package com.norvenia.neuro.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvenia.emoselfie.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.Utils;

public class ShareTutorialLayout extends FrameLayout {

    /**
     * A highlight circle in this layout's coordinates. A null Entry means that target is absent.
     */
    private static class Entry {
        public final PointF center = new PointF();
        public float radius = 0;
    }

    private Path clipPath = new Path();
    private Entry watermarkEntry;
    private Entry shareEntry;
    private View shareTip;
    private View watermarkTip;
    private Paint overlayPaint = new Paint();

    public ShareTutorialLayout(Context context) {
        super(context);
        inflate(getContext(), R.layout.share_tutorial, this);
        shareTip = findViewById(R.id.mix_share_tip);
        watermarkTip = findViewById(R.id.mix_watermark_tip);
        setWillNotDraw(false);
        // Semi-transparent black, so the overlay darkens what lies beneath.
        overlayPaint.setColor(0x66000000);
    }

    public static PopupWindow showTutorialPopup(ShareTutorialLayout view, View parent) {
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.fade_animation);

        popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        return popupWindow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(shareEntry != null) {
            // The tip is shifted by the circle's top minus its own height, which puts its bottom
            // edge on the circle's top when the tip is laid out at y = 0.
            shareTip.setTranslationY(shareEntry.center.y - shareEntry.radius - shareTip.getHeight());
        }

        if (watermarkEntry != null) {
            watermarkTip.setTranslationY(watermarkEntry.center.y - watermarkEntry.radius - watermarkTip.getHeight());
            // The x shift is the circle's right edge minus the layout width. This negative amount
            // pulls a right-aligned tip left until its right edge meets the circle's right edge.
            watermarkTip.setTranslationX(watermarkEntry.center.x + watermarkEntry.radius - getWidth());
        }

        // Dim the whole layout except the highlighted circles (even-odd fill cuts them out)
        clipPath.reset();
        clipPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // Where the two circles overlap, that area lies inside three shapes and is filled again.
        clipPath.setFillType(Path.FillType.EVEN_ODD);

        if(shareEntry != null) {
            clipPath.addCircle(shareEntry.center.x, shareEntry.center.y, shareEntry.radius, Path.Direction.CW);
        }

        if(watermarkEntry != null) {
            clipPath.addCircle(watermarkEntry.center.x, watermarkEntry.center.y, watermarkEntry.radius, Path.Direction.CW);
        }

        canvas.drawPath(clipPath, overlayPaint);
    }

    private int[] windowLocation = new int[2];
    private int[] viewLocation = new int[2];
    private RectF highlightRect = new RectF();
    public void updateTargets(View shareView, CollageView collageView) {
        final WatermarkStickerDrawable watermark = collageView.getWatermarkSticker();
        if (watermark != null) {
            RectF stickerRectF = collageView.getStickerBounds(watermark);
            // The sticker rectangle shrinks to 75% while its right and bottom edges stay put. For
            // example, an 80 by 80 box at the origin becomes 20,20 to 80,80.
            float dx = stickerRectF.width() * 0.125f;
            float dy = stickerRectF.height() * 0.125f;
            stickerRectF.inset(dx, dy);
            stickerRectF.offset(dx, dy);

            watermarkEntry = updateEntry(collageView, watermarkTip, stickerRectF, watermarkEntry);
        } else {
            // With no watermark, the entry becomes null and its tip is hidden.
            watermarkEntry = updateEntry(null, watermarkTip, null, null);
        }

        // A square as wide as the share view is tall, at its left edge. With height 48 and padding
        // 8 it becomes 4,0,52,48 after the offset and 12,8,44,40 after the inset.
        RectF shareRectF = new RectF(0, 0, shareView.getHeight(), shareView.getHeight());

        final int padding = Utils.dpToPx(4);

        shareRectF.offset(padding / 2, 0);
        shareRectF.inset(padding, padding);

        shareEntry = updateEntry(shareView, shareTip, shareRectF, shareEntry);

        invalidate();
    }

    /**
     * Returns null and hides the tip when view is null; otherwise it reuses or creates the entry.
     * The rectangle, given in the view's own coordinates, is shifted by the difference between the
     * view's and this layout's screen positions, and a null rect falls back to the view's full
     * bounds.
     */
    private Entry updateEntry(View view, View tipView, RectF rect, Entry entry) {
        boolean visible = view != null;

        if (!visible) {
            entry = null;
        } else if (entry == null) {
            entry = new Entry();
        }

        tipView.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            getLocationOnScreen(windowLocation);

            if (rect != null) {
                view.getLocationOnScreen(viewLocation);

                highlightRect.set(rect);
                highlightRect.offset(viewLocation[0] - windowLocation[0], viewLocation[1] - windowLocation[1]);
            } else {
                view.getLocationOnScreen(viewLocation);
                int x = viewLocation[0] - windowLocation[0];
                int y = viewLocation[1] - windowLocation[1];
                highlightRect.set(x, y, x + view.getWidth(), y + view.getHeight());
            }

            // The radius is half the larger side, so a 32 by 20 rectangle gets a 16 pixel circle
            // around its centre.
            float radius = Math.max(highlightRect.width(), highlightRect.height()) / 2f;

            entry.center.set(highlightRect.centerX(), highlightRect.centerY());
            entry.radius = radius;
        }

        return entry;
    }
}
