// Stand-in for the Facebook SDK's AppEventsLogger (the SDK's services are not reachable here): app events are logged.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(Context context) {
        this.packageName = context.getPackageName();
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    /**
     * Only writes the event name and its parameters to logcat, while the SDK queues the event for
     * upload to Facebook.
     */
    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder params = new StringBuilder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                params.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        Log.i(TAG, packageName + " event " + eventName + params);
    }
}
