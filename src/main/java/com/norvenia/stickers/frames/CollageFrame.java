package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.utils.IAsyncImageLoader;

/**
 * A frame over the whole collage, drawn stretched over the visible image. Its image is the frame
 * PNG of its name, loaded through the image loader; the adjustment sets its opacity.
 */
public class CollageFrame {
    private final String name;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private int alpha = 255;
    private float adjustment = 1f;

    public CollageFrame(Context context, String name, IAsyncImageLoader imageLoader) {
        this.name = name;
        if (imageLoader != null) {
            final Uri uri = FrameSource.getFrameUri(name);
            imageLoader.load(uri, null, new IAsyncImageLoader.OnLoaded() {
                @Override
                public void onLoaded(Bitmap loaded) {
                    bitmap = loaded;
                }

                @Override
                public void onLoaded(Drawable drawable) {
                }

                @Override
                public boolean onFrameLoaded(Uri frameUri, Bitmap loaded) {
                    bitmap = loaded;
                    return true;
                }
            });
        }
    }

    public String getName() {
        return name;
    }

    /**
     * A simple frame is a plain image; it cross-fades faster.
     */
    public boolean isSimple() {
        return true;
    }

    /**
     * @param adjustment opacity from 0 to 1; Float.MIN_VALUE and other values outside mean opaque
     */
    public void setAdjustment(float adjustment) {
        this.adjustment = adjustment > Float.MIN_VALUE && adjustment <= 1f ? adjustment : 1f;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void draw(Canvas canvas, RectF rect) {
        if (bitmap != null && !bitmap.isRecycled()) {
            paint.setAlpha((int) (alpha * adjustment));
            canvas.drawBitmap(bitmap, null, rect, paint);
        }
    }
}
