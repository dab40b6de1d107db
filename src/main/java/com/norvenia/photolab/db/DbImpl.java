/*
 * Manages the app's single SQLite database: a lazily created singleton opens it through a context
 * wrapper that can first bring in a copy of the database file from the cache directory, then
 * creates or upgrades the schema and rebuilds the content tables from two bundled assets.
 * Rebuilding runs db.sql statement by statement, then parses config.json with Gson, and fillDb
 * writes effects, categories and tabs into rows, keeping ad entries apart by a distance derived
 * from screen size and grid columns. A preferences marker written after each import lets the
 * constructor force a re-import through onUpgrade whenever the marker differs, even though the
 * schema version is unchanged. Opening the database and creating the singleton take the same
 * DbImpl.class lock.
 */
package com.norvenia.photolab.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.models.config.Category;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Tab;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.Storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public final class DbImpl extends SQLiteOpenHelper {

    /**
     * Volatile so the unlocked read in getInstance sees a fully constructed helper without taking
     * the lock.
     */
    private static volatile DbImpl instance;
    private static final String logTag = Utils.getClassTag(DbImpl.class);
    private static final String upgradeSql = null;

    private final Context appContext;

    private static final String DATABASE_NAME = "photolab.db";
    private static final int DATABASE_VERSION = 79;

    /**
     * Column indexes of PID and USER in the ps header, kept across calls so the header is only
     * tokenized while either is still -1.
     */
    private static int pidColumn = -1;
    private static int userColumn = -1;

    /**
     * Double-checked locking: the unlocked read is the fast path, and the second read inside the
     * lock stops two threads from building two helpers. The application context is kept, so the
     * singleton does not hold on to whichever component called first.
     */
    static DbImpl getInstance(Context context) {
        DbImpl local = instance;
        if (local == null) {
            synchronized (DbImpl.class) {
                local = instance;
                if (local == null) {
                    instance = local = new DbImpl(context.getApplicationContext());
                }
            }
        }
        return local;
    }

    private DbImpl(Context context) {
        // Passing DatabaseContext makes the helper's open go through copyToInternal before the
        // file is opened.
        super(new DatabaseContext(context), DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
        // Opens, and creates or upgrades, the database eagerly; if that throws, other processes of
        // this app's user are killed and the open is retried once, and a second failure propagates
        // out of the constructor.
        try {
            getWritableDatabase();
        } catch (Throwable e) {
            Log.i(logTag, "Database is locked, trying to kill any zombie processes.", e);
            killZombieProcesses();
            getWritableDatabase();
        }

        try {
            SharedPreferences sp = context.getSharedPreferences(logTag, 0);
            int lastRunAssetsVersion = sp.getInt("last_run_assets_script_version_code", -1);

            Log.i(logTag, "Manually onUpgrade: Check last run assets script BuildConfig.VERSION_CODE: "
                    + "last=" + lastRunAssetsVersion + "; current=97");

            // When the stored marker differs from 97, onUpgrade runs with equal versions, so none
            // of the version-gated steps apply and only the content tables are dropped and
            // reloaded from assets. On a fresh install onCreate has normally written the marker
            // during the open above, so the import does not run twice.
            if (97 != lastRunAssetsVersion) {
                Log.i(logTag, "Manually onUpgrade");
                onUpgrade(getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
            }

        } catch (Throwable e) {
            Log.e(logTag, "Manually onUpgrade: failed", e);
        }
    }

    // in sync with static
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Takes the same lock as getInstance, so opening is serialized with singleton creation;
        // the constructor calls this while getInstance already holds the lock, which Java's
        // reentrant monitors allow.
        synchronized (DbImpl.class) {
            return super.getWritableDatabase();
        }
    }

    // in sync with static
    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (DbImpl.class) {
            return super.getReadableDatabase();
        }
    }


    /**
     * Runs ps and kills listed processes whose USER maps to this app's uid, except this process
     * and the ps command itself, so that a database held by another process of the app is
     * released. Any error is logged and swallowed, so the caller's retry runs regardless.
     */
    private static void killZombieProcesses() {
        Process process;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            is = process.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr, 2048);
            // The first ps line is the header that names the columns.
            String line = br.readLine();

            if (pidColumn == -1 || userColumn == -1) {
                StringTokenizer st = new StringTokenizer(line);
                int index = 0;
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if ("PID".equalsIgnoreCase(token)) {
                        pidColumn = index;
                    } else if ("USER".equalsIgnoreCase(token)) {
                        userColumn = index;
                    }
                    index++;
                }
            }

            int currentPid = android.os.Process.myPid();
            int currentUid = android.os.Process.myUid();

            while ((line = br.readLine()) != null) {
                String[] fields = line.split("\\s+");
                // Rows with fewer fields than either column index are skipped.
                if ((fields.length > pidColumn) && (fields.length > userColumn)) {
                    String userName = fields[userColumn];
                    // getUidForName turns the ps user name back into a uid for comparison with
                    // this app's own uid; the last field is the command, which lets the spawned ps
                    // child be spared.
                    int uid = android.os.Process.getUidForName(userName);

                    // Kill the process if it belongs to the same user.
                    if ((uid == currentUid) && !"ps".equalsIgnoreCase(fields[fields.length - 1])) {
                        int pid = Integer.parseInt(fields[pidColumn]);
                        // The current process is excluded so the caller survives to retry the
                        // open.
                        if (pid != currentPid) {
                            android.os.Process.killProcess(pid);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.i(logTag, "Finding zombie processes throws", e);
        } finally {
            // Each stream is closed under its own guard, so a failure closing one does not stop
            // the others.
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }

            if (isr != null) {
                try {
                    isr.close();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "templates"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "groups"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "face"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "favorites"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "group_content"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tabs"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tab_content"));

        db.execSQL("CREATE TABLE recent (_id TEXT PRIMARY KEY,uri TEXT,file TEXT,date TIMESTAMP,is_hidden BOOLEAN DEFAULT 0,email_notifications BOOLEAN DEFAULT 1,upload_date TIMESTAMP)");
        db.execSQL("CREATE TABLE face (_id integer PRIMARY KEY,uri TEXT,face_detection BOOLEAN DEFAULT 0,type INTEGER DEFAULT 0,datetaken LARGEINT,date_modified LARGEINT)");

        runSqlScript(db, "db.sql");
        importConfig(db, "config.json");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(logTag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        boolean success = false;
        try {
            db.beginTransaction();

            if (oldVersion < 7) {
                db.execSQL(upgradeSql);

                db.rawQuery("insert into favorites select _id from templates WHERE is_favorite>0;", null);
            }

            // Example: from version 59 the recent table keeps its rows and only gains upload_date;
            // from 57 or lower it is recreated empty.
            if (oldVersion < 61) {
                if (oldVersion < 58) {
                    db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent"));
                    db.execSQL("CREATE TABLE recent (_id TEXT PRIMARY KEY,uri TEXT,file TEXT,date TIMESTAMP,is_hidden BOOLEAN DEFAULT 0,email_notifications BOOLEAN DEFAULT 1,upload_date TIMESTAMP)");
                } else {
                    db.execSQL("ALTER TABLE recent ADD COLUMN upload_date TIMESTAMP");
                }
            }

            if (oldVersion < 67) {
                db.execSQL("ALTER TABLE favorites ADD COLUMN date TIMESTAMP");
            }

            if (oldVersion < 77) {
                db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "fb_test"));
            }

            if (oldVersion < 79) {
                db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "face"));
                db.execSQL("CREATE TABLE face (_id integer PRIMARY KEY,uri TEXT,face_detection BOOLEAN DEFAULT 0,type INTEGER DEFAULT 0,datetaken LARGEINT,date_modified LARGEINT)");
            }

            // These five tables are dropped on every upgrade, including the equal-version call
            // from the constructor, because importConfig reloads all of them; db.sql has to
            // recreate them before fillDb inserts.
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "templates"));
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "groups"));
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "group_content"));
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tabs"));
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tab_content"));

            runSqlScript(db, "db.sql");
            importConfig(db, "config.json");

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Reached after endTransaction has rolled back, so onCreate starts from the pre-upgrade
        // state.
        if (!success) {
            onCreate(db);
        }
    }

    /**
     * Splits the asset into statements: non-empty lines not starting with "--" are accumulated,
     * and a line ending in ";" closes the statement. Each statement runs separately, so a failing
     * one is logged and the rest still run. Example: "CREATE TABLE t (" followed by "x INT);"
     * yields one execSQL of both lines.
     */
    private void runSqlScript(SQLiteDatabase db, String name) {
        try {
            InputStream is = appContext.getAssets().open(name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line;
            do {
                StringBuilder sb = new StringBuilder(1000);
                while ((line = reader.readLine()) != null) {
                    if (!TextUtils.isEmpty(line) && !line.startsWith("--")) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    // The end check also applies to skipped comment lines, so a "--" line ending
                    // in ";" closes the statement gathered so far.
                    if (line.endsWith(";")) {
                        break;
                    }
                }

                // After end of file line is null and the outer loop stops, but text gathered
                // without a closing ";" still runs once here.
                try {
                    String sql = sb.toString();
                    if (!TextUtils.isEmpty(sql)) {
                        db.execSQL(sql);
                    }
                } catch (Throwable tr) {
                    Log.e(logTag, line, tr);
                }
            } while (line != null);

            is.close();
        } catch (IOException e) {
            Log.e(logTag, "runCreateScript", e);
        }
    }

    /**
     * Replaces everything before the first '-' with "default": "abc-12" becomes "default-12".
     * Null, single-character values and values without '-' come back unchanged.
     */
    private static String normalizeVersion(String version) {
        return (version != null && version.length() > 1 && version.indexOf('-') != -1)
                ? ("default" + version.substring(version.indexOf('-'), version.length()))
                : version;
    }

    /**
     * Loads a bundled config with Gson, writes it into the tables via fillDb, saves its settings,
     * and records its normalized rules version with SyncConfigService. Only IOException is caught;
     * a parse failure propagates, which inside onUpgrade triggers the onCreate fallback. The
     * marker below is written after the try, so it is also set when the asset could not be read.
     */
    private void importConfig(SQLiteDatabase db, String configName) {
        InputStream is = null;
        try {
            is = appContext.getAssets().open(configName);
            Config config = Helper.getGson().fromJson(new InputStreamReader(is), Config.class);
            fillDb(db, config);
            Settings.edit(appContext, config, config.settings);
            // Normalized after fillDb and Settings.edit have run, so only the saved config version
            // sees the "default" prefix.
            config.rules.version = normalizeVersion(config.rules.version);
            SyncConfigService.saveConfigVersionFromConfig(appContext, config);
            SyncConfigService.resetLastUpdatedTime();
        } catch (IOException e) {
            Log.e(logTag, "runCreateScript", e);
        } finally {
            Utils.closeQuietly(is);
        }

        // This 97 is the value the constructor compares against when deciding whether assets must
        // be imported again.
        SharedPreferences sp = appContext.getSharedPreferences(logTag, 0);
        sp.edit()
                .putInt("last_run_assets_script_version_code", 97)
                .apply();
        Log.i(logTag, "Set last run assets script BuildConfig.VERSION_CODE=97");
    }

    /**
     * Writes effects to templates, categories to groups with their items in group_content, and
     * tabs to tabs with their items in tab_content, all with CONFLICT_REPLACE so a repeated id
     * overwrites the earlier row. Ads are laid out so that after one ad at least a screenful of
     * grid cells passes before the next.
     */
    void fillDb(SQLiteDatabase db, Config config) {
        // Holds ads that came too soon after the previous ad until enough items have passed;
        // cleared and reused for each category and tab.
        ArrayList<Content.Ads> deferredAds = new ArrayList<>();

        Resources res = appContext.getResources();
        res.getBoolean(R.bool.tablet_layouts);

        TypedArray actionbarSizeTypedArray = appContext.getTheme().obtainStyledAttributes(new int[]{
                com.facebook.R.attr.actionBarSize
        });
        int actionbarHeight = actionbarSizeTypedArray.getDimensionPixelSize(0, 0);
        actionbarSizeTypedArray.recycle();
        // The visible grid height is the screen height minus the taller of the action bar size and
        // the toolbar_height dimension.
        int toolbarHeight = Math.max(actionbarHeight, res.getDimensionPixelSize(R.dimen.toolbar_height));
        int gridColNum = res.getInteger(R.integer.port_grid_col_num);
        int gridElementWidth;

        Point screenSize = Utils.getScreenSize(appContext);
        gridElementWidth = screenSize.x / gridColNum;

        // Cells that fit on the first screen, plus one. Example: 2 columns on a 1080x1920 screen
        // with a 168 px toolbar gives 540 px cells and ceil(1752/540)=4 rows, so 4*2+1=9.
        int firstAdsPosition = (int) Math.ceil((screenSize.y - toolbarHeight) / (double) gridElementWidth) * gridColNum + 1;

        ArrayList<Integer> ids = new ArrayList<>();

        ArrayList<Effect> effects = config.effects;
        ContentValues cv = new ContentValues(10);
        ContentValues cv2 = new ContentValues(10);

        // Effects flagged isNew are remembered in ids so categories can count their new items.
        for (Effect effect : effects) {
            cv.clear();
            cv.put("_id", effect.id);
            cv.put("title", effect.title.getJson());
            cv.put("max_photos", effect.mphotos);
            cv.put("face_detection", effect.faceDetection);
            cv.put("is_new", effect.isNew);
            cv.put("is_animated", effect.animated);
            cv.put("pricing", effect.type);
            cv.put("aspects", effect.getAspect());
            cv.put("has_text", effect.hasText);
            cv.put("preview", effect.preview);
            cv.put("legacy_id", effect.legacyId);
            cv.put("api_type", effect.apiType);
            cv.put("order_number", 0);
            db.insertWithOnConflict("templates", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            if (effect.isNew) {
                ids.add(effect.id);
            }
        }

        int order = 0;
        for (Category category : config.categories) {
            cv.clear();
            cv.put("_id", category.id);
            cv.put("title", category.title.getJson());
            cv.put("preview", category.preview);
            cv.put("_order", order++);
            cv.put("type", category.type);
            cv.put("legacy_id", category.legacyId);

            int newCount = 0;
            ArrayList<Content> contents = category.content;

            Content first;
            // A category made of a single Screen is stored as JSON in the groups row's extras and
            // gets no group_content rows, leaving new_count at 0.
            if (contents.size() == 1
                    && (first = contents.get(0)) != null
                    && first instanceof Content.Screen) {
                Content.Screen screen = (Content.Screen) first;
                cv.put("extras", Helper.getGson().toJson(screen));
            } else {
                deferredAds.clear();
                // ad is the position of the last ad written, or -1 before any; pos counts the rows
                // written for this category.
                int ad = -1, pos = 0;
                for (int k = 0; k < contents.size(); k++) {
                    // emptyLineHere is true unless the last ad sat in the final column, in which
                    // case the required gap is one row shorter. Example with 2 columns and
                    // firstAdsPosition 9: after an ad at pos 3 (last column) the next ad needs pos
                    // 12, after one at pos 2 it needs pos 13.
                    boolean emptyLineHere = (ad < 0) || ((ad % gridColNum) != (gridColNum - 1));
                    int expectedPosition = firstAdsPosition + (emptyLineHere ? gridColNum : 0);
                    Content content;
                    // True while fewer than expectedPosition items have been written since the
                    // last ad. Ads met in that window are deferred to deferredAds. Before any ad is
                    // placed (ad < 0) it is false, so the first ad stays where the config put it.
                    boolean tooCloseToLastAd = (ad >= 0 && (pos - ad) < expectedPosition);
                    // Once the gap is met, a deferred ad is written first and k is stepped back,
                    // so the config item at k is read on the next pass instead of being skipped.
                    if (!tooCloseToLastAd && !deferredAds.isEmpty()) {
                        content = deferredAds.remove(0);
                        k--;
                        ad = pos;
                    } else {
                        content = contents.get(k);
                        // With more than two columns, ads of type "ads_scroll" are dropped
                        // outright rather than deferred.
                        if (gridColNum > 2 && (content instanceof Content.Ads)
                                && "ads_scroll".equals(content.type)) {
                            continue;
                        }
                        if (content instanceof Content.Ads) {
                            if (tooCloseToLastAd) {
                                deferredAds.add((Content.Ads) content);
                                continue;
                            } else {
                                ad = pos;
                            }
                        }
                    }

                    // Skipped before pos advances, so unknown entries take no grid slot.
                    if (content instanceof Content.Unknown) {
                        Log.w(logTag, "fillDb: Unknown Categories content: " + content.type);
                        continue;
                    }

                    cv2.clear();
                    cv2.put("group_id", category.id);
                    cv2.put("content_id", content.id);
                    cv2.put("type", content.type);
                    String extras = content.getExtras();
                    if (extras != null) {
                        cv2.put("extras", extras);
                    }
                    db.insertWithOnConflict("group_content", null, cv2, SQLiteDatabase.CONFLICT_REPLACE);

                    // pos counts only written rows, so skipped and deferred entries do not count
                    // toward the gap; ads still deferred when the items run out are not written.
                    pos++;
                    // Only Fx entries whose id belongs to an isNew effect raise new_count.
                    if (content instanceof Content.Fx) {
                        if (ids.contains(content.id)) {
                            newCount++;
                        }
                    }
                }
            }

            // Written after the item loop because new_count is only known once every item has been
            // walked; cv still holds the category fields set above.
            cv.put("new_count", newCount);
            db.insertWithOnConflict("groups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        order = 0;
        for (Tab tab : config.tabs) {
            ArrayList<Content> contents = tab.content;
            int screenType = 0;
            // A tab whose content resolveScreenType rejects is skipped entirely, with no row and
            // no order consumed, so later tabs keep consecutive _order values.
            try {
                screenType = com.norvenia.photolab.models.Tab.resolveScreenType(contents);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                continue;
            }

            cv.clear();
            cv.put("_id", tab.id);
            cv.put("title", tab.title.getJson());
            // A missing legacyId is stored as the literal "stub!".
            cv.put("legacy_id", tab.legacyId != null ? tab.legacyId : "stub!");
            cv.put("_order", order++);
            cv.put("type", screenType);
            db.insertWithOnConflict("tabs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // Same ad spacing as for categories, without the Screen special case or the new-item
            // count.
            deferredAds.clear();
            int ad = -1, pos = 0;
            for (int k = 0; k < contents.size(); k++) {
                boolean emptyLineHere = (ad < 0) || ((ad % gridColNum) != (gridColNum - 1));
                int expectedPosition = firstAdsPosition + (emptyLineHere ? gridColNum : 0);
                Content content;
                boolean tooCloseToLastAd = (ad >= 0 && (pos - ad) < expectedPosition);
                if (!tooCloseToLastAd && !deferredAds.isEmpty()) {
                    content = deferredAds.remove(0);
                    k--;
                    ad = pos;
                } else {
                    content = contents.get(k);
                    if (gridColNum > 2 && (content instanceof Content.Ads)
                            && "ads_scroll".equals(content.type)) {
                        continue;
                    }
                    if (content instanceof Content.Ads) {
                        if (tooCloseToLastAd) {
                            deferredAds.add((Content.Ads) content);
                            continue;
                        } else {
                            ad = pos;
                        }
                    }
                }

                if (content instanceof Content.Unknown) {
                    Log.w(logTag, "fillDb: Unknown Tab content: " + content.type);
                    continue;
                }

                cv2.clear();
                cv2.put("tab_id", tab.id);
                cv2.put("content_id", content.id);
                cv2.put("type", content.type);
                String extras = content.getExtras();
                if (extras != null) {
                    cv2.put("extras", extras);
                }
                db.insertWithOnConflict("tab_content", null, cv2, SQLiteDatabase.CONFLICT_REPLACE);

                pos++;
            }
        }
    }

    /**
     * Wraps the context given to SQLiteOpenHelper so that its openOrCreateDatabase calls run
     * copyToInternal first.
     */
    private static class DatabaseContext extends ContextWrapper {

        public DatabaseContext(Context base) {
            super(base);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            copyToInternal(name);
            return super.openOrCreateDatabase(name, mode, factory, errorHandler);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            copyToInternal(name);
            return super.openOrCreateDatabase(name, mode, factory);
        }

        /**
         * If a file with the database name exists in the directory Utils.getCacheDirectory returns
         * and is not the database path itself, it is copied over the database file and then
         * deleted. When the database file is newer than that copy, with both timestamps non-zero,
         * the copy is deleted instead and nothing is overwritten.
         */
        void copyToInternal(String name) {
            try {
                File externalPath = new File(Utils.getCacheDirectory(this) + File.separator + name);
                if (!externalPath.isFile()) {
                    return;
                }

                File dbFile = getDatabasePath(name);
                if (dbFile == null || externalPath.equals(dbFile)) {
                    return;
                }

                // lastModified returns 0 when the time cannot be read, so an unknown time on
                // either file falls through to the copy.
                if (dbFile.isFile()) {
                    long dbFileLastModify = dbFile.lastModified();
                    if (dbFileLastModify > 0) {
                        long externalLastModify = externalPath.lastModified();
                        if (externalLastModify > 0 && dbFileLastModify > externalLastModify) {
                            Storage.deleteFiles(externalPath);
                            return;
                        }
                    }
                }

                if (Log.isLoggable("DatabaseContext", Log.WARN)) {
                    Log.w("DatabaseContext", "tryToCopyToInternal(" + name + ") from " +
                            externalPath.getPath() + " to " + dbFile.getPath());
                }

                InputStream is = null;
                try {
                    is = new FileInputStream(externalPath);
                    Utils.copyStreamToFile(is, dbFile);
                } catch (Throwable tr) {
                    // On a failed copy the source file is kept, so the next open tries again.
                    tr.printStackTrace();
                    return;
                } finally {
                    Utils.closeQuietly(is);
                }

                Storage.deleteFiles(externalPath);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }
}
