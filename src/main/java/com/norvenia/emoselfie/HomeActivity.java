/*
 * Runs the home screen, which holds a camera preview fragment and a recent-images list, and turns
 * a camera shot or gallery pick into crop models, starts their upload and opens the result screen.
 * Before the async work begins, the selection is stored in saved-state fields. It is cleared once
 * the models are delivered, so onCreate can replay a selection cut off by recreation. All
 * background tasks share one single-thread executor. The activity also sends hardware capture keys
 * to the preview and tracks one outstanding permission request, passing storage and camera grants
 * to the fragments.
 */
package com.norvenia.emoselfie;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.norvenia.emoselfie.fragment.PreviewFragment;
import com.norvenia.emoselfie.fragment.RecentListFragment;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.CacheRecentCheckerService;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HomeActivity extends UploaderSensitiveActivity {
    public static final String logTag = Utils.getClassTag(HomeActivity.class);
    /**
     * With a single thread, gallery and camera tasks run one at a time in submission order. Being
     * static, the executor is shared by every instance of this activity.
     */
    public static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * The same request code is also used when ensurePermissions delivers an empty result to
     * itself.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 111;

    /**
     * Holds the pending selection from the moment processing starts until its models are
     * delivered; saved so that onCreate can resume it after recreation.
     */
    @State
    ArrayList<Uri> mPendingSelectedUris;
    @State
    String mPendingSelectedSource;
    /**
     * True while a permission dialog is awaited, so that requests are not stacked.
     */
    @State
    boolean mHasCurrentPermissionsRequest;

    /**
     * Every recent-list, analytics, upload and processing call in this class uses this one fixed
     * template.
     */
    private final TemplateModel emojiTemplate = new TemplateModel(1334L, "{\"en\": \"Emolfi\"}", true,
                true, 1, new float[]{1}, false, false, "http://cdn.example/a/e/default/1334.jpg",
                "4emotion_app", 0);

    @Override
    protected int getBaseContentLayoutRes() {
        return R.layout.activity_home;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push extras are handled only on a fresh creation, so a recreation does not report the
        // same push again.
        if (savedInstanceState == null) {
            handlePushIntent(getIntent());
        }

        SharedPreferences prefs = getSharedPreferences("firstrun", Context.MODE_PRIVATE);
        // A missing preference counts as the first run. The flag is cleared before the help screen
        // is launched, and this activity finishes without building its UI.
        if (prefs.getBoolean("app_first_run_show_tutorial", true)) {
            prefs.edit().putBoolean("app_first_run_show_tutorial", false).apply();
            startActivity(HelpActivity.createIntent(this, true));
            finish();
            return;
        }

        Utils.noop();

        FragmentManager fm = getSupportFragmentManager();
        // Fragments are looked up by tag before being added, because after recreation the fragment
        // manager has already restored them, and adding them again would duplicate them.
        if (fm.findFragmentByTag(PreviewFragment.TAG) == null) {
            PreviewFragment fragment = PreviewFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.content_frame, fragment, PreviewFragment.TAG)
                    .commit();
        }

        if (fm.findFragmentByTag(RecentListFragment.TAG) == null) {
            RecentListFragment fragment = new RecentListFragment();
            Bundle args = new Bundle();
            args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, emojiTemplate);
            fragment.setArguments(args);
            fm.beginTransaction()
                    .add(R.id.bottom_frame, fragment, RecentListFragment.TAG)
                    .commit();
        }

        // Replays an interrupted selection. For a camera source only the first URI is used, and
        // any other source value is ignored.
        if (!Utils.isEmptyCollection(mPendingSelectedUris) && !Utils.isEmptyText(mPendingSelectedSource)) {
            if ("camera".equals(mPendingSelectedSource)) {
                processCameraUri(mPendingSelectedUris.get(0));
            } else if ("gallery".equals(mPendingSelectedSource)) {
                processGalleryUris(mPendingSelectedUris);
            }
        }

        setAdsShown(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePushIntent(intent);
    }

    private void handlePushIntent(Intent intent) {
        if (intent != null && intent.hasExtra("push_action")) {
            String action = intent.getStringExtra("push_action");
            String v1 = intent.getStringExtra("push_v1");
            String v2 = intent.getStringExtra("push_v2");
            AnalyticsEvent.pushReceived(
                    intent.getBooleanExtra("push_in_foreground", false),
                    v1,
                    v2,
                    action
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CacheRecentCheckerService.startCheck(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume, camera and headset-hook key presses act as the shutter when the preview fragment
        // exists; otherwise they fall through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG);
                    if (fragment != null) {
                        ((PreviewFragment) fragment).onCaptureKeyPressed();
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public FloatingActionButton getDeleteFab() {
        return (FloatingActionButton) findViewById(R.id.delete_fab);
    }

    public void refreshRecentList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(RecentListFragment.TAG);
        if (fragment != null) {
            ((RecentListFragment) fragment).refresh();
        }
    }

    /**
     * Does nothing but show a toast when offline. Otherwise it records the selection, loads crop
     * models on the background executor and starts the upload at the same time.
     */
    public void processGalleryUris(final List<Uri> imageUris, final Pair<View, String>... sharedViews) {
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_connection, Utils.ToastType.MESSAGE);
            return;
        }

        setPendingSelection(imageUris, "gallery");

        // Each pair carries only the picked URI, with a null second element.
        List<Pair<Uri, Uri>> uriPairs = new ArrayList<>(imageUris.size());
        for (Uri imageUri : imageUris) {
            uriPairs.add(Pair.create(imageUri, (Uri) null));
        }

        new RecentListFragment.EmailNotificationsLoader(
                this.getApplicationContext(),
                uriPairs,
                new RecentListFragment.EmailNotificationsLoader.Callback() {
                    @Override
                    public void onLoaded(ArrayList<CropNRotateModel> models) {
                        if (!Utils.isActivityDestroyed(HomeActivity.this)) {
                            setPendingSelection(null, null);
                            if (!Utils.isEmptyCollection(models)) {
                                onCropModelsSelected(models, "gallery", sharedViews);
                            }
                        }
                    }
                }
        ) {
            @Override
            protected ArrayList<CropNRotateModel> doInBackground(Void... ignored) {
                // Returns null without loading once the activity is gone or the task is cancelled.
                if (Utils.isActivityDestroyed(HomeActivity.this) || isCancelled()) {
                    return null;
                }

                ArrayList<CropNRotateModel> models = super.doInBackground(ignored);

                if (!Utils.isEmptyCollection(models)) {
                    // Reuses the loader's imageSource when it is set, otherwise creates one, then
                    // marks each loaded image as recent.
                    RecentImageSource recentImageSource = imageSource != null ? imageSource :
                            new RecentImageSource(HomeActivity.this.getApplicationContext());

                    for (CropNRotateModel model : models) {
                        recentImageSource.ensureRecent(model.uriPair.localUri);
                    }
                }

                return models;
            }
        }.executeOnExecutor(backgroundExecutor);

        // Empty URIs are left out of the upload but not out of the loader. For example, the list
        // [a, empty] gives the loader two pairs and the upload one.
        ArrayList<ImageUriPair> pairs = new ArrayList<>(imageUris.size());
        for (Uri imageUri : imageUris) {
            if (!Utils.isEmptyUri(imageUri)) {
                pairs.add(new ImageUriPair(imageUri, null, null));
            }
        }

        // The upload starts right away under the current session id, without waiting for the
        // models.
        CacheAndUpload.startUpload(this, getSessionId(), pairs, false, AnalyticsInfo.create(emojiTemplate,
                AnalyticsEvent.ProcessingType.getProcessingType(this, emojiTemplate)),
                AnalyticsEvent.ProcessingStage.UploadBg_1);
    }


    public void processCameraUri(Uri imageUri) {
        // The list is refreshed before the network check, so a new camera photo shows up even when
        // offline.
        refreshRecentList();

        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_connection, Utils.ToastType.MESSAGE);
            return;
        }

        setPendingSelection(Collections.singletonList(imageUri), "camera");

        final ImageUriPair pair = new ImageUriPair(imageUri, null, null);
        final CropNRotateModel cropModel = new CropNRotateModel(pair, true);

        new AsyncTask<Void, Void, CropNRotateModel>() {
            @Override
            protected CropNRotateModel doInBackground(Void... unused) {
                if (Utils.isActivityDestroyed(HomeActivity.this) || isCancelled()) {
                    return null;
                }

                // Runs on the background thread because it updates the recent-image store.
                new RecentImageSource(HomeActivity.this.getApplicationContext()).ensureRecent(cropModel.uriPair.localUri);
                return cropModel;
            }

            @Override
            protected void onPostExecute(CropNRotateModel model) {
                onModelReady(model);
            }

            // When the model is null, the task is cancelled or the activity is gone, the pending
            // selection is left in place. Otherwise the pause time that processSelectedModels
            // checks through wasRecentlyPaused is cleared before the model is passed on.
            protected void onModelReady(CropNRotateModel model) {
                if (!Utils.isActivityDestroyed(HomeActivity.this) && !isCancelled() && model != null) {
                    setPendingSelection(null, null);
                    clearPauseTime();
                    onCropModelsSelected(Collections.singletonList(model), "camera");
                }
            }
        }.executeOnExecutor(backgroundExecutor);

        CacheAndUpload.startUpload(this, getSessionId(), pair, false, AnalyticsInfo.create(emojiTemplate,
                AnalyticsEvent.ProcessingType.getProcessingType(this, emojiTemplate)),
                AnalyticsEvent.ProcessingStage.UploadBg_1);
    }

    protected void setPendingSelection(List<Uri> uris, String source) {
        // Copies into an ArrayList, the type kept in saved state. A null or empty list becomes
        // null, so the replay in onCreate is skipped.
        mPendingSelectedUris = Utils.isEmptyCollection(uris) ? null : new ArrayList<>(uris);
        mPendingSelectedSource = source;
    }

    public void onCropModelsSelected(List<CropNRotateModel> models, String source, Pair<View, String>... sharedViews) {
        // Only the first model feeds analytics, so the list must not be empty. Both callers pass
        // at least one model.
        CropNRotateModel selectedModel = models.get(0);
        AnalyticsEvent.photoSelected(emojiTemplate.legacyId,
                source, Utils.getUriMd5(this, selectedModel.uriPair.localUri), false);

        processSelectedModels(models);
    }

    protected void processSelectedModels(List<CropNRotateModel> models) {
        // Marking the pause time before starting the result screen lets wasRecentlyPaused reject a
        // second launch that follows closely. Any Throwable is logged rather than allowed to
        // escape.
        if (Utils.isActivityDestroyed(this) || wasRecentlyPaused()) {
            return;
        }

        try {
            markPauseTime();
            startResultScreen(models.toArray(new CropNRotateModel[models.size()]), AdType.BANNER);
        } catch (Throwable e) {
            Log.e(logTag, "onImageSelected", e);
        }
    }

    private void startResultScreen(CropNRotateModel[] models, AdType adType) {
        final Context context = getApplicationContext();
        // The id is captured before renewal, so processing and the result screen share the id the
        // uploads used, while the next selection gets a fresh one.
        final double sessionId = getSessionId();
        renewSessionId();
        AnalyticsEvent.resetLegacyIdCounter();

        OpeProcessor.startProcessing(context, sessionId, emojiTemplate, models);

        Intent intent = ResultActivity.createIntent(context,
                sessionId, emojiTemplate, models, adType, SystemClock.uptimeMillis());

        // Only INTERSTITIAL turns off the transition animation; processSelectedModels always
        // passes BANNER.
        if (adType == AdType.INTERSTITIAL) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivity(intent);
    }

    public boolean ensurePermissions(boolean allRequired, String... permissions) {
        // While a request is outstanding, an empty result is delivered to this activity instead of
        // prompting again. That clears the flag and, with no permissions in it, forwards nothing;
        // the call returns false.
        if (mHasCurrentPermissionsRequest) {
            onRequestPermissionsResult(REQUEST_PERMISSION_STORAGE, new String[0], new int[0]);
            return false;
        }

        boolean hasPermissions = PermissionHelper.requestPermissions(this,
                REQUEST_PERMISSION_STORAGE, allRequired, permissions);

        // The flag is set only when the helper returned false.
        mHasCurrentPermissionsRequest = !hasPermissions;

        return hasPermissions;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkPermissionGranted(String target, String fallback) {
        // Before Marshmallow there are no runtime permission checks here, so this returns true.
        if (!Utils.hasMarshmallow()) {
            return true;
        }

        if (checkSelfPermission(target) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Asks for the target and the fallback together, without requiring both.
        return ensurePermissions(false, target, fallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first, even when the activity is already destroyed, so a later ensurePermissions
        // can prompt again.
        mHasCurrentPermissionsRequest = false;

        if (Utils.isActivityDestroyed(this)) {
            return;
        }

        Log.i(logTag, "onRequestPermissionsResult: code: " + requestCode +
                ", p: " + Arrays.toString(permissions) + ", r: " + Arrays.toString(grantResults));

        // Results are read by index with a bounds check, since the two arrays are not assumed to
        // match in length.
        if (requestCode == REQUEST_PERMISSION_STORAGE && permissions.length > 0 && grantResults.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    String permission = permissions[i];
                    if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        Fragment recent = getSupportFragmentManager().findFragmentByTag(RecentListFragment.TAG);
                        if (recent != null) {
                            ((RecentListFragment) recent).onPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        // Notifies observers of the external images URI so that media lists reload
                        // now that storage is readable.
                        getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                    } else if (android.Manifest.permission.CAMERA.equals(permission)) {
                        // The camera callback is posted to run later on the main looper, and
                        // checks again that the activity is still alive.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!Utils.isActivityDestroyed(HomeActivity.this)) {
                                    Fragment preview = getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG);
                                    if (preview != null) {
                                        ((PreviewFragment) preview).onCameraPermissionGranted();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
