package com.norvenia.photolab.utils.face;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * The Play services face detector. It is ready only once the device has its detector module
 * (isOperational); until then FaceFinder keeps to the Android detector.
 */
public class GoogleDetector implements Detector {
    private final FaceDetector detector;

    public GoogleDetector(Context context) {
        detector = new FaceDetector.Builder(context).build();
    }

    @Override
    public boolean isReady() {
        return detector.isOperational();
    }

    @Override
    public boolean hasFaces(Bitmap bitmap) {
        return detector.detect(new Frame.Builder().setBitmap(bitmap).build()).size() > 0;
    }

    public void release() {
        detector.release();
    }
}
