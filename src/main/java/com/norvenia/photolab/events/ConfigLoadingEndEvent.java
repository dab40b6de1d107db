package com.norvenia.photolab.events;

/**
 * Posted when a config update ends; error is null when it succeeded.
 */
public class ConfigLoadingEndEvent {
    public final Throwable error;

    public ConfigLoadingEndEvent(Throwable error) {
        this.error = error;
    }
}
