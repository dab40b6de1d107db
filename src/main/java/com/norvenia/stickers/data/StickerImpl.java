/*
 * Lists the stickers of one group by joining sticker_collection to sticker_collection_group on
 * group_id and matching the group name taken from the arguments. Each row's group name and sticker
 * name are turned into a Uri by UriHelper. Without a group name an empty cursor is returned, and
 * both kinds of cursor are tied to StickerCollectionSource.CONTENT_URI, so a change there reloads
 * the grid.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

/**
 * The stickers of the group named in the arguments.
 */
public class StickerImpl extends ImageSource {
    public static final String EXTRA_GROUP_NAME = "group_name";
    public static final String EXTRA_GROUP_TYPE = "group_type";

    @Override
    public Cursor query(Context context, Bundle args) {
        // Null arguments, a missing key and an empty name all end in the empty cursor below.
        String group = args != null ? args.getString(EXTRA_GROUP_NAME) : null;
        if (TextUtils.isEmpty(group)) {
            // The empty cursor is given the same URI as the real query.
            return Utils.createEmptyCursor(context.getContentResolver(), StickerCollectionSource.CONTENT_URI);
        }
        // The alias keeps the key column named _id; results are ordered by sticker id within the
        // group.
        Cursor cursor = DbStickers.getInstance(context).getReadableDatabase().rawQuery(
                "select s._id as _id, s.name, g.g_name from sticker_collection as s"
                        + " join sticker_collection_group as g on s.group_id = g._id"
                        + " where g.g_name = ? order by s._id", new String[]{group});
        cursor.setNotificationUri(context.getContentResolver(), StickerCollectionSource.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri getUri(Cursor cursor) {
        // Index 2 is g_name and index 1 is s.name, following the select order, so reordering the
        // select breaks this.
        return UriHelper.buildStickerUri(cursor.getString(2), cursor.getString(1));
    }

    @Override
    public boolean isFilterable() {
        // True because the result depends on the group name argument.
        return true;
    }

    @Override
    public int getEmptyText() {
        return R.string.stckr_no_stickers;
    }

    @Override
    public int getEmptyIcon() {
        return R.drawable.stckr_ic_image_corrupted;
    }

    @Override
    public boolean needsTransparentBackground(Context context, Cursor cursor) {
        return true;
    }
}
