/*
 * Draws a bitmap cropped to a normalized rectangle and rotated about the center of its bounds,
 * scaled so the rotated image still covers the whole bounds. A rule-of-thirds grid can be drawn on
 * top. When a layout is set, fitBitmapToRect first centers a window with the layout's aspect ratio
 * inside the bitmap and maps the crop into it; otherwise the crop applies directly to bitmap
 * pixels. The matrix and rectangles are scratch objects reused within each draw call.
 */
package com.norvenia.stickers.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.utils.Utils;

public class CropBitmapDrawable extends BitmapDrawable {
    protected float rotation;
    private boolean drawGrid;
    private float gridMargin;
    private Matrix matrix = new Matrix();
    private RectF dstRect = new RectF();
    private Rect srcRect = new Rect();
    private Rect viewBounds = new Rect();
    private RectF cropRect;
    private Paint paint;
    private Layout layout;

    public static void fitBitmapToRect(float viewWidth, float viewHeight, float width, float height, RectF cropRect, Matrix matrix, RectF floatTempRect, Rect srcRect) {
        matrix.reset();
        // Shrinks whichever bitmap axis is relatively longer than the view's aspect, keeping the
        // window centered. Example: a 1x1 view, a 200x100 bitmap and a full crop scale x by 0.5
        // and shift it by 50, giving source (50, 0, 150, 100).
        if (width * viewHeight > height * viewWidth) {
            matrix.postScale(height * viewWidth / (width * viewHeight), 1);
            matrix.postTranslate((width - height * viewWidth / viewHeight) * 0.5f, 0);
        } else {
            matrix.postScale(1, width * viewHeight / (height * viewWidth));
            matrix.postTranslate(0, (height - width * viewHeight / viewWidth) * 0.5f);
        }
        floatTempRect.set(cropRect.left * width, cropRect.top * height, cropRect.right * width, cropRect.bottom * height);
        matrix.mapRect(floatTempRect);
        floatTempRect.round(srcRect);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            copyBounds(viewBounds);
            Rect src = null;
            if (layout != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // dstRect serves only as scratch here; it is reset from the view bounds right
                // after.
                fitBitmapToRect(layout.getSize().width, layout.getSize().height, w, h, getCropRect(), matrix, dstRect, srcRect);
                src = srcRect;
            } else if (getCropRect() != null) {
                srcRect.set((int) (getCropRect().left * bitmap.getWidth()), (int) (getCropRect().top * bitmap.getHeight()),
                        (int) (getCropRect().right * bitmap.getWidth()), (int) (getCropRect().bottom * bitmap.getHeight()));
                src = srcRect;
            }
            RectF dst = dstRect;
            dst.set(viewBounds);
            matrix.reset();
            // dst becomes the axis-aligned box around the rotated bounds, then grows to the view's
            // aspect ratio so the rotated bitmap leaves no uncovered corners inside the clip.
            // Example: a square rotated 45 degrees yields a square about 1.41 times as wide.
            matrix.postRotate(getRotation(), viewBounds.centerX(), viewBounds.centerY());
            matrix.mapRect(dst);
            float viewRatio = (float) viewBounds.width() / viewBounds.height();
            float dstRatio = dst.width() / dst.height();
            // Keeps the box's relatively longer side and extends the other to match the view
            // ratio.
            if (dstRatio > viewRatio) {
                float w = dst.width() / 2f;
                float h = w / viewRatio;
                dst.set(dst.centerX() - w, dst.centerY() - h, dst.centerX() + w, dst.centerY() + h);
            } else {
                float h = dst.height() / 2f;
                float w = h * viewRatio;
                dst.set(dst.centerX() - w, dst.centerY() - h, dst.centerX() + w, dst.centerY() + h);
            }

            int cnt = canvas.save();
            canvas.clipRect(viewBounds);
            canvas.concat(matrix);
            canvas.drawBitmap(bitmap, src, dst, super.getPaint());
            canvas.restoreToCount(cnt);

            if (drawGrid) {
                // The stroke is 1dp times the larger bitmap-to-canvas size ratio.
                paint.setStrokeWidth(Utils.dpToPx(1) * Math.max(bitmap.getHeight() / (float) canvas.getHeight(), bitmap.getWidth() / (float) canvas.getWidth()));

                // Draws lines at one and two thirds of the bounds, each extended by gridMargin
                // past both edges.
                srcRect.set(viewBounds);
                float v1 = srcRect.left + srcRect.width() * 0.3333f;
                float v2 = srcRect.left + srcRect.width() * 0.6666f;
                float t = srcRect.top - gridMargin;
                float b = srcRect.bottom + gridMargin;
                canvas.drawLine(v1, t, v1, b, paint);
                canvas.drawLine(v2, t, v2, b, paint);

                v1 = srcRect.top + srcRect.height() * 0.3333f;
                v2 = srcRect.top + srcRect.height() * 0.6666f;
                float l = srcRect.left - gridMargin;
                float r = srcRect.right + gridMargin;
                canvas.drawLine(l, v1, r, v1, paint);
                canvas.drawLine(l, v2, r, v2, paint);
            }
        }
    }

    public RectF getCropRect() {
        return cropRect;
    }

    public float getRotation() {
        return rotation;
    }
}
