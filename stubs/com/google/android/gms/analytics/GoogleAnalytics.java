// Stand-in for Google Analytics (play-services-analytics is not served here): makes trackers whose hits are logged.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A tracker set up from the XML resource, whose string "ga_trackingId" names the property.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(Tracker.readTrackingId(context, configResId));
    }
}
