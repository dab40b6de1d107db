/*
 * Caches cursor column positions for the three row kinds that DbHelper reads: template rows,
 * category rows, and ad or link rows. Each holder looks up its names once in its constructor, so
 * per-row reads use plain ints. Cursor.getColumnIndex returns -1 for a name the query did not
 * select, so a holder built on a narrower cursor carries -1 in those fields. The constructors are
 * package-private, so only code in this package creates the holders.
 */
package com.norvenia.photolab.db;

import android.database.Cursor;

public interface ColumnIndex {
    /**
     * DbHelper leaves "pricing" out of its template queries when getTemplateColumns picks the
     * shorter list, and then pricingColumn is -1.
     */
    class Fx {
        public final int idColumn;
        public final int titleColumn;
        public final int faceDetectionColumn;
        public final int maxPhotosColumn;
        public final int pricingColumn;
        public final int isNewColumn;
        public final int isAnimatedColumn;
        public final int favoriteColumn;
        public final int previewColumn;
        public final int legacyIdColumn;
        public final int apiTypeColumn;
        public final int aspectsColumn;

        Fx(Cursor cursor) {
            idColumn = cursor.getColumnIndex("_id");
            titleColumn = cursor.getColumnIndex("title");
            faceDetectionColumn = cursor.getColumnIndex("face_detection");
            maxPhotosColumn = cursor.getColumnIndex("max_photos");
            aspectsColumn = cursor.getColumnIndex("aspects");
            isAnimatedColumn = cursor.getColumnIndex("is_animated");
            pricingColumn = cursor.getColumnIndex("pricing");
            isNewColumn = cursor.getColumnIndex("is_new");
            favoriteColumn = cursor.getColumnIndex("favorite");
            previewColumn = cursor.getColumnIndex("preview");
            legacyIdColumn = cursor.getColumnIndex("legacy_id");
            apiTypeColumn = cursor.getColumnIndex("api_type");

        }
    }

    class Category {
        public final int idColumn;
        public final int titleColumn;
        public final int typeColumn;
        public final int newCountColumn;
        public final int previewColumn;
        public final int legacyIdColumn;
        public final int extrasColumn;

        Category(Cursor cursor) {
            idColumn = cursor.getColumnIndex("_id");
            titleColumn = cursor.getColumnIndex("title");
            typeColumn = cursor.getColumnIndex("type");
            newCountColumn = cursor.getColumnIndex("new_count");
            previewColumn = cursor.getColumnIndex("preview");
            legacyIdColumn = cursor.getColumnIndex("legacy_id");
            extrasColumn = cursor.getColumnIndex("extras");
        }
    }

    /**
     * Reads "_extras", the alias that DbHelper's content queries give to the content table's
     * extras, not the "extras" column that Category reads.
     */
    class Ads {
        public final int idColumn;
        public final int extrasColumn;

        Ads(Cursor cursor) {
            idColumn = cursor.getColumnIndex("_id");
            extrasColumn = cursor.getColumnIndex("_extras");
        }
    }
}
