/*
 * Queries the templates of one tab, then rebuilds the list in the order of the tab's id array
 * instead of the query's row order.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.PostprocessingTab;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates of a postprocessing tab, in the tab's order. Without a face on the photo the
 * templates that need one are left out.
 */
public class PostprocessingCursorLoader extends PairCursorLoader<List<TemplateModel>> {
    private final PostprocessingTab tab;
    private final boolean faceFound;

    public PostprocessingCursorLoader(Context context, PostprocessingTab tab, boolean faceFound) {
        super(context);
        this.tab = tab;
        this.faceFound = faceFound;
    }

    @Override
    protected Pair<Cursor, List<TemplateModel>> load() {
        // A null tab yields null ids, and the returned list is then empty whatever the query
        // finds.
        int[] ids = tab == null ? null : tab.templates;
        Cursor cursor = new DbHelper(getContext()).queryTemplatesByIds(ids, null, faceFound);
        List<TemplateModel> found = DbHelper.readTemplates(getContext(), cursor);
        List<TemplateModel> templates = new ArrayList<>(found.size());
        // Ids with no matching template are skipped, and a repeated id adds the same template
        // twice. For example, ids {5, 9, 5} with templates 5 and 9 found give 5, 9, 5. The cost is
        // the number of ids times the number of templates found.
        if (ids != null) {
            for (int id : ids) {
                for (TemplateModel template : found) {
                    if (template.id == id) {
                        templates.add(template);
                        break;
                    }
                }
            }
        }
        return Pair.create(cursor, templates);
    }
}
