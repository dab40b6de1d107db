package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.util.Pair;

/**
 * Loads a cursor together with what was read from it. The cursor stays open while the result is
 * in use, so a change of its notification uri makes the loader load again; it is closed when a
 * newer result replaces it or the loader is reset.
 */
abstract class PairCursorLoader<T> extends AsyncTaskLoader<Pair<Cursor, T>> {
    private Pair<Cursor, T> result;

    private final ForceLoadContentObserver observer;

    PairCursorLoader(Context context) {
        super(context);
        observer = new ForceLoadContentObserver();
    }

    protected abstract Pair<Cursor, T> load();

    @Override
    public Pair<Cursor, T> loadInBackground() {
        Pair<Cursor, T> data = load();
        if (data != null && data.first != null) {
            data.first.getCount();
            data.first.registerContentObserver(observer);
        }
        return data;
    }

    @Override
    public void deliverResult(Pair<Cursor, T> data) {
        if (isReset()) {
            close(data);
            return;
        }
        Pair<Cursor, T> old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Pair<Cursor, T> data) {
        close(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        close(result);
        result = null;
    }

    private static void close(Pair<Cursor, ?> data) {
        if (data != null && data.first != null && !data.first.isClosed()) {
            data.first.close();
        }
    }
}
