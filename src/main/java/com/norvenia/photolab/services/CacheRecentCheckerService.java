/*
 * Runs a short-lived Android service that removes rows from the recent-images database when their
 * cached file is gone or their remote URI is not a valid URL. Each start launches a background
 * AsyncTask on Utils.serialExecutor. A running task is replaced and a pending one is kept. The
 * task lists the source subfolders of the internal and external cache directories, checks each row
 * against those listings or the file system, removes the failing rows in one call, and stops the
 * service if it finishes without being cancelled.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheRecentCheckerService extends BaseService {

    public static final String logTag = Utils.getClassTag(CacheRecentCheckerService.class);
    /**
     * Holds the most recent task and is touched only from onStartCommand and onDestroy.
     */
    private WorkerThread workerThread;

    public static Intent createIntent(Context context) {
        return new Intent(context, CacheRecentCheckerService.class);
    }

    public static void startCheck(Context context) {
        context.startService(createIntent(context));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A pending task will still run, so a new start is ignored. A running task is cancelled
        // and replaced so the scan starts over, and a finished task is simply replaced.
        if (workerThread != null) {

            try {
                switch (workerThread.getStatus()) {
                    case PENDING:
                        return START_STICKY;
                    case RUNNING:
                        workerThread.cancel(true);
                        break;
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

        }

        workerThread = new WorkerThread();
        workerThread.executeOnExecutor(Utils.serialExecutor);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workerThread != null && workerThread.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                workerThread.cancel(true);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    class WorkerThread extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // A task cancelled before it began does not open the database at all.
            if (!isCancelled()) {
                Cursor cursor = null;
                try {
                    RecentImageSource source = new RecentImageSource(CacheRecentCheckerService.this);
                    cursor = source.getRecentFiles();
                    if (!cursor.isClosed()
                            && cursor.getCount() > 0
                            && cursor.moveToFirst()) {
                        // File names in each source folder are sorted so that binarySearch can
                        // test membership. An empty or unreadable folder gives null, and rows
                        // under it then fall through to the direct existence check below.
                        String cacheFolder = getCacheDir().getAbsolutePath() + File.separator + CacheAndUpload.sourceDirName;
                        File cacheDir = new File(cacheFolder);
                        String cacheFolderUri = Uri.fromFile(cacheDir).toString();
                        String[] cacheArray = cacheDir.list();
                        if (cacheArray != null) {
                            if (cacheArray.length <= 0) {
                                cacheArray = null;
                            } else {
                                Arrays.sort(cacheArray);
                            }
                        }

                        String sdCacheFolderUri = null;
                        String[] sdCacheArray = null;
                        // getExternalCacheDir returns null when external storage is unavailable,
                        // and then only the internal folder listing is used.
                        File sdCacheDir = getExternalCacheDir();
                        if (sdCacheDir != null) {
                            String sdCacheFolder = sdCacheDir.getAbsolutePath() + File.separator + CacheAndUpload.sourceDirName;
                            sdCacheDir = new File(sdCacheFolder);
                            sdCacheFolderUri = Uri.fromFile(sdCacheDir).toString();
                            sdCacheArray = sdCacheDir.list();
                            if (sdCacheArray != null) {
                                if (sdCacheArray.length <= 0) {
                                    sdCacheArray = null;
                                } else {
                                    Arrays.sort(sdCacheArray);
                                }
                            }
                        }

                        List<String> obsoleteFiles = new ArrayList<>(cursor.getCount());
                        // Column 0 is read as the file URI string and column 1 as the remote URI.
                        // A continue inside this do-while jumps to moveToNext, so skipped rows
                        // still move the cursor forward.
                        do {
                            String filePath = cursor.getString(0);

                            if (Utils.isEmptyText(filePath)) {
                                Log.e(logTag, "filePath = NULL");
                                continue;
                            }

                            String remoteUri = cursor.getString(1);

                            // A row is kept only if its remote URI is empty or a valid URL and its
                            // file is still found. For example, a row whose remote URI is "abc" is
                            // removed even when its file exists.
                            if (Utils.isEmptyText(remoteUri) || URLUtil.isValidUrl(remoteUri)) {
                                // A row under the external folder is checked against that folder's
                                // listing, using the name after the last separator.
                                if (sdCacheArray != null && filePath.startsWith(sdCacheFolderUri)) {
                                    String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                                    if (Arrays.binarySearch(sdCacheArray, fileName) < 0) {
                                        obsoleteFiles.add(filePath);
                                    }
                                    continue;
                                }
                                if (cacheArray != null && filePath.startsWith(cacheFolderUri)) {
                                    String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                                    if (Arrays.binarySearch(cacheArray, fileName) < 0) {
                                        obsoleteFiles.add(filePath);
                                    }
                                    continue;
                                }
                                // Paths outside both cache folders are checked directly on disk.
                                File file = new File(Uri.parse(filePath).getPath());
                                if (!file.isFile()) {
                                    obsoleteFiles.add(filePath);
                                }
                            } else {
                                obsoleteFiles.add(filePath);
                            }
                        } while (cursor.moveToNext());

                        // The removal is skipped if the task was cancelled during the scan.
                        if (obsoleteFiles.size() > 0 && !isCancelled()) {
                            source.removeRecents(obsoleteFiles);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    Utils.closeQuietly(cursor);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            stopIfNotCancelled(aVoid);
        }

        /**
         * Stops the whole service after the scan unless this task was cancelled, which happens
         * when a newer start replaces it.
         */
        protected void stopIfNotCancelled(Void aVoid) {
            if (!isCancelled()) {
                stopSelf();
            }
        }

    }

}
