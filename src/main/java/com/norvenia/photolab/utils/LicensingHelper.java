/*
 * Declares a license-check API whose parts do nothing: VerificationData.create returns null, the
 * callback interface has no methods, and the constructor, checkLicense and destroy have empty
 * bodies.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.content.Context;

public class LicensingHelper {

    public static class VerificationData {
        public String signature;

        public String data;

        public static VerificationData create(Context context) {
            return null;
        }
    }

    public interface LicenseResultCallback {
    }

    public LicensingHelper(Activity activity, LicenseResultCallback callback) {
    }

    public void checkLicense() {
    }

    public void destroy() {
    }
}
