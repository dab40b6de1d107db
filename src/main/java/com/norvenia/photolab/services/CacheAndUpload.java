/*
 * Runs a started and bindable Android service that copies picked images into a cache folder, posts
 * them to an upload endpoint and records which local URI maps to which remote URI. Callers send
 * intents built by the static helpers, and onStartCommand hands each pair to enqueuePair. For a
 * pair with no remote URI, enqueuePair queues a cache task on one single-thread executor, and
 * unless the request is cache-only that task queues an upload on a second single-thread executor.
 * Uploads are tried up to three times and their results are stored in uploadedUris, while failures
 * are posted as sticky UploaderError events. A bound client can call awaitUploads to drain both
 * executors, caching first, and then read the map.
 */
package com.norvenia.photolab.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.URLUtil;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.crash.FirebaseCrash;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.UploaderError;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class CacheAndUpload extends BaseService {

    /**
     * Subfolder of the cache directory that holds the cached source images, and
     * CacheRecentCheckerService scans a subfolder of the same name. It ends with a separator so a
     * file name can be appended to it directly.
     */
    public static final String sourceDirName = "source" + File.separatorChar;
    private static final String logTag = Utils.getClassTag(CacheAndUpload.class);
    /**
     * Both executors sit in AtomicReferences because awaitUploads swaps each one for a fresh
     * executor while it drains the old one, so tasks submitted during the wait go to the new
     * executor.
     */
    private final AtomicReference<ThreadPoolExecutor> cacheExecutor = new AtomicReference<>(newExecutor(true));
    private final AtomicReference<ThreadPoolExecutor> uploadExecutor = new AtomicReference<>(newExecutor(false));
    /**
     * Maps each local URI to its uploaded remote URI. Upload tasks fill it and awaitUploads hands
     * it out, and no entry is ever removed, so it covers every upload this service instance has
     * finished.
     */
    private final ConcurrentMap<Uri, Uri> uploadedUris = new ConcurrentHashMap<>();
    private final UploaderBinder binder = new UploaderBinder();
    /**
     * True while a client is bound. tryStopSelf and tryStopSelfFromThread keep the service running
     * while it is set.
     */
    private volatile boolean bound;

    /**
     * Wraps the single pair in a one-element list, which the list overload then stores under the
     * single-pair key.
     */
    public static Intent createIntent(Context context, double sessionId, ImageUriPair pair, boolean cacheOnly, AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage initialStage) {
        ArrayList<ImageUriPair> list = new ArrayList<>(1);
        list.add(pair);
        return createIntent(context, sessionId, list, cacheOnly, analyticsInfo, initialStage);
    }

    /**
     * A list of exactly one pair is stored under ImageUriPair.logTag and a list of any other size
     * under ImageUriPair.ARRAY_TAG, and onStartCommand checks the single key first. An empty list
     * gives an intent that queues nothing.
     */
    public static Intent createIntent(Context context, double sessionId, ArrayList<ImageUriPair> pairs, boolean cacheOnly, AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage initialStage) {
        Intent intent = new Intent(context, CacheAndUpload.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("cache_only", cacheOnly);
        if (pairs.size() == 1) {
            intent.putExtra(ImageUriPair.logTag, pairs.get(0));
        } else {
            intent.putParcelableArrayListExtra(ImageUriPair.ARRAY_TAG, pairs);
        }
        intent.putExtra(AnalyticsInfo.EXTRA, analyticsInfo);
        // An enum that also implements Parcelable matches both the Serializable and the Parcelable
        // putExtra overloads, so the cast selects the Parcelable one to match getParcelableExtra
        // in onStartCommand.
        intent.putExtra(AnalyticsEvent.ProcessingStage.EXTRA, (Parcelable) initialStage);
        return intent;
    }

    /**
     * Only this single-pair overload initializes analytics before it starts the service.
     */
    public static void startUpload(Context context, double sessionId, ImageUriPair pair, boolean cacheOnly, AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage initialStage) {
        AnalyticsWrapper.getInstance().init(context);
        ArrayList<ImageUriPair> list = new ArrayList<>(1);
        list.add(pair);
        startUpload(context, sessionId, list, cacheOnly, analyticsInfo, initialStage);
    }

    public static void startUpload(Context context, double sessionId, ArrayList<ImageUriPair> pairs, boolean cacheOnly, AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage initialStage) {
        context.startService(createIntent(context, sessionId, pairs, cacheOnly, analyticsInfo, initialStage));
    }

    /**
     * One thread and an unbounded queue, so tasks run one at a time in submission order. The
     * thread ends after one idle second, so a stopped service leaves no thread behind.
     */
    private static ThreadPoolExecutor newExecutor(boolean cacheManager) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                cacheManager ? new LinkedBlockingQueue<Runnable>() : new LinkedBlockingDeque<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * The extras class loader is set before any extra is read so that ImageUriPair can be
     * unparceled. A null intent, which a START_STICKY restart can deliver, queues nothing, and a
     * missing session id is read as -1.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            intent.setExtrasClassLoader(ImageUriPair.class.getClassLoader());
            double sessionId = intent.getDoubleExtra("session_id", -1D);
            boolean cacheOnly = intent.getBooleanExtra("cache_only", false);
            AnalyticsInfo analyticsInfo = intent.getParcelableExtra(AnalyticsInfo.EXTRA);
            AnalyticsEvent.ProcessingStage initialStage = intent.getParcelableExtra(AnalyticsEvent.ProcessingStage.EXTRA);
            // enqueuePair returns false only for a null pair, so this stop check runs only when
            // the single-pair extra held null.
            if (intent.hasExtra(ImageUriPair.logTag)) {
                if (!enqueuePair(sessionId, intent.getParcelableExtra(ImageUriPair.logTag), cacheOnly, analyticsInfo, initialStage)) {
                    tryStopSelf();
                }
            } else {
                ArrayList<ImageUriPair> pairs = intent.getParcelableArrayListExtra(ImageUriPair.ARRAY_TAG);
                boolean failed = false;
                if (!Utils.isEmptyCollection(pairs)) {
                    for (ImageUriPair pair : pairs) {
                        failed |= !enqueuePair(sessionId, pair, cacheOnly, analyticsInfo, initialStage);
                    }
                }
                // One stop check runs after all pairs are queued if any pair was null. It still
                // does nothing while a client is bound or tasks are waiting in a queue.
                if (failed) {
                    tryStopSelf();
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Returns true even after its own catch has reported an error, so false means only that the
     * pair was null. A pair with a remote URI skips caching, and that remote URI is itself passed
     * on as the file to upload. With cacheOnly set, such a pair queues nothing.
     */
    public boolean enqueuePair(final double sessionId, final ImageUriPair pair, final boolean cacheOnly,
                               final AnalyticsInfo analyticsInfo, final AnalyticsEvent.ProcessingStage initialStage) {
        if (pair == null) {
            return false;
        }
        try {
            if (Utils.isEmptyUri(pair.remoteUri)) {
                Log.i(logTag, "cache task pushed " + pair.localUri.toString());
                cacheExecutor.get().execute(new Runnable() {
                    @Override
                    public void run() {
                        Uri cachedUri = null;
                        try {
                            cachedUri = cacheSource(pair);
                            if (!cacheOnly) {
                                enqueueUpload(sessionId, pair.localUri, cachedUri, analyticsInfo, initialStage);
                            }
                        } catch (Throwable t) {
                            Log.e(logTag, "source=" + pair.localUri, t);
                            // cachedUri is still null only if caching failed, so the stage is
                            // logged as Cache; otherwise the failure came from submitting the
                            // upload.
                            FirebaseCrash.log((cachedUri == null ? AnalyticsEvent.ProcessingStage.Cache : initialStage) + ", " + analyticsInfo);
                            reportError(sessionId, t);
                            // Stops the service if this was the last queued work and no client is
                            // bound.
                            tryStopSelfFromThread();
                        }
                    }
                });
            } else {
                if (!cacheOnly) {
                    enqueueUpload(sessionId, pair.localUri, pair.remoteUri, analyticsInfo, initialStage);
                }
            }
            return true;
        } catch (Throwable t) {
            Log.e(logTag, "source=" + pair.localUri, t);
            reportError(sessionId, t);
            tryStopSelf();
        }
        return true;
    }

    /**
     * Reuses the cached file already recorded for the local URI. Otherwise it downloads the image
     * through Glide into a new randomly named .jpeg under the source folder and records that
     * mapping, so a second call for the same local URI returns the same file without downloading
     * again.
     */
    private Uri cacheSource(final ImageUriPair pair) throws IOException, InterruptedException, ExecutionException {
        RecentImageSource instance = RecentImageSource.getInstance(this);
        Uri fileUri = instance.getFileForUri(pair.localUri);
        if (Utils.isEmptyUri(fileUri)) { // fileUri is empty
            String path = Utils.getCacheDirectory(this) + File.separator + sourceDirName + UUID.randomUUID() + ".jpeg";
            File file = new File(path);
            File parentFile = file.getParentFile();
            // mkdirs returns false when the folder already exists, so it is called, and its result
            // relied on, only when the folder is missing.
            if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
                throw new IOException("Parent directory hasn't been created");
            }
            GlideUtils.downloadToFile(this, pair.localUri, file, DiskCacheStrategy.SOURCE);
            fileUri = Uri.fromFile(file);
            instance.putFile(pair.localUri, fileUri);
        }
        return fileUri;
    }

    private void enqueueUpload(final double sessionId, final Uri localUri, final Uri remoteUri,
                               final AnalyticsInfo analyticsInfo, final AnalyticsEvent.ProcessingStage initialStage) {

        Log.i(logTag, "upload task pushed " + localUri.toString());

        synchronized (CacheAndUpload.class) {
            uploadExecutor.get().execute(new Runnable() {
                @Override
                public void run() {
                    // A local copy lets each retry move to the next analytics stage while
                    // initialStage stays unchanged for the final error log.
                    AnalyticsEvent.ProcessingStage analyticsStage = initialStage;

                    try {
                        // Attempts run for i = 0, 1 and 2. A failure at 0 or 1 is reported, waits
                        // one second and retries with the next stage, and a failure at 2 is
                        // rethrown to the outer catch. For example, failures at i=0 and i=1 that
                        // start from Upload_1 send attempts tagged Upload_1, Upload_2 and
                        // Upload_3. At i = 2 every path either breaks or throws, so the null
                        // branch of the i <= 2 test is never reached.
                        for (int i = 0; ; i++) {
                            Uri uploadedUri;

                            try {
                                uploadedUri = i <= 2 ? uploadImage(CacheAndUpload.this, localUri, remoteUri, analyticsInfo, analyticsStage) : null;
                            } catch (Throwable t) {
                                if (i >= 2) {
                                    throw t;
                                } else {
                                    t.printStackTrace();
                                    FirebaseCrash.report(t);

                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                        return;
                                    }

                                    // Any stage other than the four listed keeps its value on a
                                    // retry.
                                    switch (analyticsStage) {
                                        case Upload_1:
                                            analyticsStage = AnalyticsEvent.ProcessingStage.Upload_2;
                                            break;
                                        case Upload_2:
                                            analyticsStage = AnalyticsEvent.ProcessingStage.Upload_3;
                                            break;
                                        case UploadBg_1:
                                            analyticsStage = AnalyticsEvent.ProcessingStage.UploadBg_2;
                                            break;
                                        case UploadBg_2:
                                            analyticsStage = AnalyticsEvent.ProcessingStage.UploadBg_3;
                                            break;
                                    }
                                    continue;
                                }
                            }
                            // ConcurrentHashMap rejects null values, and uploadImage never returns
                            // null because it throws when it gets no remote URI.
                            uploadedUris.put(localUri, uploadedUri);
                            break;
                        }
                    } catch (Throwable t) {
                        Log.e(logTag, "source=" + localUri, t);
                        // Logs initialStage, not the stage the retries reached.
                        FirebaseCrash.log(initialStage + ", " + analyticsInfo);
                        reportError(sessionId, t);
                    } finally {
                        // Runs after success, failure and interruption alike, so each finished
                        // upload gives the service a chance to stop.
                        tryStopSelfFromThread();
                    }
                }
            });
        }
    }

    /**
     * If a remote URI is already recorded for localUri, returns it without any network call.
     * Otherwise it posts the file at cacheUri's path as a multipart form and uses the response
     * body as the result if that body is a valid URL. When localUri is set, the analytics upload
     * event fires in finally for every request tried, with code 0 and null text if no response
     * arrived.
     */
    static Uri uploadImage(Context context, Uri localUri, Uri cacheUri, AnalyticsInfo info, AnalyticsEvent.ProcessingStage analyticsStage) {
        try {
            RecentImageSource imageSource = null;
            Uri uploadUri = null;
            if (!Utils.isEmptyUri(localUri)) {
                imageSource = RecentImageSource.getInstance(context);
                uploadUri = imageSource.getRemoteUri(localUri);
                if (!Utils.isEmptyUri(uploadUri)) {
                    return uploadUri;
                }
            }
            Response response = null;
            int respCode = 0;
            String respText = null;
            final File file = new File(cacheUri.getPath());
            try {
                MultipartBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("no_resize", "1")
                        .addFormDataPart("image", "file.jpeg", RequestBody.create(OkHttpUtils.imageMediaType, file))
                        .build();

                Request.Builder request = new Request.Builder()
                        .url(BuildConfig.server("https://uploads.example/upload.php"))
                        .post(body);

                response = OkHttpUtils.createClient().newCall(request.build()).execute();
                respCode = response.code();
                // The body is read before the status check so that the error text can be passed
                // into HttpException.
                respText = response.body().string();

                if (!response.isSuccessful()) {
                    if (info != null) {
                        info.reportFailure(context, analyticsStage, respCode, response.message());
                    }
                    throw new HttpException(respCode, respText);
                } else {
                    // A successful response whose body is not a valid URL leaves uploadUri null,
                    // which raises IllegalStateException below. For example, a 200 response with
                    // the body "ok" fails this way.
                    if (URLUtil.isValidUrl(respText)) {
                        uploadUri = Utils.parseUri(respText);
                    }
                }
            } finally {
                Utils.closeQuietly(response);
                if (!Utils.isEmptyUri(localUri)) {
                    AnalyticsEvent.photoUploaded(respCode, respText, Utils.getUriMd5(context, localUri));
                }
            }

            if (Utils.isEmptyUri(uploadUri)) {
                throw new IllegalStateException("Invalid image remote URI");
            }

            if (imageSource != null) {
                imageSource.putRemote(localUri, uploadUri);
            }

            return uploadUri;
        } catch (Throwable t) {
            // sneakyThrow always throws the original throwable unchanged, checked or not. The
            // throw keyword here only tells the compiler that the method cannot fall through.
            throw sneakyThrow(t);
        }
    }

    /**
     * When offline, the original error still goes to crash reporting, but subscribers get an
     * IOException with the no-connection message instead. The event is sticky, so a subscriber
     * that registers later still receives the latest one.
     */
    private void reportError(double sessionId, Throwable t) {
        FirebaseCrash.report(t);
        if (!Utils.isNetworkConnected(this)) {
            t = new IOException(getString(R.string.no_connection));
        }
        EventBus.getDefault().postSticky(new UploaderError(sessionId, t));
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when a client binds again,
     * so bound is set there as well.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    /**
     * Drains the cache executor before the upload executor because cache tasks queue uploads, so
     * after caching ends their uploads are already in the upload executor that is drained next. An
     * executor whose thread has already exited is skipped. Returns null if either stage outlasts
     * the time left, otherwise a read-only view of uploadedUris that later uploads can still
     * change.
     */
    public Map<Uri, Uri> awaitUploads(long timeoutMs) throws InterruptedException {

        if (cacheExecutor.get().getPoolSize() > 0) {
            ThreadPoolExecutor cacheExecutor = this.cacheExecutor.getAndSet(newExecutor(true));

            cacheExecutor.shutdown();
            long start = System.currentTimeMillis();
            if (cacheExecutor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
                // Only the unused part of the budget carries over, and it never goes below zero.
                // For example, a 5000 ms timeout with caching done in 1200 ms leaves 3800 ms for
                // uploads.
                timeoutMs -= Math.min(timeoutMs, System.currentTimeMillis() - start);
            } else {
                // shutdownNow interrupts the running task and drops queued ones, so those images
                // are not processed by this executor.
                cacheExecutor.shutdownNow();
                tryStopSelfFromAwait();
                return null;
            }
        }

        if (uploadExecutor.get().getPoolSize() > 0) {
            ThreadPoolExecutor uploadExecutor = this.uploadExecutor.getAndSet(newExecutor(false));

            uploadExecutor.shutdown();
            if (!uploadExecutor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
                uploadExecutor.shutdownNow();
                tryStopSelfFromAwait();
                return null;
            }
        }

        tryStopSelfFromAwait();

        return Collections.unmodifiableMap(uploadedUris);
    }

    /**
     * Counts only tasks still waiting in the queues, not a task currently running on an executor
     * thread.
     */
    private void tryStopSelf() {
        if (!bound && cacheExecutor.get().getQueue().size() + uploadExecutor.get().getQueue().size() <= 0) {
            stopSelf();
            Log.d(logTag, "tryStopSelf() call stopSelf()");
        }
    }

    /**
     * Does not check bound, so a stop is requested even while the caller is still bound.
     */
    private void tryStopSelfFromAwait() {
        if (cacheExecutor.get().getQueue().size() + uploadExecutor.get().getQueue().size() <= 0) {
            stopSelf();
            Log.d(logTag, "tryStopSelfFromAwait() call stopSelf()");
        }
    }

    private void tryStopSelfFromThread() {
        // Same check as tryStopSelf, called from executor threads.
        if (!bound && cacheExecutor.get().getQueue().size() + uploadExecutor.get().getQueue().size() <= 0) {
            stopSelf();
            Log.d(logTag, "tryStopSelfFromThread() call stopSelf()");
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at run time, so this cast performs no check and the original throwable
        // passes through unchanged.
        throw (T) thrown;
    }

    /**
     * Returned from onBind so that a bound client can reach the service instance and call
     * awaitUploads.
     */
    class UploaderBinder extends Binder {
        CacheAndUpload getService() {
            return CacheAndUpload.this;
        }
    }

}
