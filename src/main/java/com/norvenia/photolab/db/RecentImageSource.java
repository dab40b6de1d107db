/*
 * Records images the user opened in the "recent" table, with an optional cached file, an uploaded
 * remote URI and its upload time, a hidden flag and an email notification flag. Rows begin hidden
 * through insertHidden or putRemote and become visible once putFile stores a file or markChosen
 * finds one. getRecentsWithFaces joins the face table for the list screen and refreshes the static
 * flags read by isRecentsEmpty and hasFaceDetected. Most writes catch any Throwable and only print
 * it, so callers get no failure signal.
 */
package com.norvenia.photolab.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the "recent" table, keyed by the source URI string. Cursors handed out here observe
 * RECENT_UI_URI. Most writes notify both URIs, but putRemote notifies only RECENT_URI.
 */
public class RecentImageSource implements Closeable {

    private static final String TAG = Utils.getClassTag(RecentImageSource.class);

    private static final Uri RECENT_URI = Uri.parse("content://com.norvenia.photolab/recent");
    private static final Uri RECENT_UI_URI = Uri.parse("content://com.norvenia.photolab/recent_ui");
    private static volatile RecentImageSource instance;
    /**
     * Both flags stay null, which the getters read as false, until getRecentsWithFaces first runs;
     * they are static and so shared by every instance.
     */
    private static volatile Boolean recentsEmpty = null;
    private static volatile Boolean anyFaceDetected = null;
    private final Context appContext;
    private final DbImpl database;

    public RecentImageSource(Context context) {
        appContext = context.getApplicationContext();
        database = DbImpl.getInstance(context);
    }

    public static RecentImageSource getInstance(Context context) {
        RecentImageSource localInstance = instance;
        if (localInstance == null) {
            synchronized (RecentImageSource.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new RecentImageSource(context.getApplicationContext());
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public static boolean isRecentsEmpty() {
        return recentsEmpty != null && recentsEmpty;
    }

    public static boolean hasFaceDetected() {
        return anyFaceDetected != null && anyFaceDetected;
    }

    /**
     * Nothing to release; the database belongs to the shared DbImpl.
     */
    @Override
    public void close() {
    }

    /**
     * Bumps the row's date to now so it sorts first, then recomputes its hidden flag; an unknown
     * URI is only logged, never inserted.
     */
    public void markChosen(Uri uri) {
        ContentValues values = new ContentValues(1);
        values.put("date", DbHelper.getCurrentTimestamp());

        SQLiteDatabase db = database.getWritableDatabase();
        if (db.update("recent", values, "_id=?",
                new String[]{uri.toString()}) > 0) {
            // A row stays hidden while it has no cached file.
            db.execSQL("UPDATE recent SET is_hidden=(file IS NULL) WHERE _id=?", new Object[]{uri.toString()});
            ContentResolver cr = appContext.getContentResolver();
            cr.notifyChange(RECENT_URI, null);
            cr.notifyChange(RECENT_UI_URI, null);
        } else {
            Log.d(TAG, "chosen(" + uri + ") nothing to update");
        }
    }

    /**
     * insertHidden returns false when the row already exists, so a new URI becomes a hidden row
     * and an existing one is moved to the top and made visible if it has a file.
     */
    public void ensureRecent(Uri uri) {
        if (!insertHidden(uri)) {
            markChosen(uri);
        }
    }

    public boolean insertHidden(Uri uri) {
        ContentValues values = new ContentValues(3);
        values.put("_id", uri.toString());
        values.put("date", DbHelper.getCurrentTimestamp());
        values.put("is_hidden", 1);

        SQLiteDatabase db = database.getWritableDatabase();

        // CONFLICT_IGNORE leaves an existing row untouched and returns -1, so false here usually
        // means the URI is already recorded; no observers are notified.
        long rowId = db.insertWithOnConflict("recent",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE);

        return 0L <= rowId;
    }

    /**
     * Inserts a visible row with its cached file, or, if the URI already exists, updates that
     * row's date, file and hidden flag instead.
     */
    public void putFile(Uri uri, Uri file) {
        ContentValues values = new ContentValues(4);
        values.put("_id", uri.toString());
        values.put("date", DbHelper.getCurrentTimestamp());
        values.put("file", file.toString());
        values.put("is_hidden", 0);

        SQLiteDatabase db = database.getWritableDatabase();

        long rowId = db.insertWithOnConflict("recent",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE);

        if (rowId < 0) {
            // The key is dropped so the fallback update only sets the other columns on the
            // matching row.
            values.remove("_id");
            if (db.update("recent", values, "_id=?",
                    new String[]{uri.toString()}) <= 0) {
                Log.d(TAG, "putFile(" + uri + ") update failed");
                return;
            }
        }

        ContentResolver cr = appContext.getContentResolver();
        cr.notifyChange(RECENT_URI, null);
        cr.notifyChange(RECENT_UI_URI, null);
    }

    /**
     * Updates the remote URI and upload time of an existing row; when none exists it inserts a
     * hidden row with just those values.
     */
    public void putRemote(Uri uri, Uri remote) {
        ContentValues values = new ContentValues(3);
        values.put("uri", remote.toString());
        values.put("upload_date", DbHelper.getCurrentTimestamp());

        SQLiteDatabase db = database.getWritableDatabase();
        int rows = db.update("recent", values,
                "_id=?", new String[]{uri.toString()});
        if (rows <= 0) {
            values.put("_id", uri.toString());
            values.put("is_hidden", 1);
            long rowId = db.insertWithOnConflict("recent",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            if (rowId < 0) {
                Log.d(TAG, "putRemote(" + uri + ") insert failed");
                return;
            }
        }

        appContext.getContentResolver().notifyChange(RECENT_URI, null);
    }

    /**
     * Visible recents joined with their face detection flag (column 7).
     * Also updates the cached empty / face-detected flags.
     */
    public Cursor getRecentsWithFaces() {
        SQLiteDatabase db = database.getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        // r.* comes first, so face_detection lands at index 7 after the recent columns; rows with
        // no matching face row get NULL there, which is not counted as a face.
        sql.append("select r.*, f.").append("face_detection");
        sql.append(" from ").append("recent").append(" as r");
        sql.append(" left join ").append("face").append(" as f on f.")
                .append("uri").append("=r.").append("_id");
        // Hidden rows are left out here but are still returned by getRecentFiles.
        sql.append(" where NOT(r.").append("is_hidden").append(")");
        sql.append(" order by r.").append("date").append(" DESC");
        sql.append(';');

        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.setNotificationUri(appContext.getContentResolver(), RECENT_UI_URI);

        // The scan moves the cursor off its start, to the first face row or past the end, so
        // callers must reposition it before reading.
        recentsEmpty = cursor.getCount() == 0;
        boolean faceDetected = false;
        if (!recentsEmpty) {
            cursor.moveToFirst();
            do {
                if (cursor.getInt(7) == 1) {
                    faceDetected = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        anyFaceDetected = faceDetected;

        return cursor;
    }

    /**
     * Covers every row, hidden or not, in no set order, with only the file and remote uri columns.
     */
    public Cursor getRecentFiles() {
        Cursor cursor = database.getReadableDatabase()
                .query("recent", new String[]{"file", "uri"}, null, null, null, null, null);
        cursor.setNotificationUri(appContext.getContentResolver(), RECENT_UI_URI);

        return cursor;
    }

    /**
     * Returns null when no row exists or the read fails, Uri.EMPTY when the row has no file yet,
     * and the parsed file URI otherwise.
     */
    public Uri getFileForUri(Uri recentId) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase()
                    .query("recent",
                            new String[]{"file"},
                            "_id=?",
                            new String[]{recentId.toString()},
                            null, null, "date DESC");

            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return Utils.isEmptyText(path) ? Uri.EMPTY : Utils.parseUri(path);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            Utils.closeCursorQuietly(cursor);
        }
        return null;
    }

    /**
     * A remote URI is returned only while upload_date is not older than the date SQLite computes
     * for one day ago; otherwise, or on failure, the result is null.
     */
    public Uri getRemoteUri(Uri recentId) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase()
                    .query("recent",
                            new String[]{"uri"},
                            "_id=? and upload_date >= date('now','-1 day')",
                            new String[]{recentId.toString()},
                            null, null, "date DESC");

            if (cursor != null && cursor.moveToFirst()) {
                return Utils.parseUri(cursor.getString(0));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            Utils.closeCursorQuietly(cursor);
        }
        return null;

    }

    /**
     * The analytics event is sent with the URI's MD5 even if no row was updated.
     */
    public void hideRecent(Uri recentId) {
        setHidden(recentId, true);
        AnalyticsEvent.recentRemoved(null, Utils.getUriMd5(appContext, recentId));
    }

    /**
     * Unhiding also resets the date so the row returns at the top; hiding keeps its old date and
     * position.
     */
    private void setHidden(Uri recentId, boolean hidden) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        try {
            ContentValues values = new ContentValues(2);
            values.put("is_hidden", hidden ? 1 : 0);
            if (!hidden) {
                values.put("date", DbHelper.getCurrentTimestamp());
            }

            int count = database.update("recent",
                    values,
                    "_id=?",
                    new String[]{recentId.toString()});
            if (count > 0) {
                ContentResolver cr = appContext.getContentResolver();
                cr.notifyChange(RECENT_URI, null);
                cr.notifyChange(RECENT_UI_URI, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument may be either a source URI or a cached file URI, since a row is deleted when it
     * matches either column.
     */
    public void removeRecent(Uri uri) {
        Log.v(TAG, "removeRecent:" + uri);

        SQLiteDatabase database = this.database.getWritableDatabase();

        try {
            int count = database.delete("recent",
                    "? IN (_id, file)",
                    new String[]{uri.toString()});
            if (count > 0) {
                ContentResolver cr = appContext.getContentResolver();
                cr.notifyChange(RECENT_URI, null);
                cr.notifyChange(RECENT_UI_URI, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        AnalyticsEvent.recentRemoved(null, Utils.getUriMd5(appContext, uri));
    }

    /**
     * Deletes rows whose file column equals one of the given strings, 50 per statement, e.g. 120
     * paths give batches 0-49, 50-99 and 100-119. Batches are not in one transaction, so a failing
     * batch is printed and skipped while earlier batches stay deleted.
     */
    public void removeRecents(List<String> filePaths) {
        final int size = filePaths.size();
        int deleted = 0;

        if (size > 0) {
            final SQLiteDatabase db = database.getWritableDatabase();

            final int limit = 50;

            for (int i = 0; i * limit < size; i++) {
                List<String> batch = filePaths.subList(i * limit, Math.min(size, i * limit + limit));
                try {
                    StringBuilder files = new StringBuilder();
                    for (String file : batch) {
                        if (files.length() > 0) {
                            files.append(", ");
                        }
                        // Each value is quoted and escaped for the IN list; a null entry becomes
                        // the text "null".
                        files.append(DatabaseUtils.sqlEscapeString(String.valueOf(file)));
                    }
                    int count = db.delete("recent",
                            "file IN (" + files + ")",
                            null);
                    if (count > 0) {
                        deleted += count;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (deleted > 0) {
                ContentResolver cr = appContext.getContentResolver();
                cr.notifyChange(RECENT_URI, null);
                cr.notifyChange(RECENT_UI_URI, null);
            }

            Log.v(TAG, "Deleted " + deleted + "/" + size + " recents");
        }
    }

    /**
     * Matches on the remote uri column rather than _id, and clears it on every row that holds it;
     * upload_date is left as is.
     */
    public void clearRemoteUri(Uri recentId) {
        try {
            String uri = recentId.toString();

            ContentValues contentValues = new ContentValues(1);
            contentValues.putNull("uri");

            int count = database.getWritableDatabase().update("recent",
                    contentValues,
                    "uri=?",
                    new String[]{uri});

            if (count > 0) {
                Log.d(TAG, "Remote url deleted: " + uri);
                ContentResolver cr = appContext.getContentResolver();
                cr.notifyChange(RECENT_URI, null);
                cr.notifyChange(RECENT_UI_URI, null);
            } else {
                Log.d(TAG, "Remote uri cann't be found to delete: " + uri);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only changes an existing row; an unknown URI is silently ignored.
     */
    public void setEmailNotifications(Uri uri, boolean isEnabled) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        try {
            ContentValues values = new ContentValues(1);
            values.put("email_notifications", isEnabled ? 1 : 0);

            int count = database.update("recent",
                    values,
                    "_id=?",
                    new String[]{uri.toString()});

            if (count > 0) {
                ContentResolver cr = appContext.getContentResolver();
                cr.notifyChange(RECENT_URI, null);
                cr.notifyChange(RECENT_UI_URI, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one OR filter of escaped _id comparisons, skipping empty URIs; URIs with no row are
     * simply absent from the map. If every URI is empty, no query runs and the map is empty. Query
     * errors propagate here instead of being printed.
     */
    public Map<Uri, Boolean> getEmailNotifications(List<Uri> uris) {
        final int size = uris.size();
        Map<Uri, Boolean> notifications = new HashMap<>();

        if (size > 0) {
            StringBuilder selection = new StringBuilder();
            for (Uri uri : uris) {
                if (Utils.isEmptyUri(uri)) {
                    continue;
                }

                if (selection.length() > 0) {
                    selection.append(" or ");
                }

                selection.append("_id")
                        .append('=')
                        .append(DatabaseUtils.sqlEscapeString(uri.toString()));
            }

            if (selection.length() > 0) {
                Cursor cursor = null;
                try {
                    cursor = database.getReadableDatabase()
                            .query("recent",
                                    new String[]{"_id", "email_notifications"},
                                    selection.toString(),
                                    null, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // Keys are parsed back from the stored _id strings, so they equal the
                            // caller's URIs only when both have the same string form.
                            notifications.put(Uri.parse(cursor.getString(0)), (cursor.getInt(1) != 0));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    Utils.closeCursorQuietly(cursor);
                }
            }
        }

        return notifications;
    }
}
