package com.norvenia.photolab.models;

import android.database.Cursor;

import com.norvenia.photolab.db.ColumnIndex;

/**
 * A category (group) row: its title as localized JSON, type ("pro" for a paid one, "hidden" for
 * one kept out of the lists, "disabled" for one that does not open), preview, number of new
 * templates and extras.
 */
public class CategoryModel extends TypedContent {
    public final String title;
    public final String previewUrl;
    public final String legacyId;
    public final int newsCount;
    public final String extras;

    public CategoryModel(Cursor c, ColumnIndex.Category columnIndex) {
        super(c.getLong(columnIndex.idColumn), getString(c, columnIndex.typeColumn));
        this.title = getString(c, columnIndex.titleColumn);
        this.previewUrl = getString(c, columnIndex.previewColumn);
        this.legacyId = getString(c, columnIndex.legacyIdColumn);
        this.newsCount = columnIndex.newCountColumn < 0 ? 0 : c.getInt(columnIndex.newCountColumn);
        this.extras = getString(c, columnIndex.extrasColumn);
    }

    private static String getString(Cursor c, int column) {
        return column < 0 ? null : c.getString(column);
    }

    public boolean isHidden() {
        return "hidden".equals(type);
    }

    public boolean isDisabled() {
        return "disabled".equals(type);
    }
}
