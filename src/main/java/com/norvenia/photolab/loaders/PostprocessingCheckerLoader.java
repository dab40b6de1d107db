/*
 * For each postprocessing kind, walks the kind's configured tabs and asks the database whether any
 * of the tab's templates fits the face flag. The first tab with a row marks the kind and ends the
 * search for that kind. Each probe cursor is closed at once.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.models.config.Settings;

import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of postprocessing that have at least one template for the photo (templates that need
 * a face count only when one was found). The cursor only watches the templates for changes.
 */
public class PostprocessingCheckerLoader extends PairCursorLoader<Set<Postprocessing.Kind>> {
    private final boolean faceFound;

    public PostprocessingCheckerLoader(Context context, boolean faceFound) {
        super(context);
        this.faceFound = faceFound;
    }

    @Override
    protected Pair<Cursor, Set<Postprocessing.Kind>> load() {
        Context context = getContext();
        DbHelper dbHelper = new DbHelper(context);
        Set<Postprocessing.Kind> kinds = EnumSet.noneOf(Postprocessing.Kind.class);
        for (Postprocessing.Kind kind : Postprocessing.Kind.values()) {
            for (PostprocessingTab tab : Settings.getPostprocessingTabs(context, kind, faceFound)) {
                Cursor cursor = dbHelper.queryTemplatesByIds(tab.templates, 1, faceFound);
                try {
                    if (cursor.getCount() > 0) {
                        kinds.add(kind);
                        // Later tabs of this kind are skipped. For example, if a kind has tabs A
                        // and B and A's query finds a row, B is never queried.
                        break;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // No probe cursor outlives the loop, so this empty cursor on the template uri is the one
        // the base loader registers on and keeps open.
        Cursor watch = com.norvenia.stickers.utils.Utils.createEmptyCursor(context.getContentResolver(), DbHelper.TEMPLATE_URI);
        return Pair.create(watch, kinds);
    }
}
