package com.norvenia.photolab;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as on a device: the thread waits and the clock is not pushed on. Robolectric's
 * returns at once and moves the clock by the time asked, so the app's timers that sleep (the
 * analytics flush thread) spin and its uptime budgets (the config fetch's 7 s) run out at once.
 */
@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
