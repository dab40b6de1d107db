/*
 * Provides the entry point that renders a collage to a file, plus the drawing routine used for
 * each strip. processCollage stores the device memory class in a static field that LayoutProcessor
 * reads to size its strips. It then picks the GIF or the JPEG path from the output file's suffix.
 * drawCollage draws masks, stickers and the frame onto a canvas that covers only part of the
 * output.
 */
package com.norvenia.stickers.processor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norvenia.stickers.controls.CroppedImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.frames.CollageFrame;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.ExifData;
import com.norvenia.stickers.service.ProgressCallback;

import java.util.List;

public class ProcessorWrapper {

    static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Stays in use until processCollage stores a real value; at 40 the JPEG strip budget is the
     * smaller 300000 pixels.
     */
    static int memoryClass = 40;

    public static ExifData processCollage(Context context, int memoryClass, String outFile, Collage collage,
                                          ProgressCallback callback,
                                          List<StickerDrawable> drawables) throws Exception {
        ProcessorWrapper.memoryClass = memoryClass;

        final ExifData exifData = new ExifData();

        if (outFile.endsWith(".gif")) {
            new GifProcessor().processToGif(context, outFile, collage, callback, drawables);
        } else {
            new LayoutProcessor().encodeJpeg(context, outFile, collage, callback, drawables);
        }

        // The ExifData is freshly constructed, and nothing in this method fills it.
        return exifData;
    }

    /**
     * width and height are the output size in pixels. The base matrix scales by them,
     * so drawable matrices map the unit square onto the full output. offset selects which rows
     * fall into the current strip.
     */
    public static void drawCollage(Canvas canvas, int offset, int width, int height, List<StickerDrawable> drawables, Collage collage) {

        Matrix matrixInnerOffsetTranslate = new Matrix();
        // Shifting up by offset maps output row offset to canvas row 0. With offset 400, a sticker
        // at output y 450 is drawn at canvas y 50, and anything outside the strip falls outside
        // the canvas.
        matrixInnerOffsetTranslate.postTranslate(0, -offset);

        int canvasSaveCount = canvas.save();
        canvas.concat(matrixInnerOffsetTranslate);

        Matrix baseMatrix = new Matrix();
        // Scaling by width and height maps unit coordinates to output pixels; each drawable also
        // receives the inverse matrix.
        baseMatrix.postScale(width, height);
        Matrix baseMatrixInv = new Matrix();
        baseMatrix.invert(baseMatrixInv);
        ClipParams clipParams = collage.getLayout().getClipParams();
        // Drawables flagged isInClip use this copy of the base matrix, after applyClipInset has
        // run with the layout's clip params; the others use baseMatrix.
        Matrix clipMatrix = new Matrix(baseMatrix);
        RectF dstRect = new RectF(0, 0, width, height);
        StickersImageView.applyClipInset(clipParams, dstRect, clipMatrix, new Matrix(), new RectF());

        Matrix clipMatrixInv = new Matrix();
        clipMatrix.invert(clipMatrixInv);

        CollageFrame frame = collage.getFrame();
        boolean hasFrame = frame != null;
        if (drawables != null && drawables.size() > 0) {
            // Masks are drawn in a pass of their own before any drawable, and only when the clip
            // inset is positive.
            if (clipParams.getInset() > 0) {
                for (StickerDrawable drawable : drawables) {
                    drawable.drawMask(canvas, drawable.isInClip() ? clipMatrix : baseMatrix, false);
                }
            }

            for (StickerDrawable drawable : drawables) {
                // the frame is drawn above cropped images and below all other stickers
                if (hasFrame && !(drawable instanceof CroppedImageStickerDrawable)) {
                    hasFrame = false;
                    frame.draw(canvas, dstRect);
                }

                drawable.draw(canvas,
                        drawable.isInClip() ? clipMatrix : baseMatrix,
                        drawable.isInClip() ? clipMatrixInv : baseMatrixInv);
            }
        }

        // hasFrame is still true here only when no drawable besides cropped images exists, which
        // includes a null or empty list, so the frame is drawn last.
        if (hasFrame) {
            frame.draw(canvas, dstRect);
        }

        // Restoring removes the translation, so the caller's canvas is left as it was.
        canvas.restoreToCount(canvasSaveCount);
    }
}
