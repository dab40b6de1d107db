/*
 * Scans the device's image gallery in the background, decides for each image whether it contains a
 * face, and keeps one record per image in FacesSource so that later scans only look at new or
 * changed photos. Each start of the service cancels a running scan, builds a fresh FaceFinder and
 * queues a WorkerThread on a shared single-thread executor, so scans never run at the same time.
 * The worker reads MediaStore newest-first, decodes each image through Glide with DetectorFit into
 * a small RGB_565 bitmap, runs the detector and stores the result. After a complete pass it
 * deletes records of images that are gone and notifies observers of FacesSource.CONTENT_URI. A
 * finished scan's FaceFinder is released by onStartCommand or onDestroy, and a cancelled scan's by
 * its onCancelled.
 */
package com.norvenia.photolab.services;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.FutureTarget;
import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.face.FaceFinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceFinderService extends BaseService {
    public static final String TAG = Utils.getClassTag(FaceFinderService.class);

    /**
     * Static and single-threaded, so it outlives each service instance and runs queued scans
     * strictly one after another; a new worker waits here until a cancelled one returns from
     * doInBackground.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private WorkerThread workerThread;

    /**
     * The detector owned by the current workerThread; it is replaced on every start and must not
     * be released while its worker can still be using it.
     */
    private FaceFinder faceFinder;

    /**
     * The URIs are attached under EXTRA_STREAM only when the array is non-empty, so a call with no
     * URIs gives a plain service intent.
     */
    public static Intent createIntent(Context context, Uri... uris) {
        Intent intent = new Intent(context, FaceFinderService.class);
        if (!Utils.isEmptyArray(uris)) {
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }

    public static void startFaceFinder(Context context, Uri... uris) {
        context.startService(createIntent(context, uris));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (workerThread != null) {
            try {
                // A worker that is still queued will scan the whole gallery anyway, so the new
                // request is absorbed by returning early; a running worker is interrupted and
                // replaced; a finished one needs nothing here and falls through.
                switch (workerThread.getStatus()) {
                    case PENDING:
                        Log.d(TAG, "onStartCommand: PENDING return Service.START_STICKY");
                        return START_STICKY;
                    case RUNNING:
                        Log.d(TAG, "onStartCommand: RUNNING WorkerThread.cancel()");
                        workerThread.cancel(true);
                        break;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Each scan gets its own detector. A cancelled scan releases its own once it has stopped.
        if (faceFinder != null && workerThread.getStatus() == AsyncTask.Status.FINISHED) {
            Log.d(TAG, "onStartCommand: faceFinder.release()");
            faceFinder.release();
        }
        faceFinder = new FaceFinder(getApplicationContext());

        workerThread = new WorkerThread(faceFinder);
        // If the previous worker was just cancelled, this one starts only after that worker's
        // doInBackground has returned, because the executor has one thread.
        workerThread.executeOnExecutor(executor);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) also interrupts the worker thread, which can make a blocking Glide get()
        // throw inside the loop.
        if (workerThread != null && workerThread.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                Log.d(TAG, "onDestroy: WorkerThread.cancel()");
                workerThread.cancel(true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Right after cancel a running worker does not yet report FINISHED, so its detector is
        // left for its onCancelled to release; only a detector with no worker or a finished one is
        // released here.
        if (faceFinder != null && (workerThread == null || workerThread.getStatus() == AsyncTask.Status.FINISHED)) {
            Log.d(TAG, "onDestroy: faceFinder.release()");
            faceFinder.release();
            faceFinder = null;
        }
    }

    public static void clearFaces(Context context) {
        FacesSource.getInstance(context).clearAll();
    }

    /**
     * Redraws the bitmap so that its longer side fits 512 pixels, enlarging small images too. For
     * example, 1020x2048 gives scale = min(0.502, 0.25) = 0.25, w = 255, then 256, and h = 512.
     */
    public static boolean hasFace(Context context, Bitmap bitmap) {
        float scale = Math.min(512f / bitmap.getWidth(), 512f / bitmap.getHeight());
        int w = (int) (bitmap.getWidth() * scale);
        // Adding w % 2 rounds an odd width up to the next even number; DetectorFit does the same
        // for gallery images.
        w = w + w % 2;
        int h = (int) (bitmap.getHeight() * scale);
        Bitmap scaled = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(scaled);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

        // A detector is created and released for each call, so this method does not depend on the
        // service's own detector or on the service running.
        final FaceFinder faceFinder = new FaceFinder(context);
        try {
            return faceFinder.detectFaces(scaled, FaceFinderService.Engine.ANDROID_GOOGLE) != 0;
        } finally {
            if (scaled != bitmap) {
                scaled.recycle();
            }
            faceFinder.release();
        }
    }

    /**
     * Runs one full gallery pass on the shared executor, using the FaceFinder it was given, and
     * hands the end of the pass to finishWork or onCancelled.
     */
    class WorkerThread extends AsyncTask<Void, Void, Void> {

        final FaceFinder faceFinder;
        /**
         * Every image in a pass is checked with this engine.
         */
        final Engine engine = Engine.ANDROID_GOOGLE;

        public WorkerThread(FaceFinder faceFinder) {
            this.faceFinder = faceFinder;
        }

        @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "WorkerThread: doInBackground");

            final LogInfo logInfo = new LogInfo(engine);

            if (isCancelled()) {
                Log.d(TAG, "WorkerThread: isCancelled return");
                return null;
            }

            // The priority stays on the executor's single thread after this task returns, so later
            // scans also run at minimum priority.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            final FacesSource facesSource = FacesSource.getInstance(getApplicationContext());

            final int FACE_FINDER_VERSION = 8;

            // Stored records are kept only while the preferences hold the same version; changing
            // FACE_FINDER_VERSION wipes all face data once, so every image is checked again.
            // commit() writes the new version before the scan starts.
            final SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
            if (prefs.getInt("version", -1) != FACE_FINDER_VERSION) {
                Log.d(TAG, "Clear face data. Up FACE_FINDER_VERSION: from " +  prefs.getInt("version", -1) + " to " + FACE_FINDER_VERSION);
                clearFaces(getApplicationContext());
                //noinspection ApplySharedPref
                prefs.edit().putInt("version", FACE_FINDER_VERSION).commit();
            }

            Cursor cursor = null;
            try {
                final long facesStart = SystemClock.uptimeMillis();
                // Each record is keyed by MediaStore id; ids are removed from this map as they are
                // met in the cursor, so whatever remains at the end belongs to images no longer
                // listed.
                final SparseArray<FacesSource.FaceImage> knownFaces = facesSource.getAll();
                Log.d(TAG, "FacesSource.getExists() time: " + (SystemClock.uptimeMillis() - facesStart)
                        + "; count: " + knownFaces.size());

                String[] projection = new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.DATE_MODIFIED,
                };

                final String LIMIT = " LIMIT 1000000"; // 1 million
                // The limit is appended to the sort clause because this query call has no separate
                // limit argument; cursor columns 0 to 3 follow the projection order read below.
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC" + LIMIT);
                if (cursor == null || !cursor.moveToFirst()) {
                    Log.d(TAG, "Empty media cursor");
                    return null;
                }

                int lastProgress = -1;
                final RequestManager requestManager = Glide.with(FaceFinderService.this);
                do {
                    final long loopStart = SystemClock.uptimeMillis();

                    if (isCancelled()) {
                        Log.d(TAG, "WorkerThread: loop Cancelled return");
                        return null;
                    }

                    int id = cursor.getInt(0);
                    String path = cursor.getString(1);
                    long takenDate = cursor.getLong(2);
                    long modifiedDate = cursor.getLong(3);
                    final Uri mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            Integer.toString(id));

                    // An image with a stored record is skipped only when its DATE_MODIFIED equals
                    // the stored value; any change causes detection to run again and a new insert.
                    final FacesSource.FaceImage faceImage = knownFaces.get(id);
                    if (faceImage != null) {
                        knownFaces.delete(id);
                        if (modifiedDate == faceImage.dateModified) {
                            logInfo.skippedCount++;
                            continue;
                        }
                        Log.d(TAG, "dateModified changed, re-detect");
                    }

                    // Memory and disk caches are turned off so each gallery image is decoded fresh
                    // and does not fill Glide's caches with one-off bitmaps.
                    final BitmapRequestBuilder<Uri, Bitmap> builder = requestManager.load(mediaUri).asBitmap()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .format(DecodeFormat.PREFER_RGB_565)
                            .transform(new DetectorFit(getApplicationContext()))
                            ;
                    FutureTarget<Bitmap> target = null;
                    try {
                        int size = 384;

                        long start = SystemClock.uptimeMillis();
                        target = builder.into(size, size);
                        // get() blocks this background thread until Glide has decoded and
                        // transformed the image.
                        final Bitmap bitmap = target.get();
                        logInfo.decodeTime.record("TestDecode", SystemClock.uptimeMillis() - start);

                        start = SystemClock.uptimeMillis();
                        final int detectorType = faceFinder.detectFaces(bitmap, engine);
                        logInfo.detectTime.record("TestDetector", SystemClock.uptimeMillis() - start);

                        // The bitmap goes back to Glide here, once detection is done and before
                        // the database write; it must not be used after this line.
                        Glide.clear(target);

                        // Any non-zero detector result counts as a face; the value itself is
                        // stored as the detector type.
                        final boolean hasFaces = detectorType != 0;
                        logInfo.totalTime.record("TestDecode", SystemClock.uptimeMillis() - loopStart);
                        logInfo.detectedCount += hasFaces ? 1 : 0;

                        facesSource.insert(id, path, hasFaces, detectorType, takenDate, modifiedDate);
                    } catch (Throwable ex) {
                        // A failed image gets no new record, so the next scan meets it again,
                        // either as unknown or with its old date, and retries it.
                        if (target != null) {
                            Glide.clear(target);
                        }
                        // An interruption caused by cancel ends the pass here instead of being
                        // logged as a failed image.
                        if (isCancelled()) {
                            Log.d(TAG, "WorkerThread: loop Cancelled return");
                            return null;
                        }
                        Log.e(TAG, path, ex);
                    }

                    final int progress = cursor.getPosition() * 100 / cursor.getCount();
                    if (lastProgress != progress) {
                        lastProgress = progress;
                    }
                } while (cursor.moveToNext());

                Log.w(TAG, "Report: " + logInfo);
                // Reached only when the loop runs to its end; a cancelled pass returns earlier and
                // leaves these records for the next full pass.
                if (knownFaces.size() > 0) {
                    Log.d(TAG, "Clear deleted facesSource: " + knownFaces.size());
                    facesSource.delete(knownFaces);
                }
            } catch (Throwable ex) {
                // Failures outside the per-image catch, such as the query or cursor reads, abort
                // the pass; the cursor is closed in finally either way.
                Log.e(TAG, "Wrong cursor data", ex);
            } finally {
                Utils.closeCursorQuietly(cursor);
            }

            Log.d(TAG, "WorkerThread finished");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishWork(result);
        }

        @Override
        protected void onCancelled(Void result) {
            // doInBackground has returned or never ran, so the detector is no longer in use.
            faceFinder.release();
        }

        /**
         * Stops the service only for a pass that was not cancelled, then notifies observers of
         * FacesSource.CONTENT_URI so they can reload; a failed notification is only printed.
         */
        protected void finishWork(Void result) {
            if (!isCancelled()) {
                stopSelf();
            }
            try {
                ContentResolver contentResolver = getContentResolver();
                contentResolver.notifyChange(FacesSource.CONTENT_URI, null);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Chooses the detection engine passed to FaceFinder.detectFaces; both the worker and hasFace
     * use ANDROID_GOOGLE.
     */
    public enum Engine {
        ANDROID_ONLY,
        ANDROID_GOOGLE,
    }

    /**
     * Counters and timings for one pass, written to the log as the report after the loop ends.
     */
    public static class LogInfo {
        public int skippedCount = 0;
        public int detectedCount = 0;

        public Engine engine;

        public Time totalTime = new Time();
        public Time decodeTime = new Time();
        public Time detectTime = new Time();

        public LogInfo(Engine engine) {
            this.engine = engine;
        }

        @Override
        public String toString() {
            return engine + ":"
                    + "\ntotal: " + totalTime
                    + "\ndecode: " + decodeTime
                    + "\ndetect: " + detectTime
                    + "\nskippedCount: " + skippedCount
                    + "\ndetectedCount: " + detectedCount;
        }

        public static class Time {
            public int count = 0;
            public long totalMillis = 0;

            /**
             * Keeps a running count and total and logs the average so far; after records of 30 and
             * 50 ms, count is 2, total 80 and avg 40.
             */
            public void record(String tag, long time) {
                count++;
                totalMillis += time;
                Log.d(tag, "time=" + time + "; avg=" + (totalMillis / count) + "; count=" + count);
            }

            @Override
            public String toString() {
                // The average is reported as 0 when nothing was recorded, avoiding a division by
                // zero.
                return "time=" + totalMillis
                        + "; avg=" + (count > 0 ? (totalMillis / count) : 0)
                        + "; count=" + count;
            }
        }
    }

    /**
     * Glide transformation that shrinks images to fit the requested box, writes them into an
     * RGB_565 bitmap with an even width, and hands back the input unchanged when it is already
     * small enough.
     */
    public static class DetectorFit extends FitCenter {

        public DetectorFit(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toFit, int width, int height) {
            final boolean evenWidth = toFit.getWidth() % 2 == 0;

            Log.d("DetectorFit", toFit.getWidth() + "x" + toFit.getHeight());
            // An even-width input whose halves fit the request is returned as is, so it can be up
            // to twice the requested size; with a 384 request, 768x600 is kept unchanged.
            if (evenWidth && toFit.getWidth() / 2 <= width && toFit.getHeight() / 2 <= height) {
                if (Log.isLoggable("FitCenterDownscale", Log.VERBOSE)) {
                    Log.v("FitCenterDownscale", "requested target size matches input, returning input");
                }
                return toFit;
            }

            // The smaller ratio keeps the whole image inside the box. For 1020x1536 with 384x384,
            // minPct = min(0.376, 0.25) = 0.25, giving 255x384, and the width is then rounded to
            // 256.
            final float minPct = Math.min(width / (float) toFit.getWidth(), height / (float) toFit.getHeight());
            int w = (int) (toFit.getWidth() * minPct);
            w = w + w % 2;
            final int h = (int) (toFit.getHeight() * minPct);
            // The input is also reused when scaling would not change its size and its width is
            // already even.
            if (evenWidth && toFit.getWidth() == w && toFit.getHeight() == h) {
                if (Log.isLoggable("FitCenterDownscale", Log.VERBOSE)) {
                    Log.v("FitCenterDownscale", "adjusted target size matches input, returning input");
                }
                return toFit;
            }

            // Downscale into an RGB_565 bitmap with an even width
            final Bitmap.Config config = Bitmap.Config.RGB_565;
            // A pooled bitmap of the exact size and config is used when Glide has one; otherwise a
            // new one is created.
            Bitmap toReuse = pool.get(w, h, config);
            if (toReuse == null) {
                toReuse = Bitmap.createBitmap(w, h, config);
            }
            // The output takes over the input's alpha setting before drawing.
            TransformationUtils.setAlpha(toFit, toReuse);

            if (Log.isLoggable("FitCenterDownscale", Log.VERBOSE)) {
                Log.v("FitCenterDownscale", "request: " + width + "x" + height);
                Log.v("FitCenterDownscale", "toFit:   " + toFit.getWidth() + "x" + toFit.getHeight());
                Log.v("FitCenterDownscale", "toReuse: " + toReuse.getWidth() + "x" + toReuse.getHeight());
                Log.v("FitCenterDownscale", "minPct:   " + minPct);
            }

            Canvas canvas = new Canvas(toReuse);
            Matrix matrix = new Matrix();
            matrix.setScale(minPct, minPct);
            canvas.drawBitmap(toFit, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            return toReuse;
        }

        /**
         * Glide uses this id in cache keys, so results of this transformation are kept apart from
         * those of a plain FitCenter.
         */
        @Override
        public String getId() {
            return "FitCenterOnlyDownscale.com.norvenia.photolab.utils";
        }
    }
}
