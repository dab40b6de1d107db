/*
 * Keeps the local sticker catalogue and the sticker image files in step with a server.
 * saveCollections replaces the pack and sticker tables from a JSON answer inside one transaction.
 * syncPacks downloads a preview zip for each pack whose files fall short of its sticker count and
 * unpacks it into that pack's directory. getMissingStickerUris lists stickers whose preview file
 * is absent or tiny, and prunes stray files from those packs. All three read or write the tables
 * through the DbStickers singleton, so the download and check steps see whatever the last save
 * wrote.
 */
package com.norvenia.stickers.data;

import com.norvenia.photolab.BuildConfig;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSyncHelper {

    /**
     * Returns true when at least one pack zip was downloaded and unpacked; a failed download comes
     * out as the underlying IOException, thrown unchecked, rather than as false.
     */
    public static boolean syncPacks(Context context) {
        return downloadPacks(context);
    }

    public static ArrayList<Uri> getMissingStickerUris(Context context) {
        SQLiteDatabase db = DbStickers.getInstance(context).getReadableDatabase();
        // Pairs every group name with each of its sticker names; because of the inner join, groups
        // with no stickers do not appear.
        Cursor cur = db.rawQuery("select g.g_name, s.name from sticker_collection_group as g join sticker_collection as s on s.group_id=g._id;", null);

        // Holds the names of groups with at least one missing preview; only these groups get their
        // directories pruned below.
        Set<String> needDownloadSet = new HashSet<>();
        ArrayList<Uri> missingUri = new ArrayList<>();

        if (cur != null && cur.moveToFirst()) {
            do {
                String g_name = cur.getString(0);
                String name = cur.getString(1);

                // Groups on a special host are skipped entirely, so they are never reported as
                // missing and never pruned.
                if (UriHelper.isSpecialHost(g_name)) {
                    continue;
                }

                Uri uri = UriHelper.buildStickerUri(g_name, name);

                File preview = UriHelper.getPreviewFile(context, uri);
                // A preview counts as missing when no file can be resolved, when the file is
                // absent, or when it holds 100 bytes or fewer, for example a 0-byte file left by
                // an interrupted write.
                if (preview == null || !preview.exists() || preview.length() <= 100) {
                    missingUri.add(uri);
                    needDownloadSet.add(g_name);
                    Log.w("StickerSyncAdapter", "Not found uri:" + uri);
                }

            } while (cur.moveToNext());
        }
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        // удаляем старые файлы, которые не есть в коллекции
        for (String g_name : needDownloadSet) {
            // Collects the full sticker list of this group so that files belonging to it are kept.
            ArrayList<String> allItems = new ArrayList<>();
            cur = db.rawQuery("select s.name" +
                            " from sticker_collection_group as g" +
                            " join sticker_collection as s on s.group_id=g._id" +
                            " where g_name=?;",
                    new String[]{g_name});

            if (cur != null && cur.moveToFirst()) {
                do {
                    String name = cur.getString(0);
                    allItems.add(name);
                } while (cur.moveToNext());
            }

            if (cur != null) {
                cur.close();
            }

            // Scans the same per-pack directory that downloadPacks unpacks zips into; only an
            // existing directory is scanned.
            File dir = UriHelper.getStickerDir(context, g_name, true);
            if (dir != null && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f == null) {
                            continue;
                        }
                        // A file is kept only if it ends in .png and its name without that
                        // four-character suffix is a listed sticker: with the list [cat], cat.png
                        // stays, while dog.png and notes.txt are deleted.
                        if (!f.getName().endsWith(".png") ||
                                !allItems.contains(f.getName().substring(0, f.getName().length() - 4))) {

                            boolean res = f.delete();
                            Log.i("StickerSyncAdapter", "Delete unnecessary file: " + f.getName() + " deleted=" + res);
                        }
                    }
                }
            }
        }

        // Returns one URI per missing sticker in query order, even when several of them belong to
        // the same group.
        return missingUri;
    }

    /**
     * Replaces the catalogue with the packs in the JSON data array. Any JSONException or database
     * error ends the transaction without marking it successful, so the tables roll back to their
     * earlier contents.
     */
    public static void saveCollections(Context context, JSONObject jsonAnswer)
            throws JSONException {
        SQLiteDatabase db = DbStickers.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            // Rows tied to id 10000 survive the wipe: the group with that _id and its stickers are
            // kept, while every other group and sticker row is deleted first.
            String[] paramRemoveWithoutGlobal = new String[]{Integer.toString(10000)};

            db.delete("sticker_collection_group", "_id != ?",
                    paramRemoveWithoutGlobal);

            db.delete("sticker_collection", "group_id != ?",
                    paramRemoveWithoutGlobal);


            final JSONArray items = jsonAnswer.getJSONArray("data");
            ContentValues cv = new ContentValues(10);
            // Product ids are gathered in a set, so each distinct id is inserted into inapp once
            // even when several packs share it.
            Set<String> getLater = new HashSet<>();
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);

                // getInt and getString throw JSONException when a required key is missing, which
                // aborts the whole save; the nullable keys are read behind isNull checks instead.
                int _id = item.getInt("_id");
                String g_name = item.getString("g_name");
                String g_icon = item.getString("g_icon");
                int order = item.getInt("_order");
                boolean isPaid = item.optInt("is_paid", 0) == 1;
                String inAppProdId = item.isNull("inapp_product_id") ? null : item.getString("inapp_product_id");
                String price = item.isNull("price") ? null : item.getString("price");
                String apkIdSuffix = item.isNull("apk_id_suffix") ? null : item.getString("apk_id_suffix");
                String event = item.isNull("event") ? null : item.getString("event");
                int isNew = item.getInt("is_new");
                String title = item.getString("title");

                JSONArray stickers = item.getJSONArray("stickers");

                // One ContentValues is reused for every sticker of the pack, and only name changes
                // between inserts; CONFLICT_REPLACE overwrites a row that clashes on a unique
                // constraint.
                ContentValues cv2 = new ContentValues(2);
                cv2.put("group_id", _id);
                for (int g = 0; g < stickers.length(); ++g) {
                    cv2.put("name", stickers.getString(g));

                    db.insertWithOnConflict("sticker_collection", null,
                            cv2, SQLiteDatabase.CONFLICT_REPLACE);
                }


                cv.clear();
                cv.put("_id", _id);
                cv.put("title", title);
                cv.put("g_name", g_name);
                cv.put("g_icon", g_icon);
                cv.put("_order", order);
                // Packs on a special host are stored as already loaded; all others start at 0.
                cv.put("is_loaded", UriHelper.isSpecialHost(g_name) ? 1 : 0);
                cv.put("is_paid", isPaid ? 1 : 0);
                if (inAppProdId == null) {
                    cv.putNull("inapp_product_id");
                } else {
                    cv.put("inapp_product_id", inAppProdId);
                }
                if (price == null) {
                    cv.putNull("price");
                } else {
                    cv.put("price", price);
                }
                if (apkIdSuffix == null) {
                    cv.putNull("apk_id_suffix");
                } else {
                    cv.put("apk_id_suffix", apkIdSuffix);
                }
                if (event == null) {
                    cv.putNull("event");
                } else {
                    cv.put("event", event);
                }

                cv.put("is_new", isNew);

                // Replace semantics let a group with _id 10000, kept from the wipe above, be
                // overwritten by the server's row for it.
                db.insertWithOnConflict("sticker_collection_group", null, cv,
                        SQLiteDatabase.CONFLICT_REPLACE);

                if (!TextUtils.isEmpty(inAppProdId)) {
                    getLater.add(inAppProdId);
                }
            }

            ContentValues cvLater = new ContentValues(1);
            for (String id : getLater) {

                cvLater.put("inapp_product_id", id);
                // CONFLICT_IGNORE leaves existing inapp rows untouched, so only product ids not
                // yet present are added.
                db.insertWithOnConflict("inapp", null, cvLater,
                        SQLiteDatabase.CONFLICT_IGNORE);

            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Checks each pack's files against its database sticker count, then downloads and unpacks the
     * packs that fall short, and reports whether any of them succeeded.
     */
    private static boolean downloadPacks(Context context) {
        // скачиваем стикерпаки если их нет
        IOException lastUnzipException = null;
        // Counts stickers per group; the group name and that count drive the hasEnoughStickers
        // check.
        Cursor cur = DbStickers.getInstance(context).getReadableDatabase().rawQuery("select g.g_name, g._id, count(s._id) " +
                        "from sticker_collection_group as g " +
                        "join sticker_collection as s on s.group_id=g._id " +
                        "group by s.group_id;",
                null);

        ArrayList<String> toLoad = new ArrayList<>();
        boolean hasDownloaded = false;
        if (cur != null && cur.moveToFirst()) {
            do {
                String name = cur.getString(0);
                int group_id = cur.getInt(1);
                int resAmount = cur.getInt(2);

                if (!UriHelper.hasEnoughStickers(context, name, resAmount)) {
                    toLoad.add(name);
                }

            } while (cur.moveToNext());
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        int network_err = 0;
        // Every pack reuses the same cache file name, so packs are fetched strictly one after
        // another, and the zip is deleted after a successful unpack.
        for (String g_name : toLoad) {
            String path = String.format(Locale.US, "https://stickers.example/stickers/%s/preview.zip", g_name);
            File zip = new File(context.getExternalCacheDir(), "sticker_pack.zip");
            try {
                Log.d("StickerSyncAdapter", "Load zip:" + path);
                URL url = new URL(BuildConfig.server(path));
                URLConnection ucon = url.openConnection();
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 8192);
                Utils.copyStreamToFile(bis, zip);
                unzip(zip, UriHelper.getStickerDir(context, g_name, true));
                hasDownloaded = true;
                zip.delete();
            } catch (IOException err) {
                lastUnzipException = err;
                err.printStackTrace();
                network_err++;
                if (!Utils.isNetworkAvailable(context)) {
                    Log.d("StickerSyncAdapter", "Network Not Available");
                    break;
                }
            }
        }
        // If any download or unzip failed, the last such IOException is thrown unchecked after the
        // loop, so true is returned only when every attempt succeeded.
        if (lastUnzipException != null) throw StickerSyncHelper.<RuntimeException>rethrow(lastUnzipException);
        return hasDownloaded;
    }

    /**
     * Extracts each file entry of zip into dir and creates directory entries as it meets them; any
     * IOException is rethrown undeclared, which lets the caller's IOException handler catch it.
     */
    private static void unzip(File zip, File dir) {
        try {
            InputStream is = new FileInputStream(zip);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            try {
                ZipEntry ze;
                byte[] buffer = new byte[1024];
                int count;

                while ((ze = zis.getNextEntry()) != null) {
                    // zapis do souboru
                    String filename = ze.getName();

                    // skip entries that would end up outside the target directory
                    if (dir != null && !new File(dir, filename).getCanonicalPath()
                            .startsWith(dir.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    // Need to create directories if not exists, or
                    // it will generate an Exception...
                    if (ze.isDirectory()) {
                        File fmd = new File(dir, filename);
                        fmd.mkdirs();
                        continue;
                    }

                    // Parent directories are not created here, so a file entry relies on its
                    // directory entry having appeared earlier in the archive.
                    FileOutputStream fout = new FileOutputStream(new File(dir, filename));

                    // cteni zipu a zapis
                    try {
                        // Reads the current entry in chunks of up to 1024 bytes until read reports
                        // the end of the entry with -1.
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                    zis.closeEntry();
                }
            } finally {
                zis.close();
            }
        } catch (IOException e) {
            throw StickerSyncHelper.<RuntimeException>rethrow(e);
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
