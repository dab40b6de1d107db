package com.norvenia.stickers.events;

import android.net.Uri;
import android.os.Bundle;

/**
 * A render of ResultProcessorService finished: the file at path (uri when it is published).
 */
public class ResultEvent {
    public final Bundle extras;
    public final String path;
    public final Uri uri;

    public ResultEvent(Bundle extras, String path, Uri uri) {
        this.extras = extras;
        this.path = path;
        this.uri = uri;
    }
}
