package com.norvenia.photolab.events;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An event posted on the bus for one session: receivers compare the session id with their own.
 */
public class BaseEvent {
    private static final AtomicLong lastSessionId = new AtomicLong(System.currentTimeMillis());

    private final double sessionId;

    public BaseEvent(double sessionId) {
        this.sessionId = sessionId;
    }

    public double getSessionId() {
        return sessionId;
    }

    /**
     * A new id, different from every id given before in this process.
     */
    public static double newSessionId() {
        return lastSessionId.incrementAndGet();
    }
}
