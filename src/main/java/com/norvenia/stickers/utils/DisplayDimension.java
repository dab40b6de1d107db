/*
 * Keeps the screen's longer and shorter sides in pixels, and its diagonal in inches, in static
 * fields. They are first set from the system display metrics when the class loads. The first
 * updateDisplaySize call then replaces them with the activity's display size, and a later call
 * does so only if a side is not positive.
 */
package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;

public class DisplayDimension {
    /**
     * Set by the first update; later calls skip the work unless a side is zero or negative.
     */
    private static boolean initialized = false;

    public static int shorterSide = 0;
    public static int longerSide = 0;
    public static float diagonalInches = 0;

    static {
        // Sides are stored as longer and shorter, so the values do not depend on the current
        // orientation.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        longerSide = Math.max(dm.widthPixels, dm.heightPixels);
        shorterSide = Math.min(dm.widthPixels, dm.heightPixels);
        computeDiagonalInches(dm, longerSide, shorterSide);
    }

    public static void updateDisplaySize(Activity context) {
        if (!initialized || longerSide <= 0 || shorterSide <= 0) {
            int width, height;
            // Below API 13 the deprecated getWidth and getHeight are used, and diagonalInches
            // keeps the value set when the class loaded.
            if (Build.VERSION.SDK_INT < 13) { /* deprecated */
                android.view.Display display = context.getWindowManager().getDefaultDisplay();
                width = display.getWidth();
                height = display.getHeight();
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                android.view.Display display = context.getWindowManager().getDefaultDisplay();
                // From API 17, getRealMetrics gives the full physical display size.
                if (Build.VERSION.SDK_INT >= 17) {
                    display.getRealMetrics(metrics);
                    width = metrics.widthPixels;
                    height = metrics.heightPixels;
                } else {
                    display.getMetrics(metrics);
                    // On APIs 13 to 16 the raw size comes from getRawWidth and getRawHeight
                    // through reflection; if that fails, the sizes from getMetrics are used.
                    // metrics is filled either way, so its dpi values are there for the diagonal.
                    try {
                        Method mGetRawH = Display.class.getMethod("getRawHeight");
                        Method mGetRawW = Display.class.getMethod("getRawWidth");
                        width = (Integer) mGetRawW.invoke(display);
                        height = (Integer) mGetRawH.invoke(display);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        display.getMetrics(metrics);
                        height = metrics.heightPixels;
                        width = metrics.widthPixels;
                    }
                }
                computeDiagonalInches(metrics, width, height);
            }

            longerSide = Math.max(width, height);
            shorterSide = Math.min(width, height);

            initialized = true;
        }
    }

    /**
     * Converts each side to inches with that axis's dpi and applies Pythagoras. 1080 by 1920
     * pixels at 440 dpi on both axes gives about 2.45 and 4.36 inches, so a diagonal of about 5.0
     * inches.
     */
    private static void computeDiagonalInches(DisplayMetrics metrics, int width, int height) {
        float widthInches = width / metrics.xdpi;
        float heightInches = height / metrics.ydpi;
        diagonalInches = (float) Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    }
}
