// Stand-in for the libjpeg-turbo JNI encoder (its native library is not served here): gathers horizontal strips and writes them as one JPEG file through Bitmap.compress.
package org.libjpeg.turbo;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Used like libjpeg's compressor: start, write the image's rows top to bottom in strips, finish.
 * Errors are returned as text; null means success.
 */
public class JPEGLibEncoder {
    private static final int QUALITY = 95;

    private final String path;
    private final int width;
    private final int height;
    private Bitmap image;
    private int nextRow;

    public JPEGLibEncoder(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    /**
     * Prepares an image of the given size; false when it cannot be made.
     */
    public boolean startCompress() {
        if (width <= 0 || height <= 0) {
            return false;
        }
        try {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return false;
        }
        nextRow = 0;
        return true;
    }

    /**
     * Takes the next rows from the top of the strip; a strip taller than the rows left (a reused
     * bitmap) gives only those rows.
     */
    public String writeScanlines(Bitmap strip) {
        if (image == null) {
            return "not started";
        }
        if (strip == null || strip.isRecycled()) {
            return "no strip";
        }
        int rows = Math.min(strip.getHeight(), height - nextRow);
        if (rows <= 0) {
            return "too many rows";
        }
        int cols = Math.min(strip.getWidth(), width);
        int[] pixels = new int[cols * rows];
        strip.getPixels(pixels, 0, cols, 0, 0, cols, rows);
        image.setPixels(pixels, 0, cols, 0, nextRow, cols, rows);
        nextRow += rows;
        return null;
    }

    /**
     * Writes the JPEG file and frees the image.
     */
    public String finishCompress() {
        if (image == null) {
            return "not started";
        }
        try {
            if (nextRow < height) {
                return "only " + nextRow + " of " + height + " rows written";
            }
            OutputStream out = new FileOutputStream(path);
            try {
                if (!image.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                    return "compress failed";
                }
            } finally {
                out.close();
            }
            return null;
        } catch (IOException e) {
            return e.toString();
        } finally {
            image.recycle();
            image = null;
        }
    }
}
