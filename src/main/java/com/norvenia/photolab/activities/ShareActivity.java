/*
 * Shows a processed image or movie and lets the user save it to the gallery, share it to another
 * app, or build a composition from it. Each long-running job is handed to a service and tagged
 * with a session id held in mSessionId. The service answers with a sticky EventBus event, and the
 * matching handler accepts it only when its id equals mSessionId, then removes it. A progress
 * dialog covers each job, and most handlers act only when that dialog was still showing. Inputs
 * arrive as intent extras read in onCreate, the @State fields are saved with the instance state,
 * and temporary share files are deleted on finish.
 */
package com.norvenia.photolab.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.norvenia.emoselfie.R;
import com.norvenia.emoselfie.fragment.AskRefreshFragment;
import com.norvenia.emoselfie.fragment.ChooseEmotionDialogFragment;
import com.norvenia.neuro.activities.CompositionCreateActivity;
import com.norvenia.neuro.activities.CompositionLoginActivity;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.fragment.CreatedDialogFragment;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.CompositionErrorEvent;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.events.ShareEvent;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.fragments.ShareFragment;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.loaders.InterstitialAdPreloader;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.CompositionCreatorService;
import com.norvenia.photolab.services.DownloadToGallery;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.Share;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.Storage;

import icepick.State;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareActivity extends ToolbarActivity {

    public static final String logTag = Utils.getClassTag(ShareActivity.class);
    /**
     * Shared by every instance in the process and starts at -1. onCreate uses it so the emotion
     * tip shows as a dialog only the first time in a task and as a toast after that.
     */
    public static int lastTaskId = -1;

    @State boolean mWatermarkRemoved;
    /**
     * Set to a fresh id each time a share or composition job starts. Sticky events that carry any
     * other id are ignored by the handlers.
     */
    @State double mSessionId;
    /**
     * Local file written by an earlier share job. Later shares and saves reuse it instead of
     * rendering again, until clearShareUris or finish deletes it.
     */
    @State Uri mLocalWithStickersUri;
    @State Uri mLocalVideoWithStickersUri;
    /**
     * Handed back to saveToDevice when the write permission is granted in
     * onRequestPermissionsResult.
     */
    @State boolean mSecondSaveToDevice;
    /**
     * Set when the user closes the emotion banner. It keeps the banner hidden after recreation and
     * when onBackPressed brings the panel back.
     */
    @State boolean mEmotionClosed;
    @State Emotion mEmotion;

    private ProcessingResultEvent processingResult;
    private TemplateModel template;

    private VideoAdsClient videoAdsClient;
    private String fromSource;

    /**
     * Cancelling the progress dialog stops the Share service. The listener is attached when the
     * dialog is shown and again in onCreate, for a dialog that the fragment manager restored.
     */
    private ProgressDialogFragment.OnCancelListener cancelListener = new ProgressDialogFragment.OnCancelListener() {
        @Override
        public void onCancelled() {
            stopService(new Intent(ShareActivity.this, Share.class));
        }
    };

    public static Intent createIntent(Context context, double sessionId, TemplateModel template,
                                      ProcessingResultEvent res, Bundle collageBundle, boolean watermarkRemoved, String from, Emotion emotion) {
        // The portrait-locked subclass is chosen when Utils.isPortraitLocked says so. The extra
        // keys set below must match the ones read in onCreate, ensureFileExists and
        // showShareFragment.
        Intent intent = new Intent(context, Utils.isPortraitLocked(context) ? ShareActivityPortrait.class : ShareActivity.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.SIMPLE_CLASS_NAME, template);
        intent.putExtra(ProcessingResultEvent.TAG, res);
        intent.putExtra("EXTRA_COLLAGE", collageBundle);
        intent.putExtra("wm_removed", watermarkRemoved);
        intent.putExtra("from", from);
        intent.putExtra(Emotion.EXTRA, emotion);
        return intent;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ShareEvent event) {
        // A leftover event from an earlier job fails the session check and stays sticky until a
        // later matching event or finish.
        if (Utils.isActivityDestroyed(this) || event.getSessionId() != mSessionId)
            return;

        // The handler removes the sticky event by class, so it is not delivered again after
        // recreation.
        EventBus.getDefault().removeStickyEvent(ShareEvent.class);

        // The result is used only when dismissProgressDialog returns true. If the user already
        // cancelled the dialog, a late result is dropped.
        if (dismissProgressDialog()) {
            Uri uri = event.getShareUri();
            Log.i(logTag, "share link: " + uri);
            if (Utils.isEmptyUri(uri)) {
                Utils.showToast(this, R.string.share_error, Utils.ToastType.ERROR);
            } else {
                // Storing both URIs makes the next shareToTarget call skip the service and launch
                // the target app directly.
                mLocalWithStickersUri = uri;
                mLocalVideoWithStickersUri = event.getVideoUri();
                Toast toast = new Toast(this);

                //noinspection ConstantConditions
                toast.setView(getLayoutInflater().inflate(R.layout.share_toast, null, false));
                // A negative y offset of one toolbar height lifts the toast above the exact
                // center.
                toast.setGravity(Gravity.CENTER, 0, -getToolbarHeight());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
                // This second call now finds mLocalWithStickersUri set, so it takes the
                // direct-launch branch.
                shareToTarget(event.getShareIntent(), event.getResolveInfo());
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ShareErrorEvent event) {
        if (Utils.isActivityDestroyed(this) || event.getSessionId() != mSessionId)
            return;

        // Only this exact event instance is removed, not every event of its class.
        EventBus.getDefault().removeStickyEvent(event);

        // ensureFileExists runs first. If the result file has vanished, the activity posts a
        // processing error and finishes instead of showing the share error.
        if (ensureFileExists(event.error) && dismissProgressDialog())
            ErrorLocalization.showError(getApplicationContext(), logTag, event.error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(CompositionEvent event) {
        if (Utils.isActivityDestroyed(this) || event.getSessionId() != mSessionId)
            return;

        EventBus.getDefault().removeStickyEvent(CompositionEvent.class);
        // The dialog is dismissed whatever it returns, so the created dialog appears even when no
        // progress dialog was still showing.
        dismissProgressDialog();
        CreatedDialogFragment.showDialog(this, event.getDoc());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(CompositionErrorEvent event) {
        if (Utils.isActivityDestroyed(this) || event.getSessionId() != mSessionId)
            return;

        EventBus.getDefault().removeStickyEvent(event);

        if (dismissProgressDialog()) {
            Utils.showToastText(this, "Composition create error: " + event.error.getMessage(), Utils.ToastType.ERROR);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(RewardedEvent event) {
        Log.d(logTag, "handle RewardedEvent");
        // No session check applies here, so any pending reward counts. The sticky event is removed
        // only in finish, so it is delivered again after recreation and sets the flag again.
        if (Utils.isActivityDestroyed(this))
            return;

        mWatermarkRemoved = true;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (!(fragment instanceof ShareFragment))
            return;

        ((ShareFragment) fragment).removeWatermark();
    }

    @Override
    protected void setupToolbar() {
        //noinspection ConstantConditions
        setTitleRes(R.string.save_share_title);
        setSubtitleText(null);
        setBackNavigation();
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.setContentFrameColor(R.color.default_background);

        // This code assumes the intent carries extras. createIntent always sets them, so a null
        // Bundle here would throw.
        Bundle extras = getIntent().getExtras();

        template = extras.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);
        processingResult = extras.getParcelable(ProcessingResultEvent.TAG);
        fromSource = extras.getString("from");
        // The OR keeps a true value already held in the field, so a false extra can never bring
        // the watermark back.
        mWatermarkRemoved |= extras.getBoolean("wm_removed");
        mEmotion = extras.getParcelable(Emotion.EXTRA);

        ViewGroup root = (ViewGroup) findViewById(R.id.content_frame);
        //noinspection ConstantConditions
        final View emotionContainer = getLayoutInflater().inflate(
                R.layout.share_activity, root, true).findViewById(R.id.emotion_container);

        // Must run after processingResult and mWatermarkRemoved are read above, because
        // showShareFragment uses both.
        showShareFragment();

        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the progress dialog but not its
            // listener, so the listener is attached again here.
            attachProgressListener();
        }

        FragmentManager fm = getSupportFragmentManager();

        // The AskRefreshFragment is added only when share_list is empty, as on a first launch.
        // After recreation the restored fragment stays.
        if (fm.findFragmentById(R.id.share_list) == null) {
            fm.beginTransaction()
                    .add(R.id.share_list, new AskRefreshFragment(), ShareListFragment.TAG)
                    .commitAllowingStateLoss();
        }

        // The banner is set up only for an emotion with a name that the user has not closed.
        // Otherwise it keeps the visibility set in the layout.
        if (mEmotion != null && !Utils.isEmptyText(mEmotion.name) && !mEmotionClosed) {
            //noinspection ConstantConditions
            TextView text = (TextView) findViewById(R.id.emotion_text);
            text.setText(getString(R.string.detected_emotion, mEmotion.name));

            findViewById(R.id.close_emotion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEmotionClosed = true;
                    emotionContainer.setVisibility(View.GONE);
                }
            });

            // The button for a wrong guess appears only when there are alternative names to pick
            // from.
            if (!Utils.isEmptyArray(mEmotion.alternativeNames)) {
                findViewById(R.id.emotion_wrong).setVisibility(View.VISIBLE);
                findViewById(R.id.emotion_wrong).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChooseEmotionDialogFragment.show(ShareActivity.this, mEmotion, template);
                    }
                });
            }

            // The banner stays hidden while the share list occupies share_list, as in
            // showShareList.
            emotionContainer.setVisibility(fm.findFragmentById(R.id.share_list) instanceof ShareListFragment
                    ? View.GONE : View.VISIBLE);
        }

        // These messages show only on a fresh creation, and the multi-face toast takes priority.
        // For example, multiFaces 2 with a tip shows only the toast, and multiFaces 1 with a tip
        // shows the tip.
        if (mEmotion != null && mEmotion.multiFaces > 1 && savedInstanceState == null) {
            Utils.showToast(this, R.string.multi_faces_toast, Utils.ToastType.TIP);
        }
        else if (mEmotion != null && !Utils.isEmptyText(mEmotion.tip) && savedInstanceState == null) {
            int currentTaskId = getTaskId();

            // Example: lastTaskId is -1 and the task id is 12, so the dialog shows and lastTaskId
            // becomes 12. The next share screen opened in task 12 shows the tip as a toast
            // instead.
            if (currentTaskId == lastTaskId) {
                Utils.showToastText(this, mEmotion.tip, Utils.ToastType.MESSAGE);
            } else {
                lastTaskId = currentTaskId;
                new AlertDialog.Builder(this, R.style.Theme_Photo_Styled_Dialog)
                        .setMessage(mEmotion.tip)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras. The fields read in onCreate
        // keep their values, though.
        setIntent(intent);
    }

    private void showShareFragment() {

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.share_content);

        switch (processingResult.kind) {
            case IMAGE:
            case MOVIE:
                if (!BillingWrapper.isPurchased(this)) {
                }
                // An existing fragment is kept only when it carries the ShareFragment tag and
                // shows the same local URI. The cast depends on that tag check, and
                // processingResult.local must not be null.
                if (fragment == null || !ShareFragment.TAG.equals(fragment.getTag()) || !processingResult.local.equals(((ShareFragment) fragment).getImageUri())) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    if (fragment != null) {
                        transaction.remove(fragment);
                    }
                    // The new fragment gets the current session id, the collage extra and the
                    // watermark flag.
                    fragment = ShareFragment.newInstance(mSessionId, processingResult.kind, processingResult.local, processingResult.trackingInfo, getIntent().getBundleExtra("EXTRA_COLLAGE"), mWatermarkRemoved);
                    transaction.add(R.id.share_content, fragment, ShareFragment.TAG).commitAllowingStateLoss();
                }
                break;
            default:
                // Only IMAGE and MOVIE results can be shown; any other kind ends onCreate with
                // this exception.
                throw new IllegalStateException("event.kind");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle step is forwarded to the ads client only when one is present.
        if (videoAdsClient != null) {
            videoAdsClient.resume(this);
        }
    }

    @Override
    public void onPause() {
        if (videoAdsClient != null) {
            videoAdsClient.pause(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (videoAdsClient != null) {
            videoAdsClient.destroy(this);
        }
        super.onDestroy();
    }

    private boolean ensureFileExists(Throwable error) {
        // Only file: URIs are checked. Other schemes, such as content:, always count as present.
        if ("file".equals(processingResult.local.getScheme())) {
            String path = processingResult.local.getPath();
            // report a missing result file as a processing error
            if (!new File(path).exists()) {
                // -1.0 stands for a missing extra. In that case no error event is posted and the
                // activity just finishes.
                double sessionId = getIntent().getDoubleExtra("session_id", -1.0);
                if (sessionId != -1.0) {
                    if (!Utils.isExternalStorageAvailable()) {
                        // Missing external storage replaces any given error. Otherwise the given
                        // error is kept, or a FileNotFoundException is used when none was given.
                        error = new ExternalStorageAbsent();
                    } else if (error == null) {
                        error = new FileNotFoundException();
                    }
                    EventBus.getDefault().postSticky(new ProcessingErrorEvent(sessionId, error));
                }
                finish();
                return false;
            }
        }

        return true;
    }

    /**
     * Example: maxPhotos 2 with 2 sources gives true when settings allow it and the template is
     * not a CompositionModel with fixedCrop. 3 sources, or maxPhotos 3, gives false.
     */
    public boolean canCreateComposition() {
        return processingResult.cropModels.length == template.maxPhotos && template.maxPhotos <= 2
                && Settings.isAllowCompositionCreate(getApplicationContext())
                && (!(template instanceof CompositionModel) || ((CompositionModel) template).fixedCrop == null);
    }

    public boolean isMultiple() {
        // True when the template takes more than one photo. createComposition then opens the
        // chooser before starting the service.
        return template.maxPhotos > 1;
    }

    public VideoAdsClient getVideoAdsClient() {
        return videoAdsClient;
    }

    public String getTemplateName() {
        return template.legacyId;
    }

    public String getResultName() {
        // The tracking info doubles as the result name in every analytics call here.
        return processingResult.trackingInfo;
    }

    @Nullable
    private Bundle getShareFragmentState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        Bundle state = fragment instanceof ShareFragment ? ((ShareFragment) fragment).getCollageState() : null;
        // The clone gives each job its own copy of the collage mapping. The method returns null
        // when there is no ShareFragment or it has no collage state.
        return state == null ? null : (Bundle) state.clone();
    }

    private boolean needsWatermarkRemoval() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        // True only while the reward has not removed the watermark and the ShareFragment still
        // shows one.
        return (!isWatermarkRemoved() && fragment instanceof ShareFragment && ((ShareFragment) fragment).hasWatermark());
    }

    private void resetShareFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ((ShareFragment) fragment).cancelTutorial();
        }
    }

    @Override
    public void finish() {
        // Clearing the sticky reward keeps it from reaching the next instance of this screen.
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);
        // RESULT_OK with wm_removed true is also set when share_content holds no ShareFragment at
        // all.
        if (!needsWatermarkRemoval()) {
            Intent intent = new Intent();
            intent.putExtra("wm_removed", true);
            setResult(RESULT_OK, intent);
        }
        // Temporary files are deleted before super.finish, while the two URI fields still point at
        // them.
        deleteTempFiles();
        super.finish();
    }


    public void saveToDevice(boolean secondSaveToDevice) {
        resetShareFragment();
        // Request code 31 is matched in onRequestPermissionsResult, which calls this method again
        // after the user grants access. Saving goes ahead only when requestPermissions returns
        // true.
        if (ensureFileExists(null) && PermissionHelper.requestPermissions(this, 31, true, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AnalyticsEvent.saveToDevice(template.legacyId, getResultName(), mEmotion);
            Intent intent = new Intent(this, DownloadToGallery.class);
            boolean hasLocalUri = !Utils.isEmptyUri(mLocalWithStickersUri);
            // A share job's sticker file is saved as it is. Otherwise the original result is saved
            // with the collage state, which is left out in the first case.
            Uri uri = hasLocalUri ? mLocalWithStickersUri : processingResult.local;
            intent.setData(uri);
            intent.putExtra("EXTRA_COLLAGE", hasLocalUri ? null : getShareFragmentState());
            startService(intent);
        }
    }

    public void createComposition(CompositionCreateActivity.Fixed fixed) {
        resetShareFragment();
        if (ensureFileExists(null) && ensureLoggedIn()) {
            // Example: a template with maxPhotos 2 and no fixed layout opens the chooser under
            // request 936. onActivityResult then calls back here with the chosen Fixed, which
            // takes the else branch.
            if (isMultiple() && fixed == null) {
                startActivityForResult(CompositionCreateActivity.createIntent(this, processingResult), 936);
            } else {
                showProgressDialog();
                // The new id is stored before the service starts, so its CompositionEvent or
                // CompositionErrorEvent passes the session check.
                mSessionId = BaseEvent.newSessionId();
                startService(CompositionCreatorService.newIntent(this, mSessionId, processingResult, getShareFragmentState(), fixed != null ? fixed : CompositionCreateActivity.Fixed.NONE));
            }
        }
    }

    private boolean ensureLoggedIn() {
        if (UserToken.hasToken()) {
            return true;
        } else {
            // Request code 51735 is matched in onActivityResult. A successful login restarts
            // createComposition with no fixed layout.
            startActivityForResult(CompositionLoginActivity.createIntent(this, true, -1L), 51735);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and its result are checked; any other request goes to the
        // parent.
        if (requestCode == 31
                && permissions.length > 0
                && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveToDevice(mSecondSaveToDevice);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void clearShareUris() {
        // Deleting the files and clearing both fields makes the next share or save render new
        // files through the service.
        deleteTempFiles();
        mLocalWithStickersUri = null;
        mLocalVideoWithStickersUri = null;
    }

    public void deleteTempFiles() {
        final ArrayList<File> files = new ArrayList<>();
        // Only non-empty file: URIs are collected. The list is built on the calling thread, so
        // clearing the fields afterwards does not change what gets deleted.
        for (Uri uri : new Uri[]{mLocalWithStickersUri, mLocalVideoWithStickersUri}) {
            if (!Utils.isEmptyUri(uri) && "file".equals(uri.getScheme())) {
                files.add(new File(uri.getPath()));
            }
        }
        if (files.size() > 0) {
            // Deletion runs on a background thread, and its results are not checked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (File file : files) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login requests (51735) and chooser requests (936) are handled here. Every other code
        // goes to the ShareFragment and then to the parent.
        if (requestCode == 51735) {
            if (resultCode == RESULT_OK) {
                createComposition(null);
            }
        } else if (requestCode == 936) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra(CompositionCreateActivity.Fixed.EXTRA)) {
                createComposition((CompositionCreateActivity.Fixed) data.getParcelableExtra(CompositionCreateActivity.Fixed.EXTRA));
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Intent createShareIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // An empty URI gives a share intent with only the caption, title and subject.
        if (!Utils.isEmptyUri(uri)) {
            attachStream(intent, uri, true);
        }

        Resources res = getResources();
        String text = res.getString(R.string.share_server_caption);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_TITLE, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.email_subject));

        return intent;
    }

    public Intent attachStream(Intent intent, Uri uri, boolean permitted) {
        // When permitted, a file: URI becomes the URI from Utils.getFileUri with read access
        // granted on the intent. When not permitted, the file: URI is passed as it is.
        if (permitted && "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            Context photolabContext = getApplicationContext();
            Uri fileUri = Utils.getFileUri(photolabContext, file);
            Utils.grantUriPermissions(photolabContext, intent, fileUri);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        return intent;
    }

    private boolean attachProgressListener() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        // Returns whether a restored progress dialog was found and given the listener.
        boolean result = fragment instanceof ProgressDialogFragment;
        if (result) {
            ((ProgressDialogFragment) fragment).setCancelListener(cancelListener);
        }
        return result;
    }

    private void showProgressDialog() {
        ProgressDialogFragment.show(this, getSupportFragmentManager(), R.string.share_wait).setCancelListener(cancelListener);
    }

    private boolean dismissProgressDialog() {
        // The handlers use this result to decide whether a job result still matters.
        return ProgressDialogFragment.dismissIfShown(getSupportFragmentManager());
    }

    public void shareToTarget(Intent intent, ResolveInfo resolveInfo) {
        resetShareFragment();
        if (ensureFileExists(null)) {
            // Video is chosen only for a MOVIE result whose target package
            // ShareHelper.isVideoTarget accepts. Example: a movie shared to an app it rejects uses
            // the image file.
            boolean mp4 = processingResult.kind == ProcessingResultEvent.Kind.MOVIE && resolveInfo.activityInfo != null && resolveInfo.activityInfo.applicationInfo != null && ShareHelper.isVideoTarget(resolveInfo.activityInfo.applicationInfo.packageName);
            // Without a sticker file, or without a video file when video is needed, the Share
            // service renders them. Its ShareEvent then comes back through handle(ShareEvent),
            // which calls this method again.
            if (Utils.isEmptyUri(mLocalWithStickersUri) || (mp4 && Utils.isEmptyUri(mLocalVideoWithStickersUri))) {
                showProgressDialog();
                // A MOVIE result is shared as a .gif when it is not sent as video, and an image
                // result as a .jpg.
                String ext = processingResult.kind == ProcessingResultEvent.Kind.MOVIE ? ".gif" : ".jpg";
                // Example: legacyId "Happy Face 2" becomes "Happy_Face_2", then loses the digit to
                // become "Happy_Face_". The name is the fixed prefix, that text, an underscore,
                // the next base name and the extension.
                String fileName = "Emolfi_app_" + template.legacyId.replace(' ', '_').replaceAll("[^A-Za-z_]", "") + "_"
                        + Storage.nextBaseName() + ext;
                // mSessionId is set inside the call's arguments, before the service can post its
                // event.
                Share.startShare(this, processingResult.local, mLocalWithStickersUri, getShareFragmentState(), fileName, mSessionId = BaseEvent.newSessionId(), mp4, intent, resolveInfo);
            } else {
                Uri uri = mp4 ? mLocalVideoWithStickersUri : mLocalWithStickersUri;
                try {
                    // For the two package names checked here, a movie file goes out as a plain
                    // file: URI with no access grant.
                    boolean viberOrWhatsapp = processingResult.kind == ProcessingResultEvent.Kind.MOVIE && ("com.whatsapp".equals(resolveInfo.activityInfo.applicationInfo.packageName)
                            || "com.viber.voip".equals(resolveInfo.activityInfo.applicationInfo.packageName));
                    intent.setType(mp4 ? "video/*" : "image/*");
                    attachStream(intent, uri, !viberOrWhatsapp);
                    // setClassName sends the intent to the exact activity the user picked, not to
                    // a chooser.
                    intent.setClassName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                    startActivity(intent);
                    // Analytics are recorded only after startActivity returns without an
                    // exception.
                    AnalyticsEvent.saveAndShare(template.legacyId, resolveInfo.activityInfo.applicationInfo.packageName, getResultName(), mEmotion);
                } catch (Throwable t) {
                    // Any failure to launch the target is logged and reported to the user.
                    t.printStackTrace();
                    Utils.showToast(this, R.string.share_error, Utils.ToastType.ERROR);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        //noinspection ConstantConditions
        if (fm.findFragmentById(R.id.share_list) instanceof ShareListFragment) {
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.stckr_edit_panel_pop_enter, R.anim.slide_out_right, R.anim.stckr_edit_panel_enter, R.anim.slide_out_right)
                    .replace(R.id.share_list, new AskRefreshFragment(), ShareListFragment.TAG)
                    .commitAllowingStateLoss();
            findViewById(R.id.emotion_container).setVisibility(
                    mEmotionClosed ? View.GONE : View.VISIBLE);

            AnalyticsEvent.backButton(this);
        } else if (getIntent() != null && getIntent().getBooleanExtra("rate_dialog_requested", false)) {
            if (RateUsDialogFragment.showIfUpdated(this)) {
                AnalyticsEvent.pleaseRate("result");
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void openResult(String quality) {
        // A pause that happened a short time ago makes this call do nothing.
        if (wasRecentlyPaused()) {
            return;
        }

        // refreshResult appears to return a count starting at 1, so the index starts at 0. For
        // example, a return of 1 gives index 0, which Settings.showInterstitial then checks.
        int index = AnalyticsEvent.refreshResult(getResultName(), mEmotion, quality) - 1;
        boolean showInterstitial = Settings.showInterstitial(getApplicationContext(), index);

        Bundle extras = getIntent() != null ? getIntent().getBundleExtra(android.content.Intent.EXTRA_INITIAL_INTENTS) : null;
        // Only an intent holding the original inputs in EXTRA_INITIAL_INTENTS can be processed
        // again; otherwise nothing happens.
        if (extras != null) {
            if (!Utils.isEmptyText(quality)) {
                // A non-empty quality is stored on the template before processing starts, so the
                // processor receives it with the template.
                template.extraData = quality;
            }
            Context applicationContext = getApplicationContext();
            double sessionId = BaseEvent.newSessionId();
            CropNRotateModel[] cropNRotate = Utils.getParcelableArray(extras, CropNRotateModel.EXTRA, CropNRotateModel[].class);
            OpeProcessor.startProcessing(applicationContext, sessionId, template, cropNRotate);
            PublisherInterstitialAd interstitialAd = showInterstitial ? InterstitialAdPreloader.getAd() : null;
            // A banner is requested only when no interstitial is available. The uptime is passed
            // along with the intent.
            startActivity(ResultActivity.createIntent(this, sessionId, template, cropNRotate, interstitialAd == null ? AdType.BANNER : AdType.NONE, SystemClock.uptimeMillis()));
            markPauseTime();
            // The interstitial is shown after finish, so it appears over the ResultActivity that
            // was just started.
            finish();
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        }
    }

    public void showShareList() {
        AnalyticsEvent.emotionSaveAndShareButtonTapped(template.legacyId, getResultName(), mEmotion);

        // The share list replaces the ask-refresh panel; onBackPressed undoes this with the
        // reverse animations.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.stckr_edit_panel_exit_fast, R.anim.stckr_edit_panel_enter, R.anim.slide_out_left)
                .replace(R.id.share_list, ShareListFragment.newInstance(template), ShareListFragment.TAG)
                .commitAllowingStateLoss();
        findViewById(R.id.emotion_container).setVisibility(View.GONE);
    }

    public boolean isWatermarkRemoved() {
        return mWatermarkRemoved;
    }
}
