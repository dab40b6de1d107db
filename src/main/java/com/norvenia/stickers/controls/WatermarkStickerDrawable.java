/*
 * Draws a watermark image stretched into a rectangle anchored at the bottom-right corner of a 1×1
 * area, or draws nothing while the drawable holds the sentinel no-watermark URI. updateBounds
 * sizes that rectangle by comparing the image's aspect ratio with the display's usable ratio. Once
 * the image is loaded, it then grows the rectangle by the user scale, mostly toward the left and
 * top. drawContent reads the bounds that updateBounds wrote, so the picture follows each
 * recomputation. setScale recomputes at once, while setAdoptPanelHidden only changes the ratio
 * used by the next recomputation.
 */
package com.norvenia.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.norvenia.stickers.R;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;

public class WatermarkStickerDrawable extends ImageStickerDrawable {
    public static final String TAG = WatermarkStickerDrawable.class.getSimpleName();
    /**
     * Sentinel URI: a drawable holding it reports isNoWatermark and skips drawing.
     */
    public static Uri NO_WATERMARK_URI = Uri.parse("sticker://watermark/no_watermark");

    public static final StickerKind KIND = StickerKind.Watermark;

    /**
     * User scale: 1 keeps the base size, and any other value grows the bounds in updateBounds once
     * the image is loaded.
     */
    private float scale = 1;

    private RectF bitmapRect = new RectF();
    private Matrix bitmapMatrix = new Matrix();
    private boolean adoptPanelHidden = false;

    public WatermarkStickerDrawable(Context context, Uri uri, IAsyncImageLoader imageLoader) {
        super(context, uri, imageLoader);
    }

    public WatermarkStickerDrawable(Context context, Bundle state, IAsyncImageLoader imageLoader) {
        super(context, state, imageLoader);
    }

    public boolean isNoWatermark() {
        return NO_WATERMARK_URI.equals(getUri());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void drawContent(Canvas canvas, Matrix matrix, Matrix matrixInvert, PointF contentSize) {
        if (!isNoWatermark() && bitmap != null && !bitmap.isRecycled()) {
            bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // FILL stretches the whole bitmap onto bounds without keeping its aspect ratio. save
            // and restore keep this transform from reaching later drawing on the same canvas.
            bitmapMatrix.setRectToRect(bitmapRect, bounds, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(bitmapMatrix);
            canvas.drawBitmap(bitmap, 0, 0, super.getPaint());
            canvas.restore();
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
        // Passing false lets updateBounds notify listeners when the rectangle actually changes.
        updateBounds(false);
    }

    //AdoptPanelHidden
    public void setAdoptPanelHidden(boolean adoptPanelHidden) {
        // Bounds are not recomputed here; the new panel state only affects the ratio on the next
        // updateBounds call.
        this.adoptPanelHidden = adoptPanelHidden;
    }

    @Override
    protected int updateBounds(boolean parentBoundsInitialized) {
        float areaWidth = 1f;
        float areaHeight = 1f;

        float areaLeft = 0f;
        float areaTop = 0f;

        float maxWidth = 0.2990773f;
        float maxHeight = 0.13172129f;

        float ratio = getAvailableRatio();
        float width = maxWidth;
        float height = maxHeight;
        // Example: stickerRatio 2 against ratio 1.5 takes the else branch, where the local scale
        // is (2 - 1.5) / 1 + 1 = 1.5. That gives width maxWidth × 1.5 and height maxHeight × 0.75.
        // A narrower image keeps maxWidth and divides maxHeight by its ratio.
        if (hasContent() && imageSize != null) {
            float stickerRatio = imageSize.x / imageSize.y;
            if (stickerRatio < ratio) {
                height = maxHeight / stickerRatio;
            } else {
                // This local scale shadows the field only inside this branch; the growth step
                // below still uses the field.
                float scale = (stickerRatio - ratio) / areaWidth + areaWidth;
                width = maxWidth * scale;
                height = maxHeight * (scale / stickerRatio);
            }
        }

        // the watermark sits in the bottom-right corner of the area
        float areaRight = areaLeft + areaWidth;
        float areaBottom = areaTop + areaHeight;
        areaLeft = areaRight - width;
        areaTop = areaBottom - height;

        if (scale != 1f && isLoaded()) {
            // The left and top edges move out by 1.5 × d and the right and bottom edges by 0.5 ×
            // d, so the size becomes exactly width × scale by height × scale. For example, scale 2
            // gives dW = width / 2, moving the left edge by 0.75 × width and the right edge by
            // 0.25 × width.
            float dW = (width * (scale - 1f)) / 2f;
            float dH = (height * (scale - 1f)) / 2f;

            areaLeft -= dW * 1.5f;
            areaTop -= dH * 1.5f;

            areaBottom = dH * 0.5f + areaBottom;
            areaRight += dW * 0.5f;
        }

        // The bounds are written only when an edge differs; FLAG_RESIZED is returned for a change
        // and 0 otherwise. When parentBoundsInitialized is true, the caller gets only the return
        // value and no notification.
        if (areaLeft != bounds.left || areaTop != bounds.top
                || areaRight != bounds.right
                || areaBottom != bounds.bottom) {
            bounds.set(areaLeft, areaTop, areaRight, areaBottom);

            if (!parentBoundsInitialized) {
                notifyBoundsChanged(FLAG_RESIZED);
            }

            return FLAG_RESIZED;
        }

        return 0;
    }

    private float getAvailableRatio() {
        float height = adoptPanelHidden ? 0 : mContext.getResources().getDimension(R.dimen.watermark_ratio_adopt_panel_height);
        // Example: longerSide 1920, shorterSide 1080 and a hidden panel give 1920 / 1080 ≈ 1.78. A
        // visible panel first subtracts its dimension from the long side.
        return (DisplayDimension.longerSide - height) / (float) DisplayDimension.shorterSide;
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    @Override
    public Bundle saveState() {
        // A scaled or empty rectangle is replaced by the full unit area before saving, so the
        // saved state carries no scale-dependent bounds. This also changes the live bounds.
        if (scale != 1f || bounds.right - bounds.left <= 0 || bounds.bottom - bounds.top <= 0) {
            bounds.set(0, 0, 1, 1);
        }
        return super.saveState();
    }
}
