package com.norvenia.stickers.utils;

import android.view.animation.Interpolator;

/**
 * Goes out and back twice with a shrinking swing, ending where it started: used to shake a view.
 */
public class CustomBounceInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return (float) (Math.sin(t * Math.PI * 4) * (1f - t));
    }
}
