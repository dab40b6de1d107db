/*
 * Runs one DbHelper query chosen by the content type, reads its rows into TypedContent items and
 * returns both. PairCursorLoader then keeps the cursor open to watch for changes.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TypedContent;

import java.util.List;

/**
 * The items of a content list: of a tab (content type 2200000), of a category (2300000), or the
 * categories of a tab (2400000).
 */
public class ContentCursorLoader extends PairCursorLoader<List<TypedContent>> {
    private final int contentType;
    private final int contentId;

    public ContentCursorLoader(Context context, int contentType, int contentId) {
        super(context);
        this.contentType = contentType;
        this.contentId = contentId;
    }

    @Override
    protected Pair<Cursor, List<TypedContent>> load() {
        DbHelper dbHelper = new DbHelper(getContext());
        Cursor cursor;
        switch (contentType) {
            case 2300000:
                cursor = dbHelper.queryGroupContent(contentId);
                break;
            case 2400000:
                cursor = dbHelper.queryTabCategories(contentId);
                break;
            // Any other type, 2200000 included, reads a tab's content, so an unknown type does not
            // fail.
            default:
                cursor = dbHelper.queryTabContent(contentId);
        }
        // The cursor is returned after reading rather than closed, because the base loader
        // registers its observer on it and closes it later.
        List<TypedContent> items = DbHelper.readTypedContent(getContext(), cursor);
        return Pair.create(cursor, items);
    }
}
