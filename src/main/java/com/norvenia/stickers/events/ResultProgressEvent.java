/*
 * One progress report of a render: its extras, a percent value, an id string and the output path
 * being written.
 */
package com.norvenia.stickers.events;

import android.os.Bundle;

/**
 * Progress (percent) of a render of ResultProcessorService into path.
 */
public class ResultProgressEvent {
    public final Bundle extras;
    public final int progress;
    public final String id;
    public final String path;

    public ResultProgressEvent(Bundle extras, int progress, String id, String path) {
        this.extras = extras;
        this.progress = progress;
        this.id = id;
        this.path = path;
    }
}
