/*
 * Reads sticker groups and their stickers from the shared sticker database and hands them to the
 * UI as an observable cursor or as StickersGroup lists. A fixed table of seasonal events, some
 * limited to country lists, picks at most one current event from the device locale and clock, and
 * queryGroups uses it to reorder groups. refreshLoadedState compares each group's files with its
 * stored is_loaded flag and writes the differences in one transaction. It then fills the
 * RemoteResources group cache and notifies CONTENT_URI, which queryGroups sets as its cursors'
 * notification URI.
 */
package com.norvenia.stickers.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.utils.RemoteResources;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.UriHelper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class StickerCollectionSource implements Closeable {
    /**
     * Notification URI registered on queryGroups cursors and signalled by refreshLoadedState.
     */
    public static final android.net.Uri CONTENT_URI = Uri.parse("content://com.norvenia.stickers/sticker_collection");

    /**
     * Each country list is three-letter codes joined by '|', matched by substring in
     * Event.isActive.
     */
    private static String CIS_COUNTRIES = "RUS|UKR|BLR|MDA";
    private static String EASTERN_EUROPE_COUNTRIES = "RUS|UKR|BLR|MDA|BGR|ROU|GRC|MNE|SRB|GEO";
    private static String WESTERN_COUNTRIES = "BRA|MEX|PHL|USA|ITA|COL|ARG|FRA|ESP|POL|DEU|VEN|PER|AGO|GBR|CAN|ECU|CHL|PRT|CUB|AUT|HUN|BEL|NLD|IRL|SVK";

    /**
     * Order matters: findCurrentEventName returns the first active entry, so when windows overlap
     * the earlier entry wins, such as christmas over winter. The seven-argument form takes one day
     * plus day offsets; the eight-argument form takes two explicit days.
     */
    private static final Event[] EVENTS = new Event[]{
            new Event("valentine", null, 2016, Calendar.FEBRUARY, 14, -13, 2),
            new Event("st_patrick", null, 2016, Calendar.MARCH, 15, 2016, Calendar.MARCH, 18),
            new Event("easter", EASTERN_EUROPE_COUNTRIES, 2016, Calendar.MAY, 1, -7, 7),
            new Event("easter", WESTERN_COUNTRIES, 2016, Calendar.MARCH, 27, -7, 7),
            new Event("mothers_day", CIS_COUNTRIES, 2016, Calendar.MARCH, 8, -7, 1),
            new Event("mothers_day", null, 2016, Calendar.MAY, 8, -7, 1),
            new Event("halloween", null, 2015, Calendar.OCTOBER, 31, -7, 1),
            new Event("sport", null, 2016, Calendar.AUGUST, 5, -1, 16),
            new Event("fathers_day", null, 2016, Calendar.JUNE, 21, -4, 1),
            new Event("fathers_day", CIS_COUNTRIES, 2016, Calendar.FEBRUARY, 23, -4, 1),
            new Event("summer", null, 2016, Calendar.JUNE, 1, 2016, Calendar.AUGUST, 31),
            new Event("christmas", null, 2015, Calendar.DECEMBER, 7, 2016, Calendar.JANUARY, 8),
            new Event("winter", null, 2015, Calendar.DECEMBER, 1, 2016, Calendar.FEBRUARY, 28),
    };

    private static class Event {

        /**
         * One calendar is shared by every Event constructor. set(year, month, day) keeps the
         * time-of-day from when the calendar was created, so every bound carries that time.
         */
        private final static Calendar CALENDAR = new GregorianCalendar();

        private String name;
        private String countries;
        private long startMillis;
        private long endMillis;

        public Event(String name, String countries, int year, int startMonth, int startDayOfMonth, int startDays, int endDays) {
            this.name = name;
            this.countries = countries;

            CALENDAR.set(year, startMonth, startDayOfMonth);
            // Example: with startDays -7 and endDays 1, the start lands 7 days before the given
            // day. Adding 7 + 1 = 8 more days then puts the end 1 day after it.
            CALENDAR.add(Calendar.DAY_OF_MONTH, startDays);
            this.startMillis = CALENDAR.getTimeInMillis();

            CALENDAR.add(Calendar.DAY_OF_MONTH, (-startDays + endDays));
            this.endMillis = CALENDAR.getTimeInMillis();
        }

        public Event(String name, String countries, int year1, int month1, int dayOfMonth1, int year2, int month2, int dayOfMonth2) {
            this.name = name;
            this.countries = countries;

            CALENDAR.set(year1, month1, dayOfMonth1);
            this.startMillis = CALENDAR.getTimeInMillis();

            CALENDAR.set(year2, month2, dayOfMonth2);
            this.endMillis = CALENDAR.getTimeInMillis();
        }

        public boolean isActive(String countryCode, long date) {
            // A null country list matches every country. Both window ends are exclusive.
            return (countries == null || countries.contains(countryCode))
                    && date > startMillis && date < endMillis;
        }
    }

    private final Context appContext;
    private final DbStickers database;

    /**
     * Computed once per instance; "" records that no event is active, so null only means not yet
     * computed.
     */
    private String cachedEventName;

    public StickerCollectionSource(Context context) {
        this.appContext = context.getApplicationContext();
        this.database = DbStickers.getInstance(context);
    }

    public Cursor queryGroups(String group) {
        Cursor cursor = null;
        final SQLiteDatabase db = this.database.getReadableDatabase();

        // The select list is s.name, s._id, these nine group columns, then ia.is_paid_up, giving
        // indexes 0 to 11. buildGroups reads those by position, so reordering this array changes
        // what it sees.
        String[] fields = new String[]{
                "g_name",
                "title",
                "is_loaded",
                "is_paid",
                "inapp_product_id",
                "price",
                "g_icon",
                "is_new",
                "apk_id_suffix"
        };
        String tail = TextUtils.isEmpty(group) ? "" : " where g." + "g_name" + "=?";
        String[] params = TextUtils.isEmpty(group) ? null : new String[]{group};

        String eventName = getCachedEventName();
        // groups of the current event go first
        cursor = db.rawQuery("select s." + "name" + ", s." + "_id" + " as _id," +
                        " g." + TextUtils.join(",g.", fields) + ", ia." + "is_paid_up" +
                        " from " + "sticker_collection" +
                        " as s join " + "sticker_collection_group" +
                        " as g on s." + "group_id" + "=g." + "_id" +
                        " left join " + "inapp" + " as ia on g." + "inapp_product_id" + "=ia." + "inapp_product_id" +
                        tail + " order by"+ (TextUtils.isEmpty(eventName) ? "" : " ifnull(" + "event" +
                        " LIKE '%"+ eventName +"%', 0) DESC,") + " g." + "_order" + ";", params);
        // The caller owns the returned cursor; changes signalled on CONTENT_URI reach its
        // observers.
        cursor.setNotificationUri(this.appContext.getContentResolver(), CONTENT_URI);
        return cursor;
    }

    private String getCachedEventName() {
        if (cachedEventName == null) {
            String eventName = findCurrentEventName();
            cachedEventName = (eventName == null ? "" : eventName);
        }
        return cachedEventName;
    }

    /**
     * Reads the device's three-letter country and the current time. Returns null when no event is
     * active or when resolving the country throws, which is caught and printed.
     */
    public static String findCurrentEventName() {
        String ret = null;
        try {
            final String country = Locale.getDefault().getISO3Country();
            final long date = System.currentTimeMillis();

            for (Event event : EVENTS) {
                if (event.isActive(country, date)) {
                    ret = event.name;
                    break;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return ret;
    }

    /**
     * The list always starts with the recent-stickers stub, so a null or empty cursor yields just
     * that entry. A new group starts whenever g_name differs from the previous row, so rows of one
     * group must be adjacent or the group appears twice.
     */
    public static ArrayList<StickersGroup> buildGroups(Context context, Cursor cursor) {
        final ArrayList<StickersGroup> stickersGroups = new ArrayList<>();
        stickersGroups.add(new StickersGroup.RecentStub());
        StickersGroup group = null;
        if (null != cursor && cursor.moveToFirst()) {
            do {
                String sticker = cursor.getString(0);
                String g_group_name = cursor.getString(2);
                // Index 10 is apk_id_suffix; index 11, read below, is is_paid_up from the left
                // join.
                final String apkIdSuffix = cursor.isNull(10) ? null : cursor.getString(10);

                if (group == null || !group.name.equals(g_group_name)) {
                    String title = cursor.getString(3);
                    boolean isLoaded = 1 == cursor.getInt(4);
                    String g_icon = cursor.getString(8);

                    boolean is_new = 1 == cursor.getInt(9);

                    boolean isPaid = 1 == cursor.getInt(5);
                    boolean isPaidUp = false;

                    String price = null;
                    // Price and is_paid_up are read only for paid groups; free groups keep a null
                    // price and false.
                    if (isPaid) {
                        isPaidUp = !cursor.isNull(11) && 1 == cursor.getInt(11);
                        price = cursor.isNull(7) ? null : cursor.getString(7);
                    }

                    group = new StickersGroup(g_group_name,
                            UriHelper.buildStickerUri(g_group_name, g_icon),
                            title, isLoaded, isPaid, isPaidUp, price, is_new, apkIdSuffix);
                    stickersGroups.add(group);
                }

                group.addSticker(UriHelper.buildStickerUri(g_group_name, sticker));
            } while (cursor.moveToNext());
        }

        return stickersGroups;
    }

    public void refreshLoadedState(boolean updateCursors) {
        final SQLiteDatabase db = this.database.getWritableDatabase();
        final String[] fields = new String[]{
                "g_name",
                "is_loaded",
                "is_paid",
                "apk_id_suffix"
        };

        boolean updated = false;
        Cursor cursor = null;
        // The inner join with group by yields one row per group that has at least one sticker,
        // with column 4 the sticker count passed to isStickerReady.
        cursor = db.rawQuery("select g." + TextUtils.join(",g.", fields) + ", count(s." + "_id" + ")" +
                        " from " + "sticker_collection_group" + " as g" +
                        " join " + "sticker_collection" + " as s" +
                        " on s." + "group_id" + "=g." + "_id" +
                        " group by s." + "group_id" + ";",
                null);

        final HashMap<String, String> map = new HashMap<>(55);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                db.beginTransaction();
                do {
                    String name = cursor.getString(0);
                    boolean isLoaded = 1 == cursor.getInt(1);
                    // A paid group counts as pro only while the paid-up setting is on, and only
                    // then may isProPackGroup mark it loaded when its files are not ready.
                    boolean isPro = 1 == cursor.getInt(2) && StickSettings.isPaidUpEnabled(appContext);
                    final String apkIdSuffix = cursor.isNull(3) ? null : cursor.getString(3);
                    final int count = cursor.getInt(4);
                    boolean isLoadedTmp = UriHelper.isStickerReady(appContext, name, apkIdSuffix, count);

                    if (!isLoadedTmp && isPro) {
                        isLoadedTmp = RemoteResources.isProPackGroup(appContext, name);
                    }
                    // Only groups whose computed state differs from the stored flag are written,
                    // and each write sets updated for the notification below.
                    if (isLoaded != isLoadedTmp) {
                        ContentValues cv = new ContentValues(1);
                        cv.put("is_loaded", isLoadedTmp);
                        db.update("sticker_collection_group", cv, "g_name" + " = ?", new String[]{name});
                        updated = true;
                    }
                    // Each group seen is cached with its suffix. If the transaction fails midway,
                    // the map holds the rows processed so far and is still passed to
                    // putGroupCache.
                    map.put(name, apkIdSuffix);
                } while (cursor.moveToNext());
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        RemoteResources.putGroupCache(map);

        // Observers are notified only when a flag changed and the caller asked for it.
        if (updated && updateCursors) {
            appContext.getContentResolver().notifyChange(CONTENT_URI, null);
        }
    }

    public ArrayList<String> getGroupTitles(String suffix) {
        final ArrayList<String> list = new ArrayList<>();
        final SQLiteDatabase db = this.database.getReadableDatabase();
        Cursor c = null;

        // "pro_pack" selects every paid group and returns an empty list while the paid-up setting
        // is off; any other suffix must equal apk_id_suffix. Each title goes through
        // StickersGroup.lookupTitle before being added.
        if ("pro_pack".equals(suffix)) {
            if (!StickSettings.isPaidUpEnabled(appContext)) {
                return list;
            }
            c = db.query("sticker_collection_group", new String[]{
                            "title"}, "is_paid" + " = 1",
                    null, null, null, null);
        } else {
            c = db.query("sticker_collection_group", new String[]{
                            "title"}, "apk_id_suffix" + " = ?",
                    new String[]{suffix}, null, null, null);
        }

        if (c != null && c.moveToFirst()) {
            do {
                list.add(StickersGroup.lookupTitle(appContext, c.getString(0)));
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return list;
    }

    @Override
    public void close() {
    }
}
