/*
 * Blurs a mutable bitmap in three steps: it copies the pixels into an array, runs three pairs of
 * horizontal then vertical box passes between two arrays, and writes the result back.
 */
package com.norvenia.stickers.utils;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap in place with a box blur run three times per axis (close to a gaussian).
 */
public class BlurHelper {

    public static void blur(Bitmap bitmap, int radius) {
        // Null, recycled or immutable bitmaps and radii below 1 are left untouched, since
        // setPixels cannot write into an immutable bitmap.
        if (bitmap == null || bitmap.isRecycled() || radius < 1 || !bitmap.isMutable()) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            // Primes the window for position 0 with 2r+1 samples and clamps indices below 0 to the
            // edge pixel; with radius 2 it sums pixels 0, 0, 0, 1, 2.
            for (int i = -radius; i <= radius; i++) {
                int c = src[index(line, Math.max(0, Math.min(length - 1, i)), width, horizontal)];
                a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
                count++;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] = (int) (a / count) << 24 | (int) (r / count) << 16
                        | (int) (g / count) << 8 | (int) (b / count);
                // Slides the window one step: it drops the sample at i-radius and adds the one at
                // i+radius+1, both clamped, so the count stays 2r+1 and each channel sum stays
                // exact.
                int out = src[index(line, Math.max(0, i - radius), width, horizontal)];
                int in = src[index(line, Math.min(length - 1, i + radius + 1), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
