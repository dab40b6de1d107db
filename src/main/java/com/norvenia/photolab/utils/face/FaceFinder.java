/*
 * Checks a bitmap for faces with an Android detector first and, only when the engine is
 * ANDROID_GOOGLE, with a Google detector as a fallback. Each detector run is timed and logged with
 * running stats. The Google detector is absent if its constructor throws, and is released and
 * dropped after an exception on its path in detectFaces.
 */
package com.norvenia.photolab.utils.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.Utils;

import java.util.HashMap;

public class FaceFinder {

    /**
     * One Info per detector, created on that detector's first run.
     */
    private final HashMap<Detector, Info> mDetectorInfos = new HashMap<>();
    private final AndroidDetector mAndroidDetector = new AndroidDetector();
    private GoogleDetector mGoogleDetector;

    public FaceFinder(Context context) {
        try {
            // If this throws, the finder keeps working with the Android detector only.
            mGoogleDetector = new GoogleDetector(context);
        } catch (Throwable e) {
            mGoogleDetector = null;
            e.printStackTrace();
        }
    }

    // Returns 8 if the Android detector found a face, 4 if the Google detector did, 0 otherwise
    public int detectFaces(Bitmap bitmap, FaceFinderService.Engine engine) {

        try {
            boolean androidResult = runDetector(bitmap, mAndroidDetector);

            if (androidResult) {
                return 8;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            // Reached only when the Android detector found no face or threw.
            if (engine == FaceFinderService.Engine.ANDROID_GOOGLE && mGoogleDetector != null && mGoogleDetector.isReady()) {
                boolean googleResult = runDetector(bitmap, mGoogleDetector);
                if (googleResult) {
                    return 4;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Releasing before nulling frees the detector's resources, and later calls then skip
            // the Google path.
            release();
            mGoogleDetector = null;
        }

        return 0;
    }

    /**
     * Returns false without running when the detector is not ready; an exception from hasFaces
     * also becomes false, so callers see any failure as no face. Each run records elapsed uptime,
     * the result and the bitmap size, such as "640x480".
     */
    private boolean runDetector(Bitmap bitmap, Detector detector) {
        boolean result = false;
        if (detector.isReady()) {
            try {
                Info info = mDetectorInfos.get(detector);
                if (info == null) {
                    info = new Info(detector);
                    mDetectorInfos.put(detector, info);
                }
                long time = SystemClock.uptimeMillis();
                result = detector.hasFaces(bitmap);
                info.add(SystemClock.uptimeMillis() - time, result, bitmap.getWidth() + "x" + bitmap.getHeight());
            } catch (Throwable e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    public void release() {
        if (mGoogleDetector != null) {
            mGoogleDetector.release();
        }
    }

    private static class Info {
        final String tag;
        int count;
        long totalTime;
        int successCount;

        public Info(Detector detector) {
            tag = Utils.getClassTag(detector.getClass());
        }

        /**
         * The logged average uses integer division of total time by count. For example, runs of 30
         * and 45 ms log avg=37.
         */
        public void add(long time, boolean success, String size) {
            count++;
            totalTime += time;
            if (success) {
                successCount++;
            }
            Log.d(tag, "Add: time=" + time + "; result=" + success +
                    "; avg=" + (totalTime / count) + "; count=" + count + "; size=" + size);
        }
    }
}
