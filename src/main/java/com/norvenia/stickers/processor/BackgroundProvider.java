/*
 * Supplies a collage's background and draws it into bitmaps one band at a time during export. The
 * constructor picks the source from the collage's URI. Pattern or color URIs get a tile drawable,
 * and the default URI gets a StickersBackground built from the stickers. Any other URI is the
 * photo itself, held as a BitmapRegionDecoder when the collage scale is 0 and as a downscaled
 * BitmapDrawable otherwise. render is called once per band with a cache map that must persist
 * across all bands of one output, because it holds the crop and the previous source rectangle.
 * release frees the decoder.
 */
package com.norvenia.stickers.processor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;

import com.norvenia.stickers.controls.CropBitmapDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersBackground;
import com.norvenia.stickers.models.Adjustable;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.PicassoHelper;
import com.norvenia.stickers.utils.TileDrawable;
import com.norvenia.stickers.utils.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class BackgroundProvider {
    private Drawable drawable;
    private BitmapRegionDecoder regionDecoder;
    private Collage collage;
    private int rotation;
    /**
     * matrix, mappedRect and srcRect are scratch objects reused by every render call, so one
     * instance must not render from two threads at once.
     */
    private Matrix matrix = new Matrix();
    private RectF mappedRect = new RectF();
    private Rect srcRect = new Rect();

    private BackgroundProvider(Context context, Collage collage, List<StickerDrawable> stickers) throws IOException, InterruptedException, ExecutionException {
        this.collage = collage;

        if (UriHelper.isPatternsUri(collage.getUri()) || UriHelper.isColorUri(collage.getUri())) {
            drawable = TileDrawable.create(context, collage.getUri(), collage.getLayout());
        } else if (UriHelper.defaultUri.equals(collage.getUri())) {
            Size collageSize = collage.getLayout().getSize();
            StickersBackground background = new StickersBackground(new StickersBackground.ListStickersProvider(context, stickers, (float) collageSize.width / collageSize.height), 500);
            background.setGravity(Gravity.FILL);
            background.setBounds(0, 0, collageSize.width, collageSize.height);
            drawable = background;
        } else {
            Uri imageUri = collage.getUri();
            // A scale of 0 means regions of the full-resolution photo are decoded at render time,
            // instead of one scaled bitmap being held.
            boolean useRegionDecoder = collage.getScale() == 0.0f;

            if (useRegionDecoder) {
                ContentResolver resolver = context.getContentResolver();
                rotation = UriHelper.isFileUri(imageUri)
                        ? BitmapUtils.getExifRotation(imageUri.getPath())
                        : BitmapUtils.readExifOrientationFromUri(resolver, imageUri);
                InputStream input = resolver.openInputStream(imageUri);
                try {
                    regionDecoder = BitmapRegionDecoder.newInstance(input, true);
                } finally {
                    if (input != null)
                        input.close();
                }
            } else {
                // The load size is the larger of half the display's longer side and the
                // memory-derived limit, capped at 3840 pixels.
                int biggerSide = Math.max(DisplayDimension.longerSide / 2, BitmapUtils.getMaxBitmapSide(ProcessorWrapper.memoryClass, 1));
                biggerSide = Math.min(3840, biggerSide);
                Bitmap background = PicassoHelper.loadScaledBitmap(context, imageUri, biggerSide);
                drawable = new BitmapDrawable(background);
                Size collageSize = collage.getLayout().getSize();
                // The bounds span the whole collage; render shifts the canvas to select each band.
                drawable.setBounds(0, 0, collageSize.width, collageSize.height);
            }
        }

        if (drawable instanceof Adjustable)
            ((Adjustable)drawable).setAdjustment(collage.getOpacity());
    }

    public static BackgroundProvider create(Context context, Collage collage, List<StickerDrawable> stickers) throws IOException, InterruptedException, ExecutionException {
        return new BackgroundProvider(context, collage, stickers);
    }

    public Bitmap render(Rect drawRect, Map<String, Object> cache, Bitmap bitmap) {
        // An existing bitmap is reused, cleared to black, when its width matches and it is at
        // least as tall as the band. Otherwise it is recycled and replaced by a bitmap of the
        // band's exact size.
        if (bitmap != null && !bitmap.isRecycled() &&
                bitmap.getWidth() == drawRect.width() &&
                bitmap.getHeight() >= drawRect.height()) {
            bitmap.eraseColor(Color.BLACK);
        } else {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
            Log.d("TestQuality", "createBitmap: " + drawRect.width() + "x" + drawRect.height());
            bitmap = Bitmap.createBitmap(drawRect.width(), drawRect.height(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);

        if (regionDecoder != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            boolean isRotated = rotation == 90 || rotation == 270;
            int collageWidth = collage.getLayout().getSize().width;
            int collageHeight = collage.getLayout().getSize().height;
            // For 90 or 270 degrees, width and height swap so the crop is fitted to the photo as
            // displayed.
            int imageWidth = isRotated ? regionDecoder.getHeight() : regionDecoder.getWidth();
            int imageHeight = isRotated ? regionDecoder.getWidth() : regionDecoder.getHeight();
            Rect crop;

            // The crop, in displayed-photo pixels, is computed once per cache and reused for every
            // band. Missing bounds mean the whole image.
            if (cache.containsKey("crop")) {
                crop = (Rect) cache.get("crop");
            } else {
                crop = new Rect();
                RectF bounds = collage.getBounds() != null
                        ? collage.getBounds()
                        : new RectF(0,0,1,1);
                CropBitmapDrawable.fitBitmapToRect(collageWidth, collageHeight, imageWidth, imageHeight, bounds, matrix, mappedRect, crop);
                cache.put("crop", crop);
            }

            Rect lastSrcRect = cache.containsKey("lastSrcRect") ?
                    (Rect) cache.get("lastSrcRect") : new Rect();
            Rect src = srcRect;

            // The band maps proportionally from collage to crop coordinates. With a crop 2000 wide
            // starting at 0 and a collage 1000 wide, a band edge at 250 becomes 500.
            src.set(crop.left + crop.width() * drawRect.left / collageWidth,
                    crop.top + crop.height() * drawRect.top / collageHeight,
                    crop.left + crop.width() * drawRect.right / collageWidth,
                    crop.top + crop.height() * drawRect.bottom / collageHeight);

            // This turns the displayed-orientation rectangle into raw decoder coordinates and
            // rounds it to whole pixels.
            matrix.reset();
            applyRotation(matrix, rotation, imageWidth, imageHeight);
            mappedRect.set(src);
            matrix.mapRect(mappedRect);
            mappedRect.round(src);

            // The new source is snapped to the previous band's edge, so rounding leaves no gap or
            // overlap between bands. On the first band the stored rectangle is empty and nothing
            // changes.
            adjustRectForRotation(lastSrcRect, src, rotation);

            lastSrcRect.set(src);
            cache.put("lastSrcRect", lastSrcRect);

            // A two-pixel margin around the source, clamped to the image, is also decoded.
            Rect srcWithPadding = new Rect(Math.max(0, src.left - 2), Math.max(0, src.top - 2),
                    Math.min(regionDecoder.getWidth(), src.right + 2), Math.min(regionDecoder.getHeight(), src.bottom + 2));
            Bitmap decoded = regionDecoder.decodeRegion(srcWithPadding, options);

            // zoom/crop:
            matrix.reset();
            // The translation cancels the margin offset, the inverse rotation turns the region
            // upright, and the scale stretches it to the band. For example, with no rotation a
            // 500x250 source drawn into a 1000x500 band is scaled by 2.
            matrix.postTranslate(srcWithPadding.left - src.left, srcWithPadding.top - src.top);
            applyRotation(matrix, (360 - rotation) % 360, src.width(), src.height());
            matrix.postScale((float) drawRect.width() / (isRotated ? src.height() : src.width()),
                    (float) drawRect.height() / (isRotated ? src.width() : src.height()));

            canvas.drawBitmap(decoded, matrix, ProcessorWrapper.paint);
        } else {
            // This moves the band's top to the bitmap's top, so the full-size drawable paints only
            // that band.
            canvas.translate(0, -drawRect.top);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Rotates by -rotation about the origin, then translates the result back into positive
     * coordinates. At 90, (x, y) becomes (y, -x), and the shift by width brings y back into
     * 0..width. Any other value leaves the matrix unchanged.
     */
    private static void applyRotation(Matrix matrix, int rotation, int width, int height) {
        switch (rotation) {
            case 90:
                matrix.postRotate(-rotation);
                matrix.postTranslate(0, width);
                break;
            case 180:
                matrix.postRotate(-rotation);
                matrix.postTranslate(width, height);
                break;
            case 270:
                matrix.postRotate(-rotation);
                matrix.postTranslate(height, 0);
                break;
        }
    }

    /**
     * Takes the edges along the band direction from the previous rectangle and keeps the new far
     * edge. With no rotation, top becomes the last bottom; at 90, left becomes the last right; at
     * 180, bottom becomes the last top; at 270, right becomes the last left.
     */
    private static void adjustRectForRotation(Rect lastSrcRect, Rect dst, int rotation) {
        if (lastSrcRect == null || lastSrcRect.width() <= 0 || lastSrcRect.height() <= 0)
            return;

        switch (rotation) {
            case 90:
                dst.set(lastSrcRect.right, lastSrcRect.top, dst.right, lastSrcRect.bottom);
                break;
            case 180:
                dst.set(lastSrcRect.left, dst.top, lastSrcRect.right, lastSrcRect.top);
                break;
            case 270:
                dst.set(dst.left, lastSrcRect.top, lastSrcRect.left, lastSrcRect.bottom);
                break;
            default:
                dst.set(lastSrcRect.left, lastSrcRect.bottom, lastSrcRect.right, dst.bottom);
        }
    }

    /**
     * Always returns null.
     */
    public String release() {
        if (regionDecoder != null)
            regionDecoder.recycle();
        return null;
    }
}
