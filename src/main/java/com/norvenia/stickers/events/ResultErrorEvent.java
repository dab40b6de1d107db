/*
 * Carries the extras of a failed render together with the exception that ended it.
 */
package com.norvenia.stickers.events;

import android.os.Bundle;

/**
 * A render of ResultProcessorService failed.
 */
public class ResultErrorEvent {
    public final Bundle extras;
    public final Throwable error;

    public ResultErrorEvent(Bundle extras, Throwable error) {
        this.extras = extras;
        this.error = error;
    }
}
