/*
 * Shows a solid fill whose HSV value (brightness) can be replaced while hue and saturation stay
 * fixed. The constructor records the starting value and a clamped range around it, and
 * setAdjustment repaints the fill from the stored color.
 */
package com.norvenia.stickers.controls;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;

import com.norvenia.stickers.models.Adjustable;

public class AdjustColorDrawable extends PaintDrawable implements Adjustable {

    private final float originalValue;
    private final float minValue;
    private final float maxValue;
    final float[] hsv = new float[3];
    private final int color;
    private float brightness;


    public AdjustColorDrawable(int color) {
        super(color);
        this.color = color;

        Color.colorToHSV(this.color, hsv);
        originalValue = hsv[2];

        // The range is ±0.25 around the value, clamped to 0..1. An end within 4% of the span from
        // the original is pinned to the original: value 0.99 gives threshold 0.0104, so max
        // becomes 0.99.
        float val = 1f * 0.25f;
        float min = Math.max(0f, Math.min(1f, originalValue - val));
        float max = Math.max(0f, Math.min(1f, originalValue + val));
        float deltaVal = (max - min) * 0.01f;
        float valThreshhold = deltaVal * 4;
        max = originalValue > (1f - valThreshhold) ? originalValue : max;
        min = originalValue < valThreshhold ? originalValue : min;

        maxValue = max;
        minValue = min;
    }

    @Override
    public void setAdjustment(float brightness) {
        // Float.MIN_VALUE acts as a reset marker for the constructor's value. The HSV array is
        // refilled from the stored color each time, so adjustments never compound.
        this.brightness = brightness == Float.MIN_VALUE ? originalValue : brightness;
        Color.colorToHSV(color, hsv);
        hsv[2] = this.brightness;
        getPaint().setColor(Color.HSVToColor(hsv));
    }
}
