/*
 * A BaseErrorEvent subtype that receivers can tell apart from other error events.
 */
package com.norvenia.photolab.events;

public class UploaderError extends BaseErrorEvent {
    public UploaderError(double sessionId, Throwable error) {
        super(sessionId, error);
    }
}
