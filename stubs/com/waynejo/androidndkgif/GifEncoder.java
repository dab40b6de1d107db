// Stand-in for androidndkgif's GifEncoder (a native library, not served here): writes the given frames and delays to a GIF file through com.squareup:gifencoder.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class GifEncoder {

    /**
     * STABLE_HIGH_MEMORY: each frame gets its own palette (median cut) with Floyd-Steinberg
     * dithering, the encoder's default options.
     */
    public enum EncodingType {
        ENCODING_TYPE_STABLE_HIGH_MEMORY
    }

    private int width;
    private int height;
    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;

    /**
     * Opens the file at path for a GIF of the given size that loops forever.
     */
    public void init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, 0);
        } catch (IOException e) {
            closeQuietly();
            throw new FileNotFoundException("Cannot write " + path + ": " + e.getMessage());
        }
    }

    /**
     * Appends the bitmap (of the size given to init) as the next frame, shown for delayMs.
     * Returns false when it could not be written.
     */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        if (encoder == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            return false;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            encoder.addImage(pixels, width, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the GIF trailer and closes the file.
     */
    public void close() {
        if (encoder == null) {
            return;
        }
        try {
            encoder.finishEncoding();
        } catch (IOException e) {
            e.printStackTrace();
        }
        encoder = null;
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
