package com.norvenia.stickers.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Keeps the stickers the user picked in the table recent_sticker.
 */
public class RecentSticker {
    public static final Uri CONTENT_URI = Uri.parse("content://com.norvenia.stickers/recent_sticker");
    public static final int MAX_COUNT = 60;

    private final Context context;

    public RecentSticker(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Adds the sticker, or moves it to the front if it is there already.
     */
    public void add(Uri uri) {
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("uri", uri.toString());
        values.put("date", System.currentTimeMillis());
        DbStickers.getInstance(context).getWritableDatabase()
                .insertWithOnConflict("recent_sticker", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
