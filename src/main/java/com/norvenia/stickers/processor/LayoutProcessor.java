/*
 * Renders a collage into a JPEG file in horizontal strips, so only one strip-sized bitmap is held
 * at a time. For each strip, encodeJpeg has the BackgroundProvider fill a bitmap with the
 * background rows. ProcessorWrapper.drawCollage then draws the stickers and frame over it at the
 * strip's row offset, and the native encoder takes the rows in top-to-bottom order. The strip
 * height depends on ProcessorWrapper.memoryClass, which processCollage sets before calling in.
 */
package com.norvenia.stickers.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.service.InterruptibleIntentService;
import com.norvenia.stickers.service.ProgressCallback;

import java.util.HashMap;
import java.util.List;

import org.libjpeg.turbo.JPEGLibEncoder;

class LayoutProcessor {

    /**
     * May return a different bitmap than b. An immutable input is copied into a mutable one and
     * then recycled, because a Canvas can only draw into a mutable bitmap, so callers must keep
     * only the returned reference.
     */
    private static Bitmap drawStrip(Bitmap b, int offset, int resultW, int resultH, List<StickerDrawable> drawables, Collage collage) {
        Bitmap.Config conf = b.getConfig();
        if (conf == null) {
            conf = Bitmap.Config.ARGB_8888;
        }
        if(!b.isMutable()){
            Bitmap newB = b.copy(conf, true);
            b.recycle();
            b = newB;
        }

        Canvas canvas = new Canvas(b);
        ProcessorWrapper.drawCollage(canvas, offset, resultW, resultH, drawables, collage);

        return b;
    }

    public void encodeJpeg(Context context,
                           String outputFilePath,
                           Collage collage,
                           ProgressCallback callback,
                           List<StickerDrawable> drawables) throws Exception {
        final Layout layout = collage.getLayout();

        final BackgroundProvider backgroundProvider = BackgroundProvider.create(context, collage, drawables);

        final long start = System.currentTimeMillis();

        try {
            final int resultW = layout.getSize().width;
            final int resultH = layout.getSize().height;

            JPEGLibEncoder enc = new JPEGLibEncoder(outputFilePath, resultW, resultH);
            // startCompress has to succeed before any writeScanlines call; a failure ends the job
            // before any strip is rendered.
            if (!enc.startCompress()) {
                throw new Exception("JPEGLibEncoder init error");
            }

            // Rows per strip are the pixel budget divided by the width, rounded down. Example:
            // memory class 128, width 2000 and height 3000 give 800000 / 2000 = 400 rows and
            // ceil(3000 / 400) = 8 strips, with the last one covering rows 2800 to 3000.
            final int stripPixelBudget = ProcessorWrapper.memoryClass > 64 ? 800000 : 300000;
            final int hStep = stripPixelBudget / (resultW);
            final int hSteps = (int) Math.ceil((double) resultH / (double) hStep);

            Rect stripRect = new Rect();
            HashMap<String, Object> stripCache = new HashMap<String, Object>(2);
            Bitmap bitmap = null;

            long jniTime = 0;
            long drawTime = 0;

            for (int i = 0; i < hSteps; i++) {
                try {
                    InterruptibleIntentService.checkInterrupted();

                    if (callback != null) {
                        // Progress is sent at the start of each strip, so with 8 strips it runs 0,
                        // 12, 25 … 87 and never reaches 100 here.
                        callback.onProgress(collage, i * 100 / hSteps);
                    }

                    // Clamping the bottom to resultH makes the last strip only as tall as the rows
                    // that are left.
                    stripRect.set(0, i * hStep, resultW, Math.min(resultH, i * hStep + hStep));

                    // the previous strip's bitmap is passed in for reuse
                    bitmap = backgroundProvider.render(stripRect, stripCache, bitmap);

                    // !Draw
                    {
                        final long drawTimeStart = System.currentTimeMillis();
                        bitmap = drawStrip(bitmap, i * hStep, resultW, resultH, drawables, collage);
                        drawTime += System.currentTimeMillis() - drawTimeStart;
                    }

                    final long jniTimeStart = System.currentTimeMillis();
                    // The encoder takes scanlines in sequence, so strips must be written in order;
                    // a non-empty returned string means the write failed.
                    final String result = enc.writeScanlines(bitmap);
                    jniTime += System.currentTimeMillis() - jniTimeStart;

                    if (result != null && result.length() > 0) {
                        throw new Exception("JPEGLibEncoder write error");
                    }

                    InterruptibleIntentService.checkInterrupted();
                } catch (Throwable e) {
                    // On any failure, including an interrupt, the strip bitmap is recycled and the
                    // encoder is finished before the exception is rethrown.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    enc.finishCompress();
                    throw e;
                }
            }

            if (bitmap != null) {
                bitmap.recycle();
            }

            final String encodeResult = enc.finishCompress();

            Log.i("JPEGTime", "Time = " + (System.currentTimeMillis() - start) + "; hSteps = " + hSteps +
                    "; jniTime = " + jniTime + "; drawTime = " + drawTime);

            if (encodeResult != null && encodeResult.length() > 0) {
                throw new Exception("JPEGLibEncoder close error");
            }

            InterruptibleIntentService.checkInterrupted();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs whether encoding succeeded or failed, so the background provider is released in
            // both cases.
            final String releaseResult = backgroundProvider.release();
            if (releaseResult != null && releaseResult.length() > 0) {
                throw new Exception("JPEGLibDecoder close error");
            }
        }
    }

}
