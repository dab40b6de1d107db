package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;

/**
 * The recent photos that are not hidden, newest first, with their face flag (column 7).
 */
public class RecentCursorLoader extends DbCursorLoader {

    public RecentCursorLoader(Context context) {
        super(context);
    }

    @Override
    protected Cursor query(DbHelper dbHelper) {
        return RecentImageSource.getInstance(getContext()).getRecentsWithFaces();
    }
}
