/*
 * Reads and updates the app's SQLite content through DbImpl: tab and category lists, the mixed
 * content of a tab or category, templates by id or at random, and favorites. Queries return
 * cursors registered on one of three content URIs, and setFavorite or notifyChanges fire those
 * URIs so the registered cursors reload. The static read methods turn such cursors into model
 * objects and leave the cursor open for the caller. Which template columns and content types are
 * queried depends on BillingWrapper.isPro and AppturboUnlockTools.isAppturboInstall, checked anew
 * on each query.
 */
package com.norvenia.photolab.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.ExtendedTemplateModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.services.DeepLinksService;
import com.norvenia.photolab.utils.AppturboUnlockTools;
import com.norvenia.photolab.utils.Utils;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DbHelper implements Closeable {

    public static final String TAG = Utils.getClassTag(DbHelper.class);

    /**
     * Cursors from the template queries watch this URI; setFavorite and notifyChanges fire it.
     */
    public static final Uri TEMPLATE_URI = Uri.parse("content://com.norvenia.photolab/template");
    public static final Uri TAB_URI = Uri.parse("content://com.norvenia.photolab/tab");
    public static final Uri CATEGORY_URI = Uri.parse("content://com.norvenia.photolab/category");

    /**
     * Full template projection, including pricing.
     */
    private static final String[] ALL_TEMPLATE_COLUMNS = new String[]{"_id", "title", "api_type", "max_photos",
            "face_detection", "is_new", "is_animated", "preview", "legacy_id", "aspects", "pricing"};
    /**
     * Same list without pricing, used when BillingWrapper.isPro or
     * AppturboUnlockTools.isAppturboInstall is true.
     */
    private static final String[] FREE_TEMPLATE_COLUMNS = new String[]{"_id", "title", "api_type", "max_photos",
            "face_detection", "is_new", "is_animated", "preview", "legacy_id", "aspects"};

    private final Context context;

    private final DbImpl dbImpl;

    public DbHelper(Context context) {
        // Keeps the application context, so a DbHelper held for a long time does not retain an
        // Activity.
        this.context = context.getApplicationContext();
        this.dbImpl = DbImpl.getInstance(context);
    }

    private String[] getTemplateColumns() {
        return BillingWrapper.isPro(this.context)
                || AppturboUnlockTools.isAppturboInstall(this.context)
                ? FREE_TEMPLATE_COLUMNS
                : ALL_TEMPLATE_COLUMNS;
    }

    private String getExtraTypesSql() {
        // Returns extra entries for an IN list that already holds one type. The result is empty
        // when either unlock check is true, and otherwise adds ads and link, plus ads_scroll on
        // Jelly Bean or later. A non-pro user on Jelly Bean gets "IN ('fx', 'ads', 'ads_scroll',
        // 'link')".
        return BillingWrapper.isPro(this.context)
                || AppturboUnlockTools.isAppturboInstall(this.context)
                ? ""
                : Utils.hasJellyBean() ? ", 'ads', 'ads_scroll', 'link'"
                : ", 'ads', 'link'";
    }

    public Cursor queryTabContent(int tabId) {
        return queryContent(false, tabId);
    }

    public Cursor queryGroupContent(int groupId) {
        return queryContent(true, groupId);
    }

    /**
     * Returns one row per entry of tab_content or group_content for the id, ordered by the entry's
     * _id. Template columns come from a left join, so ad and link rows keep their _type and
     * _extras. For example, tab 5 for a non-pro user on Jelly Bean selects with "p.tab_id=5 and
     * type IN ('fx', 'ads', 'ads_scroll', 'link')". readTypedContent turns the cursor into models.
     */
    public Cursor queryContent(boolean group, int id) {
        final String selection = "p." + (group ? "group_id" : "tab_id") + "=" + id + " and " + "type" + " IN ('fx'" + getExtraTypesSql() + ")";

        final SQLiteDatabase db = dbImpl.getReadableDatabase();
        final String tableP = group ? "group_content" : "tab_content";

        // Joining with ", t." after the leading "t." yields "t._id, t.title, t.api_type, ...".
        final String fieldsT = TextUtils.join(", t.", getTemplateColumns());

        final StringBuilder sql = new StringBuilder();
        sql.append("select ").append("t.").append(fieldsT);

        if (Utils.alwaysFalse()) {
            sql.append(", ")
                    .append("favorites").append(".").append("_id")
                    .append(" is not null as ").append("favorite");
        }

        sql.append(", ")
                .append("p.").append("type").append(" as ").append("_type")
                .append(", ")
                .append("p.").append("extras").append(" as ").append("_extras");

        sql.append(" from ").append(tableP).append(" as p");
        sql.append(" left join ").append("templates").append(" as t")
                .append(" on ").append("t").append(".").append("_id")
                .append("=p.").append("content_id")
                .append(" and p.").append("type").append(" IN ('fx'").append(getExtraTypesSql()).append(')');

        if (Utils.alwaysFalse()) {
            sql.append(" left join ").append("favorites")
                    .append(" on ").append("t").append(".").append("_id")
                    .append("=").append("favorites").append(".").append("_id");
        }

        sql.append(" where ").append(selection);
        sql.append(" order by ").append("p.").append("_id");

        String queryString = sql.append(';').toString();
        Cursor cursor = db.rawQuery(queryString, null);
        // Registered on TEMPLATE_URI, so setFavorite and notifyChanges make it reload.
        cursor.setNotificationUri(context.getContentResolver(), TEMPLATE_URI);
        return cursor;
    }

    @Override
    public void close() {
    }

    public Cursor queryNothing(int nothing) {
        return null;
    }

    public Cursor queryTemplatesByIds(int[] ids) {
        return queryTemplatesByIds(ids, null, true);
    }

    /**
     * Selects the templates whose _id is in ids, optionally without face-detection templates,
     * capped at limit rows when a limit is given, in no set order. Ids that Utils.isEmptyIntArray
     * reports as empty, or a limit of 0, take the createEmptyCursor path in queryTemplates instead
     * of querying the table.
     */
    public Cursor queryTemplatesByIds(int[] ids, Integer limit, boolean allowFaceDetection) {
        Cursor cursor;
        if (Utils.isEmptyIntArray(ids) || (limit != null && limit == 0)) {
            cursor = queryTemplates("", null, 0);
        } else {
            // Starts with room for about five characters per id plus the fixed text; the builder
            // grows if that is too small.
            StringBuilder sb = new StringBuilder(ids.length * 5 + 50);

            // Ids {3, 7} build "templates._id in (3,7)", which queryTemplates rewrites to "t._id
            // in (3,7)".
            sb.append("templates").append('.').append("_id")
                    .append(" in (");
            boolean first = true;

            for (int id : ids) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append(id);
            }

            sb.append(')');

            // Keeps only templates whose face_detection is 0.
            if (!allowFaceDetection)
                sb.append(" AND ").append("templates").append('.').append("face_detection").append("==0");

            cursor = queryTemplates(sb.toString(), null, limit);
        }

        return cursor;
    }

    /**
     * Puts each template found for ids into result, keyed by its id narrowed to int. An existing
     * entry with the same key is overwritten, and other entries stay. A closed or empty cursor
     * leaves result unchanged.
     */
    public void loadTemplatesInto(int[] ids, HashMap<Integer, TemplateModel> result) {
        Cursor cursor = queryTemplatesByIds(ids);
        if (cursor.isClosed() || !cursor.moveToFirst()) {
            Utils.closeCursorQuietly(cursor);
            return;
        }

        ColumnIndex.Fx cIndex = new ColumnIndex.Fx(cursor);
        do {
            TemplateModel template = new TemplateModel(context, cursor, cIndex);
            result.put((int) template.id, template);
        }
        while (cursor.moveToNext());

        Utils.closeCursorQuietly(cursor);
    }

    /**
     * Returns the extras of the first tab_content row for tabId, or null when there is none. The
     * query has no order, so when there are several rows, SQLite decides which one comes first.
     */
    public String getTabExtras(int tabId) {
        String extras = null;

        final SQLiteDatabase db = dbImpl.getReadableDatabase();
        Cursor cursor = db.query("tab_content", new String[]{"extras"},
                "tab_id=" + tabId, null, null, null, null
        );

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    extras = cursor.getString(0);
                }
            } finally {
                Utils.closeCursorQuietly(cursor);
            }
        }

        return extras;
    }

    public Cursor queryEmpty() {
        return null;
    }

    public void ignoreTemplateChange(long id, boolean ignore) {
    }

    public Boolean findTemplateFlag(long id) {
        return null;
    }

    /**
     * True when a favorites row exists for the id; the cursor is closed before the method returns.
     */
    public boolean isFavorite(long templateId) {
        Cursor cursor = dbImpl.getReadableDatabase().rawQuery("SELECT 1 FROM favorites WHERE _id = ?",
                new String[]{String.valueOf(templateId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Adds or removes the template from favorites; template cursors reload. */
    public void setFavorite(long templateId, boolean favorite) {
        SQLiteDatabase db = dbImpl.getWritableDatabase();
        if (favorite) {
            // INSERT OR REPLACE lets a repeated call succeed and resets the stored date to the
            // current time in milliseconds.
            db.execSQL("INSERT OR REPLACE INTO favorites (_id, date) VALUES (?, ?)",
                    new Object[]{templateId, System.currentTimeMillis()});
        } else {
            db.delete("favorites", "_id = ?", new String[]{String.valueOf(templateId)});
        }
        context.getContentResolver().notifyChange(TEMPLATE_URI, null);
    }

    /**
     * Up to count free templates in random order; a count of 0 takes the createEmptyCursor path.
     * The where clause reads the table's pricing column even when that column is not selected.
     */
    public List<TemplateModel> getRandomFreeTemplates(int count) {
        Cursor cursor = queryTemplates("pricing = 'free'", "RANDOM()", count);
        try {
            return readTemplates(context, cursor);
        } finally {
            Utils.closeCursorQuietly(cursor);
        }
    }

    /**
     * Shared builder for template queries. The selection may name columns as "templates.x", and
     * orderByExpression and limit are optional. A limit of 0 returns createEmptyCursor on
     * TEMPLATE_URI without opening the database. The space put in front before the rewrite lets a
     * name at the very start match too: "templates._id in (3)" becomes " t._id in (3)".
     */
    private Cursor queryTemplates(String selection, String orderByExpression, Integer limit) {
        Cursor cursor;

        if (limit != null && limit == 0) {
            cursor = com.norvenia.stickers.utils.Utils.createEmptyCursor(context.getContentResolver(), TEMPLATE_URI);
        } else {
            final SQLiteDatabase db = dbImpl.getReadableDatabase();

            final String fieldsT = TextUtils.join(", t.", getTemplateColumns());

            // table-qualified names in the selection are rewritten to the query's aliases
            selection = (" " + selection)
                    .replace(" templates.", " t.")
                    .replace(" favorites.", " f.");

            final StringBuilder sql = new StringBuilder();
            sql.append("select ").append("t.").append(fieldsT);

            if (Utils.alwaysFalse()) {
                sql.append(", ")
                        .append("favorites").append(".").append("_id")
                        .append(" is not null as ").append("favorite");
            }

            sql.append(" from ").append("templates").append(" as t");

            if (Utils.alwaysFalse()) {
                sql.append(" left join ").append("favorites")
                        .append(" on ").append("t").append(".").append("_id")
                        .append("=").append("favorites").append(".").append("_id");
            }

            sql.append(" where ").append(selection);

            if (orderByExpression != null) {
                sql.append(" order by ").append(orderByExpression);
            }

            // A null limit leaves the row count unbounded.
            if (limit != null) {
                sql.append(" limit ").append(limit);
            }

            String query = sql.append(';').toString();
            cursor = db.rawQuery(query, null);
            cursor.setNotificationUri(context.getContentResolver(), TEMPLATE_URI);
        }
        return cursor;
    }


    /**
     * All tabs in their order. The cursor is registered on TAB_URI.
     */
    public Cursor queryTabs() {
        Cursor cursor = dbImpl.getReadableDatabase().query("tabs", null, null, null, null, null, "_order");
        cursor.setNotificationUri(context.getContentResolver(), TAB_URI);
        return cursor;
    }

    /**
     * All categories in their order. The cursor is registered on CATEGORY_URI.
     */
    public Cursor queryGroups() {
        Cursor cursor = dbImpl.getReadableDatabase().query("groups", null, null, null, null, null, "_order");
        cursor.setNotificationUri(context.getContentResolver(), CATEGORY_URI);
        return cursor;
    }

    /**
     * The categories of a tab, with its ad and link items, in the tab's order. Like queryContent,
     * every row carries "_type" and "_extras"; the category columns are null on other rows.
     */
    public Cursor queryTabCategories(int tabId) {
        // For a non-pro user on Jelly Bean this yields " IN ('category', 'ads', 'ads_scroll',
        // 'link')"; when either unlock check is true, only category rows remain.
        final String types = " IN ('category'" + getExtraTypesSql() + ")";
        final String sql = "select g._id, g.title, g.type, g.new_count, g.preview, g.legacy_id, g.extras"
                + ", p.type as _type, p.extras as _extras"
                + " from tab_content as p"
                + " left join groups as g on g._id=p.content_id and p.type='category'"
                + " where p.tab_id=? and p.type" + types
                + " order by p._id;";
        // tabId is bound as an argument instead of being written into the SQL text.
        Cursor cursor = dbImpl.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(tabId)});
        cursor.setNotificationUri(context.getContentResolver(), CATEGORY_URI);
        return cursor;
    }

    public Cursor queryEmptyTabs() {
        // No-op
        return null;
    }

    public Cursor queryEmptyGroups() {
        // No-op
        return null;
    }

    /**
     * Converts every row to a TemplateModel, resolving column positions once from the first row. A
     * closed or empty cursor yields Collections.emptyList(), which cannot be modified. The cursor
     * is moved but not closed.
     */
    public static List<TemplateModel> readTemplates(Context context, Cursor cursor) {
        List<TemplateModel> list;

        if (cursor.isClosed() || !cursor.moveToFirst()) {
            list = Collections.emptyList();
        } else {
            ColumnIndex.Fx cIndex = new ColumnIndex.Fx(cursor);

            list = new ArrayList<>(cursor.getCount());

            do {
                list.add(new TemplateModel(context, cursor, cIndex));
            }
            while (cursor.moveToNext());
        }

        return list;
    }

    /**
     * Builds one model per row according to its "_type". Fx and category rows are kept only when
     * the model reports itself valid, ads, ads_scroll and link rows are always kept, and any other
     * type is dropped. Each column holder is created on first need, so a cursor without category
     * rows never looks up category columns, and the three ad-like kinds share one holder. The
     * cursor is not closed.
     */
    public static ArrayList<TypedContent> readTypedContent(Context context, Cursor cursor) {
        final int tIndex = cursor.getColumnIndex("_type");

        final ArrayList<TypedContent> list = new ArrayList<>(cursor.getCount());
        ExtendedTemplateModel tModel;
        ColumnIndex.Fx fxIndex = null;
        ColumnIndex.Category catIndex = null;
        ColumnIndex.Ads adsIndex = null;

        if (cursor.moveToFirst()) {
            do {
                switch (cursor.getString(tIndex)) {
                    case "fx":
                        if (fxIndex == null) {
                            fxIndex = new ColumnIndex.Fx(cursor);
                        }
                        tModel = new ExtendedTemplateModel(context, cursor, fxIndex);
                        if (tModel.isValid()) {
                            list.add(tModel);
                        }
                        break;
                    case "category":
                        if (catIndex == null) {
                            catIndex = new ColumnIndex.Category(cursor);
                        }
                        CategoryModel cModel = new CategoryModel(cursor, catIndex);
                        if (cModel.isValid()) {
                            list.add(cModel);
                        }
                        break;
                    case "ads":
                        if (adsIndex == null) {
                            adsIndex = new ColumnIndex.Ads(cursor);
                        }
                        AdModel adModel = new AdModel(context, cursor, adsIndex);
                        list.add(adModel);
                        break;
                    case "ads_scroll":
                        if (adsIndex == null) {
                            adsIndex = new ColumnIndex.Ads(cursor);
                        }
                        list.add(new AdScrollModel(context, cursor, adsIndex));
                        break;
                    case "link":
                        if (adsIndex == null) {
                            adsIndex = new ColumnIndex.Ads(cursor);
                        }
                        list.add(new LinkModel(context, cursor, adsIndex));
                        break;
                }
            }
            while (cursor.moveToNext());
        }

        return list;
    }

    /**
     * Returns the categories that are not hidden, in cursor order; an empty cursor gives an empty
     * array.
     */
    public static CategoryModel[] readCategories(Cursor cursor) {
        ColumnIndex.Category cIndex = null;
        final ArrayList<CategoryModel> list = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                if (cIndex == null) {
                    cIndex = new ColumnIndex.Category(cursor);
                }
                CategoryModel cat = new CategoryModel(cursor, cIndex);
                if (!cat.isHidden()) {
                    list.add(cat);
                }
            }
            while (cursor.moveToNext());
        }
        return list.toArray(new CategoryModel[list.size()]);
    }

    /**
     * Reads one template by id with the current column set. An id of zero or less throws
     * IllegalArgumentException, and an unknown id returns null. The cursor is closed in the
     * finally block.
     */
    public TemplateModel getTemplate(long templateId) {
        if (templateId <= 0) {
            throw new IllegalArgumentException("template id:" + templateId);
        }

        Cursor cursor = null;

        final SQLiteDatabase db = dbImpl.getReadableDatabase();
        try {
            cursor = db.query("templates", getTemplateColumns(),
                    "_id=" + templateId, null, null, null, null);
            cursor.moveToFirst();
            final List<TemplateModel> result = readTemplates(context, cursor);
            return result.size() <= 0 ? null : result.get(0);
        } finally {
            Utils.closeCursorQuietly(cursor);
        }
    }

    /**
     * Checks that a Tab or Category deep-link target has a row in tabs or groups; any other link
     * type returns false without a query. For those two types, a contentId of zero or less throws
     * IllegalArgumentException.
     */
    public boolean existsLinkTarget(long contentId, DeepLinksService.LinkType linkType) {
        boolean exists = false;

        if (linkType == DeepLinksService.LinkType.Tab || linkType == DeepLinksService.LinkType.Category) {

            if (contentId <= 0) {
                throw new IllegalArgumentException("content id:" + contentId);
            }

            final SQLiteDatabase db = dbImpl.getReadableDatabase();
            Cursor cursor = null;
            try {
                String tableName = linkType == DeepLinksService.LinkType.Category ? "groups" : "tabs";
                String[] columns = null;
                String selection = "_id=" + contentId;

                cursor = db.query(tableName, columns, selection, null, null, null, null);
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        exists = true;
                    }
                }
            } finally {
                Utils.closeCursorQuietly(cursor);
            }
        }

        return exists;
    }

    /**
     * Process-wide cache of queryPaidTemplatesCount; volatile, so a value written under the lock
     * is seen by readers that skip the lock.
     */
    private static volatile Integer cachedPaidCount = null;
    private static final Object lock = new Object();

    /**
     * Double-checked: the first caller queries under the lock, and later callers read the cached
     * value. The value stays cached, including -1 from a failed query, because this class never
     * resets it.
     */
    public static int getPaidTemplatesCount(Context context) {
        Integer value = cachedPaidCount;
        if (value == null) {
            synchronized (lock) {
                value = cachedPaidCount;
                if (value == null) {
                    value = new DbHelper(context).queryPaidTemplatesCount();
                    cachedPaidCount = value;
                }
            }
        }
        return value;
    }

    /**
     * Counts templates whose pricing is not 'free'; rows with NULL pricing are not counted, since
     * a comparison with NULL is not true in SQL. Any failure is caught, and the method returns -1.
     */
    private int queryPaidTemplatesCount() {
        int result = -1;
        Cursor cursor = null;
        final SQLiteDatabase db = dbImpl.getReadableDatabase();
        final StringBuilder sql = new StringBuilder();
        sql.append("select count(*)").append(" from ").append("templates")
                .append(" where ").append("pricing != 'free'");
        try {
            cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            result = cursor.getInt(0);
        } catch (Throwable ignored) {
        } finally {
            Utils.closeCursorQuietly(cursor);
        }
        return result;
    }

    public static String getCurrentTimestamp() {
        return formatTimestamp(new Date());
    }

    /**
     * Formats in UTC with Locale.US, so the text does not depend on the device's zone or locale;
     * the epoch gives "1970-01-01 00:00:00.000". A new formatter on each call means threads never
     * share one SimpleDateFormat.
     */
    public static String formatTimestamp(Date date) {
        //yyyy-mm-dd hh:mm:ss.sss
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(date);
    }

    public void notifyAllChanged() {
        notifyChanges(context.getContentResolver());
    }

    /**
     * Fires all three URIs, so every cursor this class registers reloads.
     */
    public static void notifyChanges(ContentResolver contentResolver) {
        contentResolver.notifyChange(CATEGORY_URI, null);
        contentResolver.notifyChange(TAB_URI, null);
        contentResolver.notifyChange(TEMPLATE_URI, null);
    }
}
