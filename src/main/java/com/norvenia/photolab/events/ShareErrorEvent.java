/*
 * A BaseErrorEvent subtype, so receivers can subscribe to share errors separately.
 */
package com.norvenia.photolab.events;

public class ShareErrorEvent extends BaseErrorEvent {
    public ShareErrorEvent(double sessionId, Throwable error) {
        super(sessionId, error);
    }
}
