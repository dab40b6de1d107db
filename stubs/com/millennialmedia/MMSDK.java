// Stand-in for the Millennial Media ad SDK (not served here): keeps its set-up; it serves no ads.
package com.millennialmedia;

import android.app.Application;
import android.util.Log;

public class MMSDK {
    private static final String TAG = "MMSDK";

    private static boolean initialized;
    private static AppInfo appInfo;

    public static synchronized void initialize(Application application) {
        initialized = true;
        Log.i(TAG, "initialize " + application.getPackageName());
    }

    public static synchronized void setAppInfo(AppInfo info) {
        if (!initialized) {
            throw new IllegalStateException("MMSDK.initialize must be called first");
        }
        appInfo = info;
        Log.i(TAG, "site id " + info.getSiteId());
    }
}
