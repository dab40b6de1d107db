/*
 * Keeps per-image face detection results in the SQLite "face" table from DbImpl, one row per
 * integer id, and broadcasts on CONTENT_URI so cursors from query reload after writes. insert
 * overwrites by id, delete removes a batch in one transaction and clearAll empties the table.
 * query hands out an observed, newest-first cursor for lists, while getAll copies every row into
 * FaceImage objects keyed by id. FaceImage reads columns by position, so it relies on the table's
 * column order matching the order insert writes them.
 */
package com.norvenia.photolab.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.SparseArray;

import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.sql.Timestamp;

/**
 * Wraps the "face" table. Every change that should refresh the list notifies CONTENT_URI, which is
 * the URI the cursors from query observe.
 */
public class FacesSource {

    private static final String TAG = Utils.getClassTag(FacesSource.class);

    public static final Uri CONTENT_URI = Uri.parse("content://com.norvenia.photolab/face");

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built object to
     * another thread.
     */
    private static volatile FacesSource instance;

    private final Context appContext;
    private final DbImpl database;

    public static FacesSource getInstance(Context context) {
        FacesSource localInstance = instance;
        if (localInstance == null) {
            synchronized (FacesSource.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // The application context is kept so the shared instance never holds on to an
                    // Activity.
                    localInstance = new FacesSource(context.getApplicationContext());
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public FacesSource(Context context) {
        appContext = context.getApplicationContext();
        database = DbImpl.getInstance(context);
    }

    /**
     * Notifies even when the table was already empty.
     */
    public void clearAll() {
        database.getWritableDatabase().delete("face", null, null);
        appContext.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    /**
     * CONFLICT_REPLACE makes this an upsert: inserting an id that exists replaces its whole row.
     */
    public boolean insert(int id, String path, boolean isFace,
                          int type, long dateTaken, long modifiedDate) {
        ContentValues values = new ContentValues(6);
        values.put("_id", id);
        values.put("uri", Uri.fromFile(new File(path)).toString());
        // The boolean is stored as 1 or 0, which is what the "face_detection == 1" filters test.
        values.put("face_detection", isFace);
        values.put("type", type);
        values.put("datetaken", dateTaken);
        values.put("date_modified", modifiedDate);

        long rowId = database.getWritableDatabase().insertWithOnConflict("face",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        // Only detected faces appear in query(false), so inserts of non-faces skip the
        // notification.
        if (isFace) {
            appContext.getContentResolver().notifyChange(CONTENT_URI, null);
        }

        // insertWithOnConflict returns -1 on failure, so any row id of 0 or more counts as
        // success.
        return (0L <= rowId);
    }

    /**
     * With includeUndetected false, only detected faces are returned; true returns every row. Rows
     * come newest first by datetaken. The caller owns the cursor and must close it.
     */
    public Cursor query(boolean includeUndetected) {
        Cursor cursor = database.getReadableDatabase().query("face",
                null,
                includeUndetected ? null : "face_detection == 1",
                null, null, null,
                "datetaken DESC");

        cursor.setNotificationUri(appContext.getContentResolver(), CONTENT_URI);

        return cursor;
    }

    /**
     * Reads every row, detected or not, into a snapshot keyed by id; the cursor is always closed,
     * even if reading throws.
     */
    public SparseArray<FacesSource.FaceImage> getAll() {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase()
                    .query("face", null, null, null, null, null, null);

            SparseArray<FacesSource.FaceImage> faces = new SparseArray<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    FacesSource.FaceImage face = new FacesSource.FaceImage(cursor);
                    faces.append(face.id, face);
                } while (cursor.moveToNext());
            }

            return faces;
        } finally {
            Utils.closeCursorQuietly(cursor);
        }
    }

    /**
     * Deletes by each value's id inside one transaction, so either every delete commits or, if one
     * throws, none do and the exception propagates.
     */
    public int delete(SparseArray<FaceImage> faceInfos) {
        SQLiteDatabase db = database.getWritableDatabase();
        int count = 0;

        try {
            db.beginTransaction();

            for (int i = 0; i < faceInfos.size(); i++) {
                FaceImage faceInfo = faceInfos.get(faceInfos.keyAt(i));

                count += db.delete("face",
                        "_id==?",
                        new String[]{Integer.toString(faceInfo.id)});
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Observers are told only when at least one row was actually removed.
        if (count > 0) {
            appContext.getContentResolver().notifyChange(CONTENT_URI, null);
        }

        return count;
    }

    public static class FaceImage {
        public int id;
        public String pathUrl;
        public boolean detected;
        public int type;
        public long dateTaken;
        public long dateModified;

        /**
         * Columns are read by index: 0 id, 1 uri, 2 detection flag, 3 type, 4 date taken, 5 date
         * modified.
         */
        public FaceImage(Cursor cursor) {
            id = cursor.getInt(0);
            pathUrl = cursor.getString(1);
            detected = cursor.getInt(2) == 1;
            type = cursor.getInt(3);
            dateTaken = cursor.getLong(4);
            dateModified = cursor.getLong(5);
        }

        @Override
        public String toString() {
            // dateTaken is formatted as milliseconds, while dateModified is scaled from seconds,
            // e.g. 1500 becomes Timestamp(1500000).
            return "FaceImage{"
                    + "id=" + id
                    + ", pathUrl='" + pathUrl + '\''
                    + ", detected=" + detected
                    + ", type=" + type
                    + ", dateTaken=" + new Timestamp(dateTaken)
                    + ", dateModified=" + new Timestamp(dateModified * 1000L) // seconds
                    + '}';
        }
    }
}
