package com.norvenia.photolab.utils;

import android.os.SystemClock;

/**
 * Refuses an action that follows the last allowed one too quickly (a repeated tap), and every
 * action while blocked.
 */
public class UltrafastActionBlocker {
    private static final long MIN_INTERVAL_MILLIS = 500;

    private long lastActionTime;
    private boolean blocked;

    public synchronized boolean isActionAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (blocked || lastActionTime != 0 && now - lastActionTime < MIN_INTERVAL_MILLIS) {
            return false;
        }
        lastActionTime = now;
        return true;
    }

    public synchronized void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
