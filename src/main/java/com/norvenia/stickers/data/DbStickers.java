/*
 * Process-wide SQLite helper for the sticker database, created lazily with double-checked locking
 * on a volatile field and bound to the application context. Creation drops and rebuilds the
 * recent-sticker table and the collection tables, building the latter from the
 * sticker_collection.sql asset. Upgrades rebuild only the collection tables inside a transaction.
 * If that throws, they fall back to a full onCreate, and in every case they then start a sticker
 * sync.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvenia.stickers.sync.SyncStickerService;

import java.util.Locale;

class DbStickers extends AbsDbImpl {

    private static final int DB_VERSION = 5;
    private static final String DATABASE_NAME = "stickers.db";
    private volatile static DbStickers instance = null;

    public static DbStickers getInstance(Context context) {
        DbStickers local = instance;
        if (local == null) {
            synchronized (DbStickers.class) {
                local = instance;
                if (local == null) {
                    // Holding the application context keeps the singleton from retaining the
                    // context that first asked for it.
                    instance = local = new DbStickers(context.getApplicationContext());
                }
            }
        }
        return local;
    }

    private DbStickers(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.dropTables(db);
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent_sticker"));

        // The date column defaults to the insert time in epoch milliseconds: SQLite's current
        // seconds times 1000.
        db.execSQL("CREATE TABLE " + "recent_sticker" + " ("
                + "_id" + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uri" + " TEXT NOT NULL UNIQUE,"
                + "date" + " LARGEINT DEFAULT (CAST(strftime('%s','now')*1000 as LARGEINT)))");


        this.runSqlScript(db, "sticker_collection.sql");
    }

    private void dropTables(SQLiteDatabase database) {
        String query;
        query = String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "inapp");
        database.execSQL(query);
        query = String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "sticker_collection");
        database.execSQL(query);
        query = String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "sticker_collection_group");
        database.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DbStickers", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        boolean success = false;
        try {
            db.beginTransaction();

            // recent_sticker is not dropped here, so recent stickers survive an upgrade unless the
            // fallback below runs. runSqlScript catches its own errors, so success stays false
            // only for failures outside it, such as in dropTables.
            this.dropTables(db);

            this.runSqlScript(db, "sticker_collection.sql");

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if (!success) {
            // The fallback onCreate also drops and recreates recent_sticker.
            this.onCreate(db);
        }

        SyncStickerService.startSync(context);
    }
}
