package com.norvenia.stickers.frames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a frame image around a rect: the inner area of the frame (inside its padding) is laid over
 * the rect, the border goes around it.
 */
public class FrameDrawable extends Drawable {
    private final Frame frame;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF targetRect = new RectF();
    private final RectF padding = new RectF();
    private final RectF dst = new RectF();
    private float angle;

    public FrameDrawable(Frame frame, Bitmap bitmap) {
        this.frame = frame;
        this.bitmap = bitmap;
        int w = getIntrinsicWidth();
        int h = getIntrinsicHeight();
        padding.set(frame.padding.left * w, frame.padding.top * h, frame.padding.right * w, frame.padding.bottom * h);
    }

    public Frame getFrame() {
        return frame;
    }

    /**
     * The padding of the inner area, in pixels of the frame image.
     */
    public RectF getPadding() {
        return padding;
    }

    public void setTargetRect(RectF rect) {
        targetRect.set(rect);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * The extra transform of the frame; null (none) for a flat frame.
     */
    public Matrix getTransform() {
        return null;
    }

    /**
     * Draws the frame so that its inner area covers rect.
     */
    public void drawAround(Canvas canvas, RectF rect) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float sx = rect.width() / Math.max(1f, getIntrinsicWidth() - padding.left - padding.right);
        float sy = rect.height() / Math.max(1f, getIntrinsicHeight() - padding.top - padding.bottom);
        dst.set(rect.left - padding.left * sx, rect.top - padding.top * sy,
                rect.right + padding.right * sx, rect.bottom + padding.bottom * sy);
        canvas.drawBitmap(bitmap, null, dst, paint);
    }

    public void drawDecoration(Canvas canvas, Matrix currentMatrix, Matrix initMatrix, PointF scale) {
        drawAround(canvas, targetRect);
    }

    @Override
    public void draw(Canvas canvas) {
        drawAround(canvas, new RectF(getBounds()));
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap != null ? bitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
