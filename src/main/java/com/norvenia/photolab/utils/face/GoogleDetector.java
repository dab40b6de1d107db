package com.norvenia.photolab.utils.face;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The Play services face detector. The vision library is not part of this build, so the detector
 * never becomes ready and FaceFinder keeps to the Android detector.
 */
public class GoogleDetector implements Detector {

    public GoogleDetector(Context context) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean hasFaces(Bitmap bitmap) {
        return false;
    }

    public void release() {
    }
}
