/*
 * Draws the selection frame around a sticker: a stroked rectangle grown by a fixed inset, with
 * filled circles and icons at its corners. Delete sits top left, scale bottom right and an
 * optional layer control top right, each with a soft shadow. Sizes are fixed in dp at
 * construction. drawBorder takes the rect, a scale and the pressed corner, and the pressed corner
 * gets a larger circle and shadow. drawCornerGlow reuses the shared matrix after drawBorder has
 * already concatenated it onto the canvas, so overwriting it there does not disturb the transform.
 */
package com.norvenia.stickers.controls;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class FocusBorder {

    /**
     * Dark translucent shadow that holds full strength to 30% of the radius, then fades to
     * transparent at the edge.
     */
    private static final int[] gradientColors = new int[]{0x75010101, 0x75010101, 0x00010101};
    private static final float[] gradientPositions = new float[]{0f, 0.3f, 1f};
    private Paint cornerPaint;
    private Paint borderPaint;
    private Paint normalGlowPaint;
    private Paint pressedGlowPaint;
    private RadialGradient normalGlow;
    private RadialGradient pressedGlow;

    private Matrix matrix = new Matrix();
    private RectF tempRect = new RectF();

    private Paint deletePaint;

    private Drawable layerIcon;
    private Drawable scaleIcon;
    private Drawable deleteIcon;

    private float cornerRadius;
    private float strokeWidth;
    private float pressedRadius;
    private float inset;

    public FocusBorder(Resources res, int borderColor, int cornerColor, int deleteColor,
                       Drawable layerIcon, Drawable scaleIcon, Drawable deleteIcon) {
        this.layerIcon = layerIcon;
        this.scaleIcon = scaleIcon;
        this.deleteIcon = deleteIcon;

        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, res.getDisplayMetrics());
        pressedRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, res.getDisplayMetrics());
        inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, res.getDisplayMetrics());

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(borderColor);

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);

        // These paints are copied from cornerPaint before its color is set, so they share its fill
        // style and flags but not the corner color.
        deletePaint = new Paint(cornerPaint);

        normalGlowPaint = new Paint(cornerPaint);
        pressedGlowPaint = new Paint(cornerPaint);

        cornerPaint.setColor(cornerColor);
        deletePaint.setColor(deleteColor);

        // The shadow center sits slightly right and further down, and the gradient reaches 15%
        // past the circle. With 16dp corners that is 0.8dp right, 2.4dp down and an 18.4dp radius.
        float dx = cornerRadius * 0.05f;
        float dy = cornerRadius * 0.15f;
        normalGlow = new RadialGradient(
                cornerRadius + dx,
                cornerRadius + dy,
                cornerRadius * 1.15f,
                gradientColors,
                gradientPositions,
                Shader.TileMode.CLAMP);
        pressedGlow = new RadialGradient(
                pressedRadius + dx,
                pressedRadius + dy,
                pressedRadius * 1.15f,
                gradientColors,
                gradientPositions,
                Shader.TileMode.CLAMP);
        normalGlowPaint.setShader(normalGlow);
        pressedGlowPaint.setShader(pressedGlow);
    }

    /**
     * scale.x and .y must be non-zero; they become divisors here.
     */
    public void drawBorder(Canvas canvas, RectF rect, PointF scale, StickerDrawable.ActiveCornerState activeCornerState, boolean showLayer) {
        float fx = 1f / scale.x;
        float fy = 1f / scale.y;
        int cnt = canvas.save();

        // The rect is shrunk by the scale and the canvas grown by it, so the rect stays in
        // place while stroke, inset, circles and icons are drawn scaled.
        tempRect.set(rect);
        matrix.reset();
        matrix.preScale(fx, fy);
        // Example: scale (2, 2) maps rect (100,100,300,300) to (50,50,150,150). The canvas is then
        // scaled by 2, so the frame lands back in place with stroke, inset and circles doubled.
        matrix.mapRect(tempRect);
        matrix.reset();
        matrix.preScale(1f / fx, 1f / fy);
        canvas.concat(matrix);

        // A negative inset expands the frame outward, so the corner controls sit off the sticker
        // content.
        tempRect.inset(-inset, -inset);

        canvas.drawRect(tempRect, borderPaint);
        // In DISABLED state only the frame is drawn.
        if (activeCornerState != StickerDrawable.ActiveCornerState.DISABLED) {
            // Corners are truncated to ints because drawCornerIcon takes int centers.
            int l = (int) tempRect.left;
            int t = (int) tempRect.top;
            int r = (int) tempRect.right;
            int b = (int) tempRect.bottom;

            // Shadows go first so the circles cover them, and icons go last so they sit on the
            // circles.
            drawCornerGlow(canvas, l, t, activeCornerState == StickerDrawable.ActiveCornerState.DELETE_PRESSED);
            drawCornerGlow(canvas, r, b, activeCornerState == StickerDrawable.ActiveCornerState.SCALE_PRESSED);

            canvas.drawCircle(l, t, activeCornerState == StickerDrawable.ActiveCornerState.DELETE_PRESSED ? pressedRadius : cornerRadius, deletePaint);
            canvas.drawCircle(r, b, activeCornerState == StickerDrawable.ActiveCornerState.SCALE_PRESSED ? pressedRadius : cornerRadius, cornerPaint);
            drawCornerIcon(canvas, scaleIcon, r, b);
            drawCornerIcon(canvas, deleteIcon, l, t);

            if (showLayer) {
                drawCornerGlow(canvas, r, t, activeCornerState == StickerDrawable.ActiveCornerState.LAYER_PRESSED);
                canvas.drawCircle(r, t, activeCornerState == StickerDrawable.ActiveCornerState.LAYER_PRESSED ? pressedRadius : cornerRadius, cornerPaint);
                drawCornerIcon(canvas, layerIcon, r, t);
            }
        }

        canvas.restoreToCount(cnt);
    }

    private void drawCornerGlow(Canvas canvas, float x, float y, boolean pressed) {
        float radius = pressed ? pressedRadius : cornerRadius;
        // Shifting the gradient by (x - radius, y - radius) puts its center at (x + dx, y + dy).
        // drawPaint fills the whole clip, but CLAMP repeats the transparent last stop beyond the
        // radius, so only the shadow shows.
        matrix.setTranslate(x - radius, y - radius);
        if (pressed) {
            pressedGlow.setLocalMatrix(matrix);
            canvas.drawPaint(pressedGlowPaint);
        } else {
            normalGlow.setLocalMatrix(matrix);
            canvas.drawPaint(normalGlowPaint);
        }
    }


    private static void drawCornerIcon(Canvas canvas, Drawable drawable, int centerX, int centerY) {
        // Icons keep their intrinsic size and are centered on the corner; an odd width or height
        // loses a pixel to integer halving.
        int hw = drawable.getIntrinsicWidth() / 2;
        int hh = drawable.getIntrinsicHeight() / 2;
        drawable.setBounds(centerX - hw, centerY - hh, centerX + hw, centerY + hh);
        drawable.draw(canvas);
    }
}
