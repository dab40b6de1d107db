package com.norvenia.stickers.utils;

/**
 * A gesture detector that reports scaling and rotation about a focal point.
 */
public interface IBCScaleAndRotateGestureDetector {
    float getFocusX();

    float getFocusY();

    /**
     * The scale since the previous event, 1 for none.
     */
    float getScaleFactor();

    /**
     * The rotation since the previous event, in degrees.
     */
    double getRotationDegrees();
}
