package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.FacesSource;

/**
 * The device's photos in which a face was found, newest first (table face).
 */
public class FaceImagesCursorLoader extends DbCursorLoader {

    public FaceImagesCursorLoader(Context context) {
        super(context);
    }

    @Override
    protected Cursor query(DbHelper dbHelper) {
        return FacesSource.getInstance(getContext()).query(false);
    }
}
