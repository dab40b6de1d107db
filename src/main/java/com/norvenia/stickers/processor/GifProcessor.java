/*
 * Writes an animated GIF to path: for each frame of the collage's GIF URI, it draws the collage
 * over the frame and encodes the result with that frame's own duration. One bitmap of the source
 * size is decoded into, drawn on and encoded for every frame, so the output has the source's
 * dimensions. Interruption is checked before each frame and once more at the end. The encoder and
 * bitmap are released in the inner finally and the decoder in the outer one, whether the work
 * completes or throws.
 */
package com.norvenia.stickers.processor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.service.InterruptibleIntentService;
import com.norvenia.stickers.service.ProgressCallback;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.InputSource;

class GifProcessor {
    public void processToGif(Context context, String path, Collage collage, ProgressCallback progressCallback, List<StickerDrawable> stickers) throws IOException, InterruptedException {
        Uri uri = collage.getUri();
        ContentResolver resolver = context.getContentResolver();
        GifDecoder gifDecoder = null;
        long time = System.currentTimeMillis();

        try {
            GifOptions options = new GifOptions();
            // Frames are decoded as opaque.
            options.setInIsOpaque(true);
            gifDecoder = new GifDecoder(new InputSource.UriSource(resolver, uri), options);
            Log.d("GifQuality", "Process decoder " + gifDecoder.getWidth() + "x" + gifDecoder.getHeight());
            GifEncoder encoder = new GifEncoder();
            encoder.init(gifDecoder.getWidth(), gifDecoder.getHeight(), path, GifEncoder.EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY);
            int frameCount = gifDecoder.getNumberOfFrames();
            long decodeTime = 0;
            long encodeTime = 0;
            int delay;

            Bitmap bitmap = null;
            try {
                bitmap = Bitmap.createBitmap(gifDecoder.getWidth(), gifDecoder.getHeight(), Bitmap.Config.ARGB_8888);
                for (int i = 0; i < frameCount; i++) {
                    InterruptibleIntentService.checkInterrupted();
                    long startDecodeFrameTime = System.currentTimeMillis();
                    // seekToFrame writes frame i into the shared bitmap, replacing the previous
                    // frame's drawing before the collage is drawn again.
                    gifDecoder.seekToFrame(i, bitmap);
                    decodeTime += System.currentTimeMillis() - startDecodeFrameTime;

                    delay = gifDecoder.getFrameDuration(i);
                    Canvas frameCanvas = new Canvas(bitmap);
                    ProcessorWrapper.drawCollage(frameCanvas, 0, bitmap.getWidth(), bitmap.getHeight(), stickers, collage);
                    long startWriteFrameTime = System.currentTimeMillis();
                    encoder.encodeFrame(bitmap, delay);
                    encodeTime += System.currentTimeMillis() - startWriteFrameTime;
                }
            } finally {
                // This runs even when a frame fails or the work is interrupted.
                encoder.close();
                if (bitmap != null)
                    bitmap.recycle();
            }

            // decodeTime and encodeTime are sums of per-frame milliseconds.
            Log.i("GifProcessor", "Time = " + (System.currentTimeMillis() - time) + "; frameCount = " + frameCount + "; decodeTime = " + decodeTime + "; encodeTime = " + encodeTime);

            InterruptibleIntentService.checkInterrupted();
        } catch (Exception error) {
            // The exception is printed and rethrown unchanged. The rethrow compiles because only
            // the declared checked exceptions can reach it.
            error.printStackTrace();
            throw error;
        } finally {
            if (gifDecoder != null)
                gifDecoder.recycle();
        }
    }
}
