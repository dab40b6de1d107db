/*
 * Runs photo-template processing as an Android started service. Static launchers pack a template,
 * crop/rotate models and analytics data into an intent, and onStartCommand starts a worker thread
 * for each request. The worker first resolves every local image to a remote URI, taken from the
 * uploader service's results, the recent-image database or the model itself, and checks that
 * remote images still exist. It then asks the processing API to apply the template, chaining steps
 * for compositions, downloads the result into the cache directory, checks it for a face and posts
 * a sticky result or error event on EventBus. sessionId ties these together: a new start replaces
 * it and interrupts the old worker, a Stop acts only when its id matches, and a worker stops the
 * service only if its session is still current.
 */
package com.norvenia.photolab.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.firebase.crash.FirebaseCrash;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.OpeApi;
import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.broadcasts.ServiceLauncherBroadcastReceiver;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.NoPhotoUploadedException;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ProcessingModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.LicensingHelper;
import com.norvenia.photolab.utils.Market;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.SupportArrays;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.Storage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class OpeProcessor extends BaseService {
    public static final String TAG = Utils.getClassTag(OpeProcessor.class);

    /**
     * Total budget for waiting on uploads in prepareImages; each wait subtracts the time it took
     * from what is left.
     */
    private static final long uploadTimeoutMillis = TimeUnit.MINUTES.toMillis(5);
    /**
     * Floor for the remaining upload budget, so a later wait never gets a zero or negative
     * timeout.
     */
    private static final long minWaitMillis = TimeUnit.SECONDS.toMillis(1);
    /**
     * Static lock used only to create recentImageSource lazily in getRecentImageSource.
     */
    private static final Object LOCK = new Object();
    private volatile RecentImageSource recentImageSource;
    /**
     * Session of the most recent MainProcessing or Postprocessing start, -1 before the first one;
     * workers and Stop intents compare against it to decide whether they still own the service.
     */
    private double sessionId = -1;
    /**
     * Latest worker; a newer start interrupts the previous one, and onDestroy interrupts this one.
     */
    private volatile Thread workerThread;
    /**
     * Uploader service instance, copied from uploaderConnector by the worker once the bind has
     * completed; while it is null, onStartCommand requests a bind on every start.
     */
    private volatile CacheAndUpload uploader;
    private final UploaderServiceConnector uploaderConnector = new UploaderServiceConnector();

    /**
     * Travels through intents as its ordinal, so the order of the constants is part of the parcel
     * format read back by createFromParcel.
     */
    private enum Action implements Parcelable {

        MainProcessing, Postprocessing, Stop;

        /**
         * Intent extra key, the enum's fully qualified class name.
         */
        public static final String EXTRA = Action.class.getName();
        public static final Creator<Action> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Action>() {
            @Override
            public Action createFromParcel(Parcel in, ClassLoader loader) {
                // Reads back the ordinal written by writeToParcel; an int outside the constants'
                // range would throw ArrayIndexOutOfBoundsException.
                return Action.values()[in.readInt()];
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        });

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

    }

    /**
     * Every main run writes its downloaded result under the name "cache" in the cache directory,
     * so successive runs use the same destination path apart from the .gif or .jpg extension.
     */
    public static void startProcessing(final Context context, final double sessionId, final TemplateModel model, final Parcelable[] cropNRotateModels) {
        launchService(context, Action.MainProcessing, sessionId, model, cropNRotateModels,
                "cache", AnalyticsEvent.ProcessingType.getProcessingType(context, model));
    }

    /**
     * Wraps the already edited image into one crop model so that resolveModels and processTemplate
     * handle it as a one-photo job.
     */
    public static void startPostprocessing(final Context context, final double sessionId, final TemplateModel model, final Uri originUri, final Uri editedUri) {

        // Analytics are initialised with the caller's context before launchService builds the
        // analytics info and fires events.
        AnalyticsWrapper.getInstance().init(context);

        CropNRotateModel cropNRotateModel = new CropNRotateModel(new ImageUriPair(editedUri, originUri, editedUri), false);
        // Normalised coordinates, as in the worker's ratio adjustment: (0,0)-(1,1) is the whole
        // frame, so no crop is applied.
        cropNRotateModel.cropState.crop = new RectF(0, 0, 1, 1);

        // Result name is "pp_" plus legacyId with spaces turned into underscores and every
        // character outside A-Z, a-z, 0-9 and _ dropped; for example "Oil Paint #2" becomes
        // "pp_Oil_Paint_2".
        launchService(context, Action.Postprocessing, sessionId, model, new CropNRotateModel[] { cropNRotateModel },
                "pp_" + model.legacyId.replace(' ', '_').replaceAll("[^A-Za-z0-9_]","" ),
                AnalyticsEvent.ProcessingType.getPostprocessingType(model));
    }

    /**
     * Packs the extras that the worker in onStartCommand reads back under the same keys.
     * cropNRotateModels must not be null, because its length goes into AnalyticsInfo. Before-apply
     * analytics fire only for MainProcessing: by id for compositions and by legacyId for other
     * templates.
     */
    private static void launchService(final Context context, Action action, double sessionId, TemplateModel model, Parcelable[] cropNRotateModels,
                                      String resultFileName, AnalyticsEvent.ProcessingType processingType) {

        Intent intent = new Intent(context, OpeProcessor.class);
        intent.putExtra(Action.EXTRA, (Parcelable) action);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.SIMPLE_CLASS_NAME, model);
        intent.putExtra(CropNRotateModel.EXTRA, cropNRotateModels);
        intent.putExtra("result_file_name", resultFileName);
        intent.putExtra(AnalyticsInfo.EXTRA, AnalyticsInfo.create(model, processingType, cropNRotateModels.length));

        if (model instanceof CompositionModel) {
            if (action == Action.MainProcessing) {
                AnalyticsEvent.compositionBeforeApply(model.id);
            }
        } else {
            if (action == Action.MainProcessing) {
                AnalyticsEvent.templateBeforeApply(model.legacyId);
            }
        }

        // Each call delivers a separate onStartCommand, which replaces the current session.
        context.startService(intent);
    }

    /**
     * Sends nothing and returns false when the service isn't running; otherwise it sends a Stop
     * carrying the session id, which onStartCommand honours only if that id is still the current
     * one.
     */
    public static boolean stopProcessing(final Context context, double sessionId) {
        boolean running = Utils.isServiceRunning(context, OpeProcessor.class);
        if (!running) {
            return false;
        }
        Intent intent = new Intent(context, OpeProcessor.class);
        intent.putExtra(Action.EXTRA, (Parcelable) Action.Stop);
        intent.putExtra("session_id", sessionId);
        context.startService(intent);
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent is only logged; nothing is started or stopped.
        if (intent == null) {
            Log.wtf(TAG, "Intent is null");
            return START_REDELIVER_INTENT;
        }
        Thread oldThread = workerThread;
        final Bundle extras = intent.getExtras();
        // A missing extras bundle or action extra ends in a NullPointerException here or at the
        // switch.
        final OpeProcessor.Action action = extras.getParcelable(Action.EXTRA);
        final double sessionId = extras.getDouble("session_id");
        switch (action) {
            case MainProcessing:
            case Postprocessing:
                // Binding only requests the connection: the CacheAndUpload instance arrives later
                // on the main thread through uploaderConnector, and the worker collects it with
                // waitForUploader. A failed bind throws out of onStartCommand before any worker is
                // created.
                if (uploader == null) {
                    Log.i(TAG, "Bind to uploader service");
                    Intent uploaderIntent = new Intent(this, CacheAndUpload.class);
                    // Bound through the application context, which is the same context onDestroy
                    // unbinds from.
                    if (!getApplicationContext().bindService(uploaderIntent, uploaderConnector, Context.BIND_AUTO_CREATE)) {
                        Log.e(TAG, "Can't bind to uploader service with BIND_AUTO_CREATE flag");
                        throw new IllegalStateException(getString(R.string.error_can_not_process_now));
                    }
                }
                // Set before the worker starts: from here on the finally blocks of older workers
                // no longer stop the service, and a Stop carrying an older id is ignored.
                this.sessionId = sessionId;
                Log.i(TAG, "Start processing with sessionId:" + sessionId);
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TemplateModel templateModel = null;
                        try {
                            // The thread may already be interrupted if a newer start or a Stop
                            // arrived before it ran.
                            if (Thread.currentThread().isInterrupted()) {
                                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                                return;
                            }

                            templateModel = extras.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);
                            if (templateModel == null) {
                                throw new IllegalArgumentException("TemplateModel is null!");
                            }
                            CropNRotateModel[] cropNRotateModels = Utils.getParcelableArray(extras, CropNRotateModel.EXTRA, CropNRotateModel[].class);
                            AnalyticsInfo info = extras.getParcelable(AnalyticsInfo.EXTRA);

                            // May block for up to the upload budget. It returns null after an
                            // interruption with the interrupt flag set, so the check below returns
                            // quietly instead of throwing NoPhotoUploadedException.
                            ImageProcessModel[] remoteUris = prepareImages(sessionId, cropNRotateModels, info);

                            String resultFileName = extras.getString("result_file_name");

                            if (Thread.currentThread().isInterrupted()) {
                                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                                return;
                            }
                            if (Utils.isEmptyArray(remoteUris)) {
                                throw new NoPhotoUploadedException();
                            }
                            Log.v(TAG, "Great! all images are on servers, let's process");

                            // Trims images far from 3:4 or 4:3 with a centred crop down to 4:3 on
                            // the long side. Example: 2000x1000 has ratio 2, excess (2000 -
                            // 1333.3) / 2000 = 0.333, and an inset of 0.167 on each side leaves
                            // 1333x1000. For 1000x2000 the same inset is applied vertically,
                            // leaving 1000x1333. A replaced model takes this crop instead of the
                            // crop it carried.
                            try {
                                for (int i = 0; i < remoteUris.length; i++) {
                                    ImageProcessModel processModel = remoteUris[i];
                                    // Size is read from the local copy that the recent-image
                                    // source maps the model's local URI to.
                                    Uri uri = getRecentImageSource().getFileForUri(processModel.uri);
                                    Size size = BitmapUtils.getImageSizeFromUri(getContentResolver(), uri);
                                    float ratio = (float) (size.width) / (float) (size.height);
                                    if (ratio >= 0.73170733f && ratio <= 1.3666667f) {
                                        continue; // close enough to 3:4 or 4:3
                                    }
                                    RectF crop = new RectF(0, 0, 1, 1);
                                    if (ratio > 1f) {
                                        float excessiveRatio = ((float) size.width - ((float) size.height * 4f / 3f)) / (float) size.width;
                                        crop.inset(excessiveRatio / 2f, 0);
                                    } else {
                                        float excessiveRatio = ((float) size.height - ((float) size.width * 4f / 3f)) / (float) size.height;
                                        crop.inset(0, excessiveRatio / 2f);
                                    }

                                    // Clamps the crop to the unit square after the insets.
                                    crop.intersect(0, 0, 1, 1);

                                    ImageProcessModel newModel = new ImageProcessModel(processModel.uri, processModel.imageUri, crop, processModel.rotation, processModel.flip);
                                    newModel.faceIndex = processModel.faceIndex;
                                    remoteUris[i] = newModel;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "applyTemplate()");
                            processTemplate(sessionId, remoteUris, templateModel, resultFileName, info, cropNRotateModels, action);
                        } catch (Throwable e) {
                            FirebaseCrash.report(e);
                            e.printStackTrace();
                            if (templateModel != null && !(e instanceof HttpException) && !(e instanceof UnknownHostException)) {
                                try {
                                    if (templateModel instanceof CompositionModel) {
                                        AnalyticsEvent.compositionAfterApply(templateModel.id, false, null);
                                    } else {
                                        AnalyticsEvent.templateAfterApply(templateModel.legacyId, false, null);
                                    }
                                } catch (Throwable ex) {
                                    FirebaseCrash.report(ex);
                                    ex.printStackTrace();
                                }
                            }
                            reportError(e, sessionId);
                        } finally {
                            // Only the worker of the current session stops the service. The check
                            // is repeated on the main thread because a newer start can change
                            // sessionId before the posted runnable runs, and that newer worker
                            // needs the service to stay alive.
                            if (sessionId == OpeProcessor.this.sessionId) {
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sessionId == OpeProcessor.this.sessionId) {
                                           stopSelf();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                workerThread.start();
                break;
            case Stop:
                // stopSelf leads to onDestroy, which interrupts the worker and unbinds the
                // uploader.
                if (OpeProcessor.this.sessionId == sessionId) {
                    Log.i(TAG, "Interrupt current processing with sessionId: " + sessionId);
                    stopSelf();
                    break;
                }
                return START_REDELIVER_INTENT;
            default:
                break;
        }
        // Reached after a start, where it interrupts the replaced worker, and after a matching
        // Stop, where it interrupts the worker that was current. An interrupted worker notices at
        // its isInterrupted checks and returns without posting anything.
        if (oldThread != null && oldThread.isAlive()) {
            try {
                oldThread.interrupt();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Resolves every model to a remote URI. If that fails, it waits for the uploader's pending
     * uploads and tries again. If it still fails, it queues uploads and waits once more, then
     * throws NoPhotoUploadedException. It then verifies the remote images and, if any were
     * missing, waits and resolves a final time. A wait interrupted inside awaitUploads (a null
     * map) becomes an IllegalStateException. An interruption seen between steps returns null.
     */
    private ImageProcessModel[] prepareImages(double sessionId, CropNRotateModel[] cropNRotateModels, AnalyticsInfo info) throws InterruptedException {
        long timeout = uploadTimeoutMillis;

        ImageProcessModel[] remoteUris = resolveModels(cropNRotateModels, null);
        if (Utils.isEmptyArray(remoteUris)) {
            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }
            Log.v(TAG, "Ok, we have no all images uploaded, let's ask uploader");

            if (uploader == null) {
                uploader = uploaderConnector.waitForUploader();
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return null;
                }
            }

            long beforeLong = System.currentTimeMillis();
            Map<Uri, Uri> fileToRemoteMap = uploader.awaitUploads(timeout);

            if (fileToRemoteMap == null) {
                Log.e(TAG, "Waiting for completion of the uploader service has been interrupted");
                throw new IllegalStateException(getString(R.string.error_can_not_process_now));
            }

            long afterLong = System.currentTimeMillis();
            // Remaining budget: with 300000 ms and a first wait of 120000 ms, 180000 ms remain;
            // after a wait of 299500 ms, max(1000, 500) leaves 1000 ms.
            timeout = Math.max(minWaitMillis, beforeLong + timeout - afterLong);

            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }
            remoteUris = resolveModels(cropNRotateModels, fileToRemoteMap);
            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }

            if (Utils.isEmptyArray(remoteUris)) {
                if (uploader == null) {
                    uploader = uploaderConnector.waitForUploader();
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                        return null;
                    }
                }
                // The choice of what to queue depends on the pair's own remoteUri, not on what
                // resolveModels found, so every model whose pair lacks a remote URI is queued
                // again.
                for (CropNRotateModel model : cropNRotateModels) {
                    if (Utils.isEmptyUri(model.uriPair.remoteUri)) {
                        uploader.enqueuePair(sessionId, model.uriPair, false, info, AnalyticsEvent.ProcessingStage.Upload_1);
                    }
                }

                long beforeLong2 = System.currentTimeMillis();
                fileToRemoteMap = uploader.awaitUploads(timeout);

                if (fileToRemoteMap == null) {
                    Log.e(TAG, "Waiting for completion of the uploader service has been interrupted");
                    throw new IllegalStateException(getString(R.string.error_can_not_process_now));
                }

                afterLong = System.currentTimeMillis();
                // Measured from beforeLong2, so only the second wait's duration is subtracted
                // here.
                timeout = Math.max(minWaitMillis, beforeLong2 + timeout - afterLong);

                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return null;
                }
                remoteUris = resolveModels(cropNRotateModels, fileToRemoteMap);
                if (Utils.isEmptyArray(remoteUris)) {
                    throw new NoPhotoUploadedException();
                }
            }
        }

        // checkRemoteImages has already cleared the stale remote URIs and queued re-uploads for
        // the missing images. This branch waits for those uploads and resolves again, and may
        // return null; the caller's isEmptyArray check handles that case.
        if (!checkRemoteImages(sessionId, remoteUris, info)) {
            // images was cleared during the check
            if (uploader == null) {
                uploader = uploaderConnector.waitForUploader();
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return null;
                }
            }

            Map<Uri, Uri> fileToRemoteMap = uploader.awaitUploads(timeout);
            if (fileToRemoteMap == null) {
                Log.e(TAG, "Waiting for completion of the uploader service has been interrupted");
                throw new IllegalStateException(getString(R.string.error_can_not_process_now));
            }

            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }

            remoteUris = resolveModels(cropNRotateModels, fileToRemoteMap);
        }

        return remoteUris;
    }

    /**
     * All-or-nothing: it returns null as soon as one model can't be resolved. A URI found in the
     * map or the database is combined with the model's local URI and crop state. Otherwise the
     * model must already carry a remote URI and is converted as it is.
     */
    public ImageProcessModel[] resolveModels(CropNRotateModel[] cropNRotateModels, Map<Uri, Uri> uploadedFilesMap) {
        RecentImageSource recentImageSource = getRecentImageSource();

        /*
        1. Use uploadedFilesMap.
        2. Use recent remote uri (from db).
        3. Fall back to the model itself if its pair already has a remote uri.
         */
        ImageProcessModel[] models = new ImageProcessModel[cropNRotateModels.length];
        for (int i = 0; i < cropNRotateModels.length; i++) {
            CropNRotateModel cropNRotateModel = cropNRotateModels[i];
            ImageUriPair pair = cropNRotateModels[i].uriPair;
            Uri uri = null;
            // The assignments inside the condition carry the URI that was found into the else
            // branch; the database is consulted only when the map is null or has no entry for the
            // local URI.
            if ((uploadedFilesMap == null || (uri = uploadedFilesMap.get(pair.localUri)) == null)
                    && // 1
                    (uri = recentImageSource.getRemoteUri(pair.localUri)) == null) { // 2
                if (Utils.isEmptyUri(pair.remoteUri)) {
                    return null;
                }
                models[i] = cropNRotateModel.toImageProcessModel();
            } else {
                models[i] = new ImageProcessModel(pair.localUri, uri, cropNRotateModel.cropState.crop, cropNRotateModel.cropState.rotation, cropNRotateModel.cropState.flip);
                models[i].faceIndex = cropNRotateModel.cropState.faceIndex;
            }
        }
        return models;
    }

    /**
     * Images whose URI isUriSupported accepts are skipped. Each other image gets up to three
     * existence checks: an exception before the third try pauses one second and moves the stage
     * from Check_1 to Check_2 to Check_3, a third exception counts as missing, and a true or false
     * answer ends the checks for that image. A missing image has its remote URI cleared from the
     * database and a re-upload of its local URI sent.
     */
    private boolean checkRemoteImages(double sessionId, ImageProcessModel[] remoteUris, AnalyticsInfo info) {
        OkHttpClient client = OkHttpUtils.createClient();
        boolean allExists = true;
        for (ImageProcessModel remoteUri : remoteUris) {
            if (Utils.isUriSupported(this, remoteUri.imageUri)) {
                continue;
            }
            AnalyticsEvent.ProcessingStage stage = AnalyticsEvent.ProcessingStage.Check_1;
            for (int i = 0; i <= 2; i++) {
                boolean exists;
                try {
                    exists = i <= 2 &&
                            RemoteRecentCheckerService.checkUrlExists(this, client, remoteUri.imageUri, info, stage);
                } catch (Throwable e) {
                    if (i < 2) {
                        e.printStackTrace();
                        FirebaseCrash.report(e);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag and returns early; images not yet
                            // checked do not affect the result.
                            Thread.currentThread().interrupt();
                            return allExists;
                        }
                        switch (stage) {
                            case Check_1:
                                stage = AnalyticsEvent.ProcessingStage.Check_2;
                                break;
                            case Check_2:
                                stage = AnalyticsEvent.ProcessingStage.Check_3;
                        }
                        continue;
                    }
                    exists = false;
                }
                if (!exists) {
                    allExists = false;
                    if (!Utils.isEmptyUri(remoteUri.imageUri)) {
                        getRecentImageSource().clearRemoteUri(remoteUri.imageUri);
                    }
                    ServiceLauncherBroadcastReceiver.sendServiceIntent(this,
                            CacheAndUpload.createIntent(this, sessionId, new ImageUriPair(remoteUri.uri, null, null),
                                    false, info, AnalyticsEvent.ProcessingStage.Upload_1));
                }
                break;
            }
        }
        return allExists;
    }

    /**
     * Requires at least one remote model. It calls the API, or uses the first image directly when
     * there is no template, then downloads the result. It preloads and face-checks the file, then
     * posts the sticky result event. Returning early after an interruption posts nothing.
     */
    public void processTemplate(double sessionId, ImageProcessModel[] remoteUris, TemplateModel model,
                                String resultFileName, AnalyticsInfo info, CropNRotateModel[] cropNRotateModels, Action processingAction)
            throws InterruptedException, OpeApiException, IOException, ExecutionException {
        if (remoteUris.length < 1) {
            throw new IllegalArgumentException("remoteUris are empty");
        }
        //Preprocessing. Images with the same source get the same face index
        if (remoteUris.length > 1) {
            for (int i = 0; i < remoteUris.length; i++) {
                ImageProcessModel model0 = remoteUris[i];
                if (model0.faceIndex == null) {
                    for (int j = 0; j < i; j++) {
                        ImageProcessModel model1 = remoteUris[j];
                        if (model0.uri.equals(model1.uri)) {
                            model0.faceIndex = model1.faceIndex;
                            break;
                        }
                    }
                    if (model0.faceIndex == null) {
                        model0.faceIndex = 0;
                    }
                }
            }
        }

        Uri resultRemoteUri;
        Emotion emotion = new Emotion();
        if (model != null) {
            // Two method names are decoded from Base64 and called by reflection, the first on this
            // service and the second on the first one's result with the package name and
            // GET_SIGNATURES. The first signing certificate is hashed with the "SHA" digest and
            // Base64-encoded with DEFAULT flags, which append a trailing newline. Any failure
            // leaves the empty string, and the API is still built with it.
            String signatureHex = "";
            try {
                String firstMethodName = new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", Base64.DEFAULT));
                String secondMethodName = new String(Base64.decode("Z2V0UGFja2FnZUluZm8=", Base64.DEFAULT));

                Method firstMethod = getClass().getMethod(firstMethodName);
                Object firstResult = firstMethod.invoke(this);

                Method secondMethod = firstResult.getClass().getMethod(secondMethodName, String.class, int.class);
                Object packageInfo = secondMethod.invoke(firstResult, getPackageName(), PackageManager.GET_SIGNATURES);

                Signature signature = ((PackageInfo) packageInfo).signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                signatureHex = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            OpeApi api;

            // Licensing verification data goes to the API only for purchased users on Play market
            // builds.
            if (BillingWrapper.isPurchased(getApplicationContext()) && BuildConfig.MARKET == Market.Play) {
                LicensingHelper.VerificationData verificationData = LicensingHelper.VerificationData.create(getApplicationContext());
                api = new OpeApi(signatureHex, verificationData);
            } else {
                api = new OpeApi(signatureHex);
            }

            try {
                int maxImageSize;
                // Teaser runs are limited by a dimension resource. Otherwise the limit is double
                // the maximum bitmap size (for example 4096 becomes 8192), or getMaxImageSize when
                // that size is not positive. requestResult replaces the limit with 500 for the
                // AVATAR API type.
                if (info.processingType == AnalyticsEvent.ProcessingType.Teaser && Utils.isContextAvailable(this)) {
                    maxImageSize = getResources().getDimensionPixelSize(R.dimen.pro_demo_content_max_side_size);
                } else {
                    maxImageSize = Utils.getMaxBitmapSize(this);
                    if (maxImageSize > 0) {
                        maxImageSize = maxImageSize << 1;
                    } else {
                        maxImageSize = Utils.getMaxImageSize(this);
                    }
                }

                // Composition chain: step i posts progress i+1 of n, and step 0 gets the user
                // images. Each later step gets a single model whose remote image is the previous
                // step's output, with the first image's local URI, no crop, and rotation and flip
                // of 0. The last step's output becomes resultRemoteUri; an empty template list
                // leaves it null.
                if (model instanceof CompositionModel) {
                    resultRemoteUri = null;
                    CropNRotateModel fcm = ((CompositionModel) model).fixedCrop;
                    ArrayList<TemplateModel> models = ((CompositionModel) model).templateModels;
                    Iterator<TemplateModel> iterator = models.iterator();
                    for (int i = 0; i < models.size(); i++) {
                        TemplateModel currentModel = iterator.next();
                        ProcessingProgressEvent event = new ProcessingProgressEvent(sessionId, i + 1, models.size());
                        EventBus.getDefault().postSticky(event);
                        AnalyticsEvent.compositionProcessingStart(model.id, currentModel.legacyId, i);
                        ImageProcessModel[] models1 = remoteUris;
                        if (i > 0) {
                            models1 = new ImageProcessModel[] { new ImageProcessModel(remoteUris[0].uri, resultRemoteUri, null, 0, 0) };
                        } else if (fcm != null) {
                            ImageProcessModel model1 = fcm.toImageProcessModel();
                            int fixedPosition = ((CompositionModel) model).fixedIndex;
                            // Valid positions run from 0 to length inclusive, so the fixed crop
                            // can also go last. With two images, index 1 gives [img0, fixed,
                            // img1]; index 5 is reset to 0 and gives [fixed, img0, img1].
                            if (fixedPosition < 0 || fixedPosition > remoteUris.length) {
                                fixedPosition = 0;
                            }
                            models1 = new ImageProcessModel[remoteUris.length + 1];
                            System.arraycopy(remoteUris, 0, models1, 0, fixedPosition);
                            System.arraycopy(remoteUris, fixedPosition, models1, fixedPosition + 1, remoteUris.length - fixedPosition);
                            models1[fixedPosition] = model1;
                        }
                        try {
                            Log.d(TAG, "process()");
                            resultRemoteUri = requestResult(api, currentModel, models1, maxImageSize, emotion);
                        } catch (Throwable throwable) {
                            if (throwable instanceof HttpException) {
                                HttpException httpException = (HttpException) throwable;
                                AnalyticsEvent.compositionProcessFailed(model.id, currentModel.legacyId, i, AnalyticsEvent.ProcessingStage.Request,
                                        Integer.toString(httpException.code), httpException.description);
                            } else if (throwable instanceof OpeApiException) {
                                OpeApiException opeApiException = (OpeApiException) throwable;
                                AnalyticsEvent.compositionProcessFailed(model.id, currentModel.legacyId, i, AnalyticsEvent.ProcessingStage.Request,
                                        opeApiException.code, opeApiException.description);
                            }

                            AnalyticsEvent.compositionProcessingFinish(model.id, currentModel.legacyId, i, false);
                            throw throwable;
                        }
                        AnalyticsEvent.compositionProcessingFinish(model.id, currentModel.legacyId, i, true);
                    }
                } else {
                    try {
                        Log.d(TAG, "process()");
                        resultRemoteUri = requestResult(api, model, remoteUris, maxImageSize, emotion);
                    } catch (HttpException httpException) {
                        info.reportFailure(this, AnalyticsEvent.ProcessingStage.Request, httpException.code, httpException.description);
                        throw httpException;
                    } catch (NoFace noFace) {
                        info.reportFailure(this, AnalyticsEvent.ProcessingStage.Request, -1000, noFace.description);
                        throw noFace;
                    }
                }
            } catch (ImageUrlNotFound unf) {
                try {
                    AnalyticsInfo newInfo = AnalyticsInfo.create(model, info.processingType);
                    for (ImageProcessModel p : remoteUris) {
                        if (!Utils.isUriSupported(this, p.imageUri)) {
                            ServiceLauncherBroadcastReceiver.sendServiceIntent(this,
                                    RemoteRecentCheckerService.createIntent(this, p.uri, newInfo));
                        }
                    }
                } catch (Throwable ex) {
                    FirebaseCrash.report(ex);
                    ex.printStackTrace();
                }
                throw unf;
            } catch (NoFace noFace) {
                try {
                    RecentImageSource recentImageSource = new RecentImageSource(this);
                    for (final ImageProcessModel pair : remoteUris) {
                        recentImageSource.removeRecent(pair.uri);
                        String path = "file".equals(pair.uri.getScheme()) ? pair.uri.getPath() : null;
                        if (path != null && path.contains("Pictures/Emolfi/IMG_")) {
                            new File(path).delete();

                            Storage.deleteImage(getContentResolver(), path);
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                throw noFace;
            }

            // An interruption after the API call skips the download and posts no result.
            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return;
            }
        } else {
            resultRemoteUri = remoteUris[0].imageUri;
        }

        File result = null;
        AnalyticsEvent.ProcessingStage stage = AnalyticsEvent.ProcessingStage.Download_1;
        // Up to three attempts, with a one-second pause and the stage moving from Download_1 to
        // Download_2 to Download_3 between them. The third failure is rethrown. An interrupted
        // pause returns quietly with the flag restored. result is only set on success, so it is
        // not null after the loop.
        for (int i = 0; i < 3; i++) {
            try {
                Log.d(TAG, "downloadResult Try=" + i);
                result = downloadResult(resultRemoteUri, Utils.getCacheDirectory(this).getAbsolutePath(), resultFileName, info, stage);
                break;
            } catch (Throwable e) {
                if (i < 2) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    switch (stage) {
                        case Download_1:
                            stage = AnalyticsEvent.ProcessingStage.Download_2;
                            break;
                        case Download_2:
                            stage = AnalyticsEvent.ProcessingStage.Download_3;
                    }
                    continue;
                }
                throw e;
            }
        }

        if (!result.exists()) {
            throw Utils.isExternalStorageAvailable() ? new CouldNotOpenImageException() : new ExternalStorageAbsent();
        }
        Uri localUri = Uri.fromFile(result);

        // preload into memory
        Log.d(TAG, "preload into memory " + localUri);
        // Decodes synchronously on the worker, skipping Glide's disk cache and scaled down to the
        // loader's maximum size. get() blocks and can throw the declared ExecutionException or
        // InterruptedException.
        int maxSize = SimpleAsyncImageLoader.getMaxImageSize(this);
        GlideDrawable decoded = Glide.with(this)
                .load(localUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(maxSize, maxSize)
                .into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();

        Log.d(TAG, "findFaces " + localUri);
        boolean hasFace = false;
        // Face detection runs only on bitmap decodes; any other drawable type, such as a GIF,
        // leaves hasFace false.
        if (decoded != null && decoded instanceof GlideBitmapDrawable) {
            Bitmap bitmap = ((GlideBitmapDrawable) decoded).getBitmap();
            if (bitmap != null) {
                hasFace = FaceFinderService.hasFace(this, bitmap);
                Log.d(TAG, (hasFace ? "Face found: " : "Face not found: ") + localUri);
            }
        }

        // result has been came success
        final String analyticsFormat = resultRemoteUri.getLastPathSegment();
        // List of templates passed to the result event, derived from model by
        // ProcessingResultEvent.
        ArrayList<TemplateModel> models = ProcessingResultEvent.toTemplateList(model);

        CropNRotateModel[] originalModels = SupportArrays.copyArray(cropNRotateModels, cropNRotateModels.length, CropNRotateModel[].class);
        // Pairs models and remote URIs by index up to the shorter array. remoteUris is the user's
        // list, not the composition list with the fixed crop inserted, so the indexes match the
        // crop models.
        for (int i = 0; i < originalModels.length && i < remoteUris.length; i++) {
            originalModels[i].uriPair.remoteUri = remoteUris[i].imageUri;
        }

        // MOVIE only when a template was applied and downloadResult chose .gif from the response's
        // content type. The event is sticky, so subscribers that register later still receive it.
        ProcessingResultEvent resultEvent = new ProcessingResultEvent(sessionId,
                model != null && result.getName().endsWith(".gif") ? ProcessingResultEvent.Kind.MOVIE : ProcessingResultEvent.Kind.IMAGE, localUri,resultRemoteUri, analyticsFormat,
                originalModels, models, emotion, hasFace);
        EventBus.getDefault().postSticky(resultEvent);

        try {
            // emotion was filled in by the API call. Errors here are only reported, because the
            // result has already been posted.
            if (processingAction == Action.MainProcessing) {
                AnalyticsEvent.emotionTemplateAfterApply(model.legacyId, true, emotion, analyticsFormat);
            }
            AnalyticsEvent.multifaces(emotion, analyticsFormat);
        } catch (Throwable e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * ProcessingModel decides the API type; AVATAR always requests size 500 whatever the caller's
     * limit.
     */
    private Uri requestResult(OpeApi api, TemplateModel model, ImageProcessModel[] remoteUris, int maxImageSize,
                              Emotion emotion) throws OpeApiException, IOException, InterruptedException {
        ProcessingModel processingModel = new ProcessingModel(this, model);
        ProcessingModel.ApiType apiType = processingModel.getApiType();
        int size = apiType == ProcessingModel.ApiType.AVATAR ? 500 : maxImageSize;
        return api.process(this, apiType, remoteUris, processingModel, size, model.extraData, emotion);
    }

    /**
     * Fetches the URI with a GET request. A non-2xx status is reported with its code and message,
     * logged and thrown as HttpException. The file is named name plus .gif when the content
     * subtype is gif (any case) and .jpg otherwise; for example "cache" with image/gif becomes
     * "<directory>/cache.gif". An IOException from execute() is thrown before the try, when no
     * response exists yet.
     */
    public File downloadResult(Uri resultRemoteUri, String directory, String name,
                               AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage) throws IOException {
        Request request = new Request.Builder().url(resultRemoteUri.toString()).build();
        OkHttpClient client = OkHttpUtils.createClient();

        Log.d(TAG, "downloadResult execute");
        Response response = client.newCall(request).execute();

        InputStream bis = null;
        InputStream resultStream = null;
        try {
            Log.d(TAG, "downloadResult response.body()");
            ResponseBody body = response.body();

            if (!response.isSuccessful()) {
                int code = response.code();
                String description = response.message();
                analyticsInfo.reportFailure(this, stage, code, description);
                FirebaseCrash.log(stage + ", " + analyticsInfo);
                throw new HttpException(code, description);
            }

            Log.d(TAG, "downloadResult body.byteStream()");
            InputStream is;
            resultStream = is = body.byteStream();

            bis = new BufferedInputStream(is);
            MediaType mediaType = body.contentType();

            File destination = new File(directory + File.separator + name + (mediaType != null && "gif".equalsIgnoreCase(mediaType.subtype()) ? ".gif" : ".jpg"));
            Log.d(TAG, "downloadResult copyStreamToFile()");
            Utils.copyStreamToFile(bis, destination);

            return destination;
        } finally {
            // Response and streams are closed on both success and failure.
            Utils.closeQuietly(response);
            Utils.closeQuietly(bis);
            Utils.closeQuietly(resultStream);
        }
    }

    /**
     * Double-checked lazy creation: the volatile field and the second check under LOCK create one
     * instance per service even when worker threads race.
     */
    private RecentImageSource getRecentImageSource() {
        RecentImageSource tm = recentImageSource;
        if (tm == null) {
            synchronized (LOCK) {
                tm = recentImageSource;
                if (tm == null) {
                    tm = recentImageSource = new RecentImageSource(this);
                }
            }
        }
        return tm;
    }

    /**
     * Uses exact class equality, so subclasses of InterruptedIOException such as
     * SocketTimeoutException are posted as errors rather than logged as interruptions.
     * Interruptions post no event. When the device is offline, the error is replaced by an
     * IOException with the no-connection message.
     */
    private void reportError(Throwable t, double sessionId) {
        if (InterruptedException.class.equals(t.getClass())
                || InterruptedIOException.class.equals(t.getClass())) {
            Log.w(TAG, "Service with sessionId " + sessionId + " was interrupted", t);
        } else {
            if (!Utils.isNetworkConnected(this)) {
                t = new IOException(getString(R.string.no_connection));
            }
            ProcessingErrorEvent event = new ProcessingErrorEvent(sessionId, t);
            EventBus.getDefault().postSticky(event);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy() with SessionId:" + sessionId);
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
        try {
            getApplicationContext().unbindService(uploaderConnector);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Keeps the last connected uploader and wakes waiting workers. A disconnect changes nothing,
     * so the stored instance stays set.
     */
    private class UploaderServiceConnector implements ServiceConnection {
        private volatile CacheAndUpload uploader;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "UploaderServiceConnector connected");
            // Runs on the main thread; notifyAll under the same monitor pairs with wait in
            // waitForUploader.
            synchronized (this) {
                uploader = ((CacheAndUpload.UploaderBinder) service).getService();
                this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }


        /**
         * Blocks until the first connection arrives. Interruption ends the wait with the thread's
         * interrupt status kept and may return null, so the caller's isInterrupted checks that
         * follow see it.
         */
        CacheAndUpload waitForUploader() {
            synchronized (this) {
                Log.i(TAG, "Waiting for connection to uploader service...");
                // The loop re-checks after each wake-up, so a spurious wake-up doesn't return a
                // null uploader.
                while (uploader == null) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return uploader;
                    }
                }
            }
            return uploader;
        }
    }
}
