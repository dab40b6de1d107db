/*
 * Event object with no payload; only its type and its class-derived TAG carry information.
 */
package com.norvenia.neuro.events;

import com.norvenia.photolab.utils.Utils;

public class FeedRefreshEvent {
    public static final String TAG = Utils.getClassTag(FeedRefreshEvent.class);

    public FeedRefreshEvent() {
    }
}
