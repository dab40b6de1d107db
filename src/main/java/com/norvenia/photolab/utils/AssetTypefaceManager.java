/*
 * Loads the three Roboto typefaces from app assets on first request and returns the same Typeface
 * objects afterwards. Each getter uses double-checked locking on the single class lock shared by
 * all three, so concurrent first calls create each typeface only once. The asset path of each
 * typeface comes from a string resource.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.norvenia.emoselfie.R;

public class AssetTypefaceManager {

    public static final String TAG = Utils.getClassTag(AssetTypefaceManager.class);

    /**
     * Volatile so the unlocked null check in each getter sees a fully built Typeface published by
     * another thread.
     */
    private static volatile Typeface robotoLightTypeface = null;
    private static volatile Typeface robotoMediumTypeface = null;
    private static volatile Typeface robotoRegularTypeface = null;
    private static volatile Typeface fallbackTypeface = null;

    /**
     * The second null check inside the lock stops a thread that waited on the lock from loading
     * the font again. If createFromAsset throws, the field stays null and a later call tries
     * again.
     */
    public static Typeface getRobotoLight(final Context context) {
        if(robotoLightTypeface == null) {
            synchronized (AssetTypefaceManager.class) {
                if(robotoLightTypeface == null) {
                    // The application context is used for the string and asset lookups, so any
                    // context, including a short-lived one, can be passed in.
                    Context app = context.getApplicationContext();
                    String asset = app.getString(R.string.font_roboto_light);
                    robotoLightTypeface =
                            Typeface.createFromAsset(app.getAssets(), asset);
                }
            }
        }
        return robotoLightTypeface;
    }

    /**
     * Same locking pattern as getRobotoLight, for the medium weight.
     */
    public static Typeface getRobotoMedium(final Context context) {
        if(robotoMediumTypeface == null) {
            synchronized (AssetTypefaceManager.class) {
                if(robotoMediumTypeface == null) {
                    Context app = context.getApplicationContext();
                    String asset = app.getString(R.string.font_roboto_medium);
                    robotoMediumTypeface =
                            Typeface.createFromAsset(app.getAssets(), asset);
                }
            }
        }
        return robotoMediumTypeface;
    }

    /**
     * Same locking pattern as getRobotoLight, for the regular weight.
     */
    public static Typeface getRobotoRegular(final Context context) {
        if(robotoRegularTypeface == null) {
            synchronized (AssetTypefaceManager.class) {
                if(robotoRegularTypeface == null) {
                    Context app = context.getApplicationContext();
                    String asset = app.getString(R.string.font_roboto_regular);
                    robotoRegularTypeface =
                            Typeface.createFromAsset(app.getAssets(), asset);
                }
            }
        }
        return robotoRegularTypeface;
    }
}
