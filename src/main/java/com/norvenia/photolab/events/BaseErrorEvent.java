/*
 * A session event carrying a Throwable, for receivers that match its session id.
 */
package com.norvenia.photolab.events;

public class BaseErrorEvent extends BaseEvent {
    public final Throwable error;

    public BaseErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
