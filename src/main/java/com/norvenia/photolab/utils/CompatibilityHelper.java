/*
 * Sets a view's background through setBackground on Jelly Bean and later, and through the
 * deprecated setBackgroundDrawable on older releases, which lack the newer method.
 */
package com.norvenia.photolab.utils;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class CompatibilityHelper {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setViewBackground(View view, Drawable drawable) {
        if (Utils.hasJellyBean()) {
            view.setBackground(drawable);
        } else {
            //noinspection deprecation
            view.setBackgroundDrawable(drawable);
        }
    }
}
