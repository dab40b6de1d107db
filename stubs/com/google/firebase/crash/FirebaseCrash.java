// Stand-in for Firebase Crash Reporting (firebase-crash is not served here): reports and log lines are logged.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
