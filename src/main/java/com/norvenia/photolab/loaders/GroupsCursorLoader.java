/*
 * Loads the categories through DbHelper.queryGroups. The base loader reloads whenever that
 * cursor's notification uri reports a change.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;

/**
 * The categories (table groups) in their order.
 */
public class GroupsCursorLoader extends DbCursorLoader {

    public GroupsCursorLoader(Context context) {
        super(context);
    }

    @Override
    protected Cursor query(DbHelper dbHelper) {
        return dbHelper.queryGroups();
    }
}
