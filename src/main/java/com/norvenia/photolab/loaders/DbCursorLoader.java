package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.norvenia.photolab.db.DbHelper;

/**
 * A cursor loader over the app's own database: the cursor comes from query(), and the loader
 * loads again when the cursor's notification uri changes.
 */
abstract class DbCursorLoader extends CursorLoader {

    private final ForceLoadContentObserver observer;

    DbCursorLoader(Context context) {
        super(context);
        observer = new ForceLoadContentObserver();
    }

    protected abstract Cursor query(DbHelper dbHelper);

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = query(new DbHelper(getContext()));
        if (cursor != null) {
            // Fills the window here, off the main thread.
            cursor.getCount();
            cursor.registerContentObserver(observer);
        }
        return cursor;
    }
}
