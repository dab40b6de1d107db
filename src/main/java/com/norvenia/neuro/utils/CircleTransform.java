/*
 * Glide transformation that crops a bitmap to its centred square and paints it as an anti-aliased
 * circle. It draws into a pooled or newly made ARGB_8888 bitmap and returns it as a resource tied
 * to the same pool.
 */
package com.norvenia.neuro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class CircleTransform implements Transformation<Bitmap> {

    private BitmapPool bitmapPool;

    public CircleTransform(Context context) {
        this(Glide.get(context).getBitmapPool());
    }

    public CircleTransform(BitmapPool pool) {
        this.bitmapPool = pool;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        final Bitmap source = resource.get();

        // The side is the shorter dimension; for a 200x100 source, size is 100, dx is 50 and dy is
        // 0, so the middle 100 pixels of width are kept.
        final int size = Math.min(source.getWidth(), source.getHeight());
        final int dx = (source.getWidth() - size) / 2;
        final int dy = (source.getHeight() - size) / 2;

        // The pool may have no matching bitmap, in which case a new one is created.
        Bitmap result = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Shifting the shader by -dx, -dy moves the centred square to the canvas origin; the
        // matrix is skipped when the source is already square.
        if (dx != 0 || dy != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-dx, -dy);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        return BitmapResource.obtain(result, bitmapPool);
    }

    @Override
    public String getId() {
        // The fixed id makes every instance count as the same transformation in Glide's cache
        // keys.
        return "CircleTransform()";
    }
}
