package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;

/**
 * The tabs of the catalogue in their order (table tabs).
 */
public class TabsCursorLoader extends DbCursorLoader {

    public TabsCursorLoader(Context context) {
        super(context);
    }

    @Override
    protected Cursor query(DbHelper dbHelper) {
        return dbHelper.queryTabs();
    }
}
