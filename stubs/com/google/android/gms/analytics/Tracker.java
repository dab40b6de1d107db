// Stand-in for Google Analytics' Tracker (play-services-analytics is not served here): each hit is logged.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    static String readTrackingId(Context context, int configResId) {
        try {
            XmlResourceParser parser = context.getResources().getXml(configResId);
            try {
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && "string".equals(parser.getName())
                            && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                        return parser.nextText();
                    }
                }
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot read tracker config " + configResId, e);
        }
        return null;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only writes the hit to logcat, while the library adds the tracker's own fields, such as the
     * client id, and sends the hit to Google Analytics.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        Log.i(TAG, "Hit for " + trackingId + ": " + hit);
    }
}
