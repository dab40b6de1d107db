/*
 * Runs the image source's query on a background thread and keeps the last cursor. The cursor's
 * content observer makes the loader load again when the data changes. The loader owns the cursors
 * it delivers: a replaced cursor is closed after its successor is delivered, and cursors from
 * canceled loads or after a reset are closed too.
 */
package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.norvenia.stickers.data.ImageSource;

/**
 * Loads the images of an image source, and again whenever its cursor reports a change.
 */
public class ImagesCursorLoader extends AsyncTaskLoader<Cursor> {
    private final ImageSource source;
    private final Bundle args;
    protected final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public ImagesCursorLoader(Context context, ImageSource source, Bundle args) {
        super(context);
        this.source = source;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = source.query(getContext(), args);
        if (result != null) {
            // getCount makes the cursor fill its window here, on the background thread, rather
            // than later on the main thread.
            result.getCount();
            // When the data under this cursor changes, the observer starts a new load.
            result.registerContentObserver(observer);
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        // A result arriving after a reset has no receiver, so it is closed.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one is delivered, and not when the same
        // cursor is delivered again.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // The kept cursor is delivered at once; a new load runs only if content changed while
        // stopped or nothing is loaded yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        // The result of a canceled load is discarded.
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
