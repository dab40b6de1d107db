/*
 * Downloads the sticker collection JSON with a conditional GET keyed on a Last-Modified timestamp
 * kept in the "stick_sync" preferences, and saves any new document through StickerSyncHelper.
 * After the request it syncs packs and records failures in the SyncResult stats. Observers of the
 * collection content URI are notified only when something changed.
 */
package com.norvenia.stickers.sync;

import com.norvenia.photolab.BuildConfig;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.util.Log;

import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.data.StickerSyncHelper;
import com.norvenia.stickers.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class StickerSyncAdapter {

    private static final String TAG = "StickerSyncAdapter";

    /**
     * No exception escapes this method: JSON errors count as parse exceptions, IO errors as IO
     * exceptions, and any other exception is only logged. notify becomes true when a fresh
     * collection was saved or when syncPacks returns true.
     */
    public void performSync(final Context context, final SyncResult syncResult) {
        HttpURLConnection conn = null;
        long connectTime = System.currentTimeMillis();
        boolean notify = false;
        long lastModified = 0;
        SharedPreferences prefs = context.getSharedPreferences("stick_sync", Context.MODE_PRIVATE);

        try {
            // A stored 0 means no earlier successful download, so the request goes out without an
            // If-Modified-Since header and the full document comes back.
            lastModified = prefs.getLong("Last-Modified", 0);
            URL url = new URL(BuildConfig.server("https://cdn.example/stickers/stickers.json"));
            conn = (HttpURLConnection) url.openConnection();
            Log.d(TAG, "Set IfLastModified: " + lastModified);
            conn.setIfModifiedSince(lastModified);
            conn.connect();
            int statusCode = conn.getResponseCode();
            // 304 and 204 keep the stored collection as is; any other non-200 code is logged and
            // the pack sync below still runs.
            switch (statusCode) {
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    break;
                case HttpURLConnection.HTTP_OK:
                    assert conn.getContentType().startsWith("application/json");
                    Log.d(TAG, "connect() time: " + (System.currentTimeMillis() - connectTime));
                    long readStart = System.currentTimeMillis();
                    JSONObject json = new JSONObject(Utils.readStreamToString(conn.getInputStream()));
                    Log.d(TAG, "read json time: " + (System.currentTimeMillis() - readStart));
                    long insertStart = System.currentTimeMillis();
                    StickerSyncHelper.saveCollections(context, json);
                    Log.d(TAG, "insert db time: " + (System.currentTimeMillis() - insertStart));
                    SharedPreferences.Editor editor = prefs.edit();
                    Log.d(TAG, "Get LastModified: " + conn.getLastModified());
                    // The timestamp is written only after saveCollections returns, so a save that
                    // throws keeps the old value and the next sync downloads the document again. A
                    // response without a Last-Modified header stores 0.
                    editor.putLong("Last-Modified", conn.getLastModified());
                    editor.commit();
                    notify = true;
                    break;
                default:
                    Log.e(TAG, "server response:" + statusCode);
            }
            // Runs for every status that reaches here, including 304, so packs sync even when the
            // collection is unchanged.
            notify |= StickerSyncHelper.syncPacks(context);
            // Missing sticker files are counted as a parse exception, so the sync reports a
            // problem even when the download itself succeeded.
            if (StickerSyncHelper.getMissingStickerUris(context).size() > 0) {
                syncResult.stats.numParseExceptions++;
            }
        } catch (JSONException e) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "parse exception", e);
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "IO exception", e);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Outside the try, so observers learn of a saved collection even if a later step threw.
        if (notify) {
            context.getContentResolver().notifyChange(StickerCollectionSource.CONTENT_URI, null);
        }
        Log.d(TAG, "Total time: " + (System.currentTimeMillis() - connectTime));
    }

}
