// Stand-in for Play services vision's FaceDetector (play-services-vision is not served here): as on a
// device without the detector module, it is never operational and finds no faces.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
    private FaceDetector() {
    }

    public boolean isOperational() {
        return false;
    }

    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<>();
    }

    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
