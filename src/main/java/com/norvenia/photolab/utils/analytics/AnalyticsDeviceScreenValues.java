/*
 * Caches the screen density and pixel width and height taken from the display metrics of the first
 * context passed in. Every later call returns that same instance.
 */
package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density and size in pixels, read once and shared.
 */
public class AnalyticsDeviceScreenValues {

    private static volatile AnalyticsDeviceScreenValues instance;

    public final float density;
    public final int width;
    public final int height;

    public static AnalyticsDeviceScreenValues getInstance(Context context) {
        // Reading the volatile field once into a local keeps the null check and the returned value
        // consistent.
        AnalyticsDeviceScreenValues instance = AnalyticsDeviceScreenValues.instance;
        if (instance == null) {
            instance = new AnalyticsDeviceScreenValues(context);
            AnalyticsDeviceScreenValues.instance = instance;
        }
        return instance;
    }

    private AnalyticsDeviceScreenValues(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        width = dm.widthPixels;
        height = dm.heightPixels;
    }
}
