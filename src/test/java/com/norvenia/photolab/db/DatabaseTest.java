/*
 * Checks under Robolectric that the app's local catalogue and recents data read back as expected.
 * The first test builds a DbHelper on the application context and compares template fields, the
 * tab cursor's row count and the ordered ids that ContentCursorLoader returns. The second writes
 * recents through the RecentImageSource singleton and reads them back through RecentCursorLoader.
 * Both tests read only through the app's own helpers and loaders, so any change to the catalogue
 * contents changes the expected numbers here.
 */
package com.norvenia.photolab.db;

import static com.norvenia.photolab.JobHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.Pair;

import com.norvenia.photolab.loaders.ContentCursorLoader;
import com.norvenia.photolab.loaders.RecentCursorLoader;
import com.norvenia.photolab.loaders.TabsCursorLoader;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database filled from the bundled db.sql and config.json, its queries and loaders. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * Taken from JobHost.app() when the test instance is built, and JUnit builds a new instance
     * for each test method.
     */
    private final Context context = app();

    @Test
    public void catalogueComesFromTheBundledConfig() {
        DbHelper db = new DbHelper(context);
        TemplateModel home = db.getTemplate(1334); // the template Home processes with
        assertEquals("4emotion_app", home.legacyId);
        assertFalse(home.isLocked);
        assertTrue(db.getTemplate(1402).isLocked); // "pro" pricing stays locked: billing answers unpaid

        Cursor tabs = new TabsCursorLoader(context).loadInBackground();
        // The tab cursor must hold exactly three rows, so adding or removing a tab changes this
        // count.
        assertEquals(3, tabs.getCount());
        // The left side boxes the expected ids. The right side maps the loader's Pair.second list
        // to ids, so both the order and the count must match, here six ids with 501 last.
        assertEquals(ids(1334, 1401, 1402, 1403, 1404, 501), ids(new ContentCursorLoader(context, 2200000, 1).loadInBackground()));
        assertEquals(ids(1334, 1404), ids(new ContentCursorLoader(context, 2300000, 11).loadInBackground()));
        assertEquals(ids(10, 11), ids(new ContentCursorLoader(context, 2400000, 2).loadInBackground()));
    }

    @Test
    public void recentsLoaderListsChosenPhotosNewestFirst() throws Exception {
        RecentImageSource recents = RecentImageSource.getInstance(context);
        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/images/media/2");
        recents.putFile(first, Uri.parse("file:///cache/source/1.jpeg"));
        // The 5 ms gap keeps the two puts apart in time, and the newest-first order asserted below
        // depends on that.
        Thread.sleep(5);
        recents.putFile(second, Uri.parse("file:///cache/source/2.jpeg"));
        recents.insertHidden(Uri.parse("content://media/external/images/media/3")); // not chosen yet: not listed
        Cursor cursor = new RecentCursorLoader(context).loadInBackground();
        List<String> listed = new ArrayList<>();
        // Walks the cursor from the first row to past the last and collects the _id column, which
        // holds each listed photo's content URI as a string.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) listed.add(cursor.getString(cursor.getColumnIndex("_id")));
        // Only the first row is pinned to the later put. The earlier put only has to appear
        // somewhere in the list.
        assertEquals(second.toString(), listed.get(0));
        assertTrue(listed.contains(first.toString()));
        assertFalse(listed.contains("content://media/external/images/media/3"));
    }

    /**
     * Boxes the varargs into a List<Long>, so assertEquals compares it with loader output element
     * by element, in order.
     */
    private static List<Long> ids(long... ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) list.add(id);
        return list;
    }

    /**
     * Reads only loaded.second, the TypedContent list, and ignores the cursor in loaded.first.
     */
    private static List<Long> ids(Pair<Cursor, List<TypedContent>> loaded) {
        List<Long> list = new ArrayList<>();
        for (TypedContent content : loaded.second) list.add(content.id);
        return list;
    }
}
