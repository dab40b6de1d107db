/*
 * Lazily creates one shared Google Analytics Tracker with double-checked locking and returns it to
 * every caller; Category pairs event categories with their string values.
 */
package com.norvenia.photolab.utils.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {

    private volatile static Tracker tracker;

    public enum Category {
        UI("ui_action"),
        TEMPLATE("template_selected"),
        LICENSE("license");

        public final String value;

        Category(String value) {
            this.value = value;
        }
    }

    private GoogleAnalyticsHelper() {

    }

    /**
     * Only the first call's context and scopeXmlId build the tracker; later calls ignore both
     * arguments.
     */
    public static Tracker getTracker(Context context, int scopeXmlId) {
        Tracker t = tracker;
        if (t == null) {
            synchronized (GoogleAnalyticsHelper.class) {
                t = tracker;
                if (t == null) {
                    tracker = t = GoogleAnalytics.getInstance(context)
                            .newTracker(scopeXmlId);
                }
            }
        }
        return t;
    }

}
