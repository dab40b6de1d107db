package com.norvenia.photolab.utils.face;

import android.graphics.Bitmap;

/**
 * A face detector that FaceFinder runs on a decoded image.
 */
public interface Detector {

    boolean isReady();

    boolean hasFaces(Bitmap bitmap);
}
