/*
 * Loads a bitmap for a Uri through Glide, sized to a box no larger than needed. For schemes other
 * than file and android.resource, it first reads only the image bounds and halves them until the
 * area is near maxSize squared. File and resource URIs use a maxSize square directly. The final
 * get() blocks the calling thread until the bitmap is ready.
 */
package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bumptech.glide.Glide;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class PicassoHelper {

    public static Bitmap loadScaledBitmap(Context context, Uri uri, int maxSize) throws InterruptedException, ExecutionException {

        int width;
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && !ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()) )
        {
            try
            {
                ContentResolver contentResolver = context.getContentResolver();
                // Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                InputStream is = null;
                try {
                    is = contentResolver.openInputStream(uri);
                    BitmapFactory.decodeStream(is, null, o);
                } finally {
                    Utils.closeQuietly(is);
                }

                width = o.outWidth;
                int height = o.outHeight;

                final int startingWidth = clampDimension(width, maxSize);
                final int startingHeight = clampDimension(height, maxSize);

                width = startingWidth;
                height = startingHeight;

                // Halves both sides until the area is within 1.1 times maxSize squared. Example:
                // 4000×3000 with maxSize 1000 gives 2000×1500 and then 1000×750, so Glide receives
                // a width of 1000 and a height of 750.
                while ((float) (width * height) / (maxSize * maxSize) > 1.1)
                {
                    width /= 2;
                    height /= 2;
                }

                maxSize = height;
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                // If anything in the bounds pass fails, such as a scheme the content resolver
                // cannot open, the box falls back to maxSize square.
                width = maxSize;
            }
        }
        else
        {
            width = maxSize;
        }

        return Glide.with(context)
                .load(uri)
                .asBitmap()
                .atMost()
                .into(width, maxSize)
                .get();
    }

    public static int clampDimension(int originalDimension, int maxDimension) {
        int dimension = originalDimension;
        // Only non-positive sizes, which mean the bounds pass could not read a size, are replaced.
        // A known size passes through unchanged even when it exceeds maxDimension.
        if (dimension <= 0) {
            if (maxDimension > 500)
                dimension = 3000;
            else
                dimension = 2500;
        }
        return dimension;
    }
}
