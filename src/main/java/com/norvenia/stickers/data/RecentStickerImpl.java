/*
 * Reads the rows that RecentSticker.add writes, newest date first, capped at
 * RecentSticker.MAX_COUNT, and turns each stored uri string back into a Uri. The cursor listens on
 * RecentSticker.CONTENT_URI, which add notifies, so a new pick reloads the list.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.R;

/**
 * The stickers used last, newest first.
 */
public class RecentStickerImpl extends ImageSource {

    @Override
    public Cursor query(Context context, Bundle args) {
        // rawQuery binds only strings, so the limit goes in as text; with MAX_COUNT 60, older rows
        // beyond the sixtieth are not returned.
        Cursor cursor = DbStickers.getInstance(context).getReadableDatabase().rawQuery(
                "select _id, uri from recent_sticker order by date desc limit ?", new String[]{Integer.toString(RecentSticker.MAX_COUNT)});
        cursor.setNotificationUri(context.getContentResolver(), RecentSticker.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri getUri(Cursor cursor) {
        // Column 1 is uri because the select lists _id first, then uri.
        return Uri.parse(cursor.getString(1));
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public int getEmptyText() {
        return R.string.stckr_no_recent;
    }

    @Override
    public int getEmptyIcon() {
        return R.drawable.stckr_ic_recent;
    }

    @Override
    public boolean needsTransparentBackground(Context context, Cursor cursor) {
        return true;
    }
}
