package com.norvenia.photolab.utils.face;

import android.graphics.Bitmap;
import android.media.FaceDetector;

/**
 * The platform face detector. It needs an RGB_565 bitmap of even width; a detector is kept per
 * bitmap size.
 */
public class AndroidDetector implements Detector {
    private static final int MAX_FACES = 1;

    private final FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
    private FaceDetector detector;
    private int width;
    private int height;

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean hasFaces(Bitmap bitmap) {
        if (detector == null || width != bitmap.getWidth() || height != bitmap.getHeight()) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            detector = new FaceDetector(width, height, MAX_FACES);
        }
        return detector.findFaces(bitmap, faces) > 0;
    }
}
