/*
 * Activity lifecycle hooks for an analytics tracker: onStart and onStop receive the activity, NOOP
 * ignores both, and TrackerProvider supplies the tracker in use.
 */
package com.norvenia.stickers.utils;

import android.app.Activity;

public interface StickerAnalyticsTracker {

    void onStart(Activity activity);

    void onStop(Activity activity);

    StickerAnalyticsTracker NOOP = new StickerAnalyticsTracker() {
        @Override
        public void onStart(Activity activity) {
            //do nothing
        }

        @Override
        public void onStop(Activity activity) {
            //do nothing
        }
    };

    interface TrackerProvider {
        StickerAnalyticsTracker getTracker();
    }
}
