/*
 * Shows the result of applying an art-style or GIF effect to an already processed photo. A list
 * fragment at the bottom picks effects, and the inner container holds either a progress fragment
 * or a view fragment. A selection goes through loadPosition: on a serial background executor it
 * checks that the main result file still exists, then either reuses a result cached in
 * mPostprocessingResults or starts OpeProcessor under a fresh session id. Results and errors
 * arrive as sticky EventBus events and are accepted only when their session id equals mSessionId,
 * which is how stale or cancelled requests are dropped. A result for a locked template opens
 * ProBannerActivity instead of being shown, and ResultInfo goes back to the caller on back or
 * finish.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.PostprocessingListFragment;
import com.norvenia.photolab.fragments.PostprocessingProgressFragment;
import com.norvenia.photolab.fragments.PostprocessingViewFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.ResultInfo.PostprocessingPosition;
import com.norvenia.photolab.models.ResultInfo.PostprocessingTabPosition;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PostprocessingActivity extends ToolbarActivity {
    public static final String TAG = Utils.getClassTag(PostprocessingActivity.class);
    /**
     * Cache of finished results keyed by effect legacy id. loadPosition reuses an entry instead of
     * reprocessing, and onFileError drops an entry whose output file is gone.
     */
    @State
    protected HashMap<String, ProcessingResultEvent> mPostprocessingResults = new HashMap<>();
    @State
    protected Bundle mCollageBundle;
    @State
    protected ResultInfo mResultInfo;
    /**
     * Identifies the only request whose events are accepted. loadPosition gives it a fresh id, and
     * selectTab and cancelProcessing reset it to the main result's id. Events are matched with
     * exact double equality.
     */
    @State
    protected double mSessionId;

    private PostprocessingListFragment listFragment;
    /**
     * Effect id whose output file last failed in onFileError. A repeat FileNotFoundException for
     * the same id falls back to selectTab instead of reprocessing again. It is cleared when a new
     * result arrives, or when a different effect is loaded.
     */
    private String lastPositionKey;
    private TemplateModel templateModel;
    private Postprocessing.Kind kind;
    /**
     * Static, so it is shared by every instance in the process: the purchase-triggered reset in
     * onResume runs at most once per process.
     */
    private static boolean proBannerShown = false;
    /**
     * Set together with pendingResultEvent when a locked result arrives while BillingWrapper.busy
     * is true, instead of opening the banner at once.
     */
    private boolean proBannerPending = false;
    ProcessingResultEvent pendingResultEvent;

    /**
     * Starts the portrait subclass when the device is portrait-locked. The template, title, a
     * ResultInfo wrapping the main result, the collage and the kind travel as extras that onCreate
     * reads back.
     */
    public static Intent createIntent(Context context, ProcessingResultEvent resultEvent,
                                      TemplateModel templateModel, Bundle collage, Postprocessing.Kind kind) {
        Intent intent = new Intent(context, Utils.isPortraitLocked(context)
                ? PostprocessingActivityPortrait.class : PostprocessingActivity.class);
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, templateModel);
        args.putString(Intent.EXTRA_TITLE, templateModel.title);
        // ResultInfo.logTag is also the key under which onBackPressed and finishWithResult return
        // ResultInfo to the caller.
        args.putParcelable(ResultInfo.logTag, new ResultInfo(resultEvent));
        args.putParcelable("EXTRA_COLLAGE", collage);
        args.putParcelable(Postprocessing.Kind.EXTRA, kind);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Sticky, so an error posted while the activity was not subscribed is still delivered later.
     * Only the event matching mSessionId is consumed, and it is then removed so it is not
     * replayed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent event) {
        if (Utils.isActivityDestroyed(this)) return;
        if (event.getSessionId() != mSessionId) return;

        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);

        PostprocessingPosition position = mResultInfo.getCurrentPosition();
        // For the GIF kind, the tab id reported is the lowercased enum name "gif" rather than the
        // tab's legacy id.
        AnalyticsEvent.postprocessingApply(templateModel.legacyId, position.effectLegacyId, position.effectPosition,
                false, //success
                kind == Postprocessing.Kind.EFFECTS ? position.getTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(), position.getTabIndex(),
                mResultInfo.getLastResultEvent().trackingInfo);

        // Without a connection, a generic no-connection toast is shown in place of the localized
        // processing error.
        if (!Utils.isNetworkConnected(PostprocessingActivity.this)) {
            Utils.showToast(PostprocessingActivity.this, R.string.no_connection, Utils.ToastType.ERROR);
        } else {
            ErrorLocalization.showError(getApplicationContext(), TAG, event.error);
        }

        // Stops the request, clears the pending position and restores the main session id, so the
        // previous view returns.
        cancelProcessing();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingResultEvent event) {
        if (Utils.isActivityDestroyed(this)) return;
        if (event.getSessionId() != mSessionId) return;

        EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);

        // Both fields are needed for analytics and display; if either is missing, the screen
        // closes rather than crash.
        if ((mResultInfo == null || templateModel == null)) {
            Log.e(TAG, mResultInfo == null ? "mResultEvent = null!" : "TemplateModel = null!");
            finish();
            return;
        }

        PostprocessingPosition position = mResultInfo.getCurrentPosition();
        AnalyticsEvent.postprocessingApply(templateModel.legacyId,
                position.effectLegacyId, position.effectPosition,
                true, //success
                kind == Postprocessing.Kind.EFFECTS ? position.getTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(), position.getTabIndex(),
                event.trackingInfo);

        // A new result clears the failure marker, so a later missing-file error for it can be
        // retried once again.
        lastPositionKey = null;
        // Cached even for locked templates, so loadPosition later sends a repeat selection of that
        // effect through openProBanner again instead of reprocessing.
        mPostprocessingResults.put(position.effectLegacyId, event);
        if (Utils.isContextAvailable(this) && position.templateModel != null && position.templateModel.isLocked) {
            if(BillingWrapper.busy) {
                pendingResultEvent = event;
                proBannerPending = true;
            } else {
                openProBanner(position, event);
            }
        } else {
            // Promotes the pending position to the shown result with this event; updateFragments
            // then swaps the progress fragment for the view fragment.
            mResultInfo.updateFuturePosition(event);
            updateFragments();
        }
    }

    @Override
    protected int getBaseContentLayoutRes() {
        return R.layout.postprocessing;
    }

    @Override
    protected void setupToolbar() {
        super.clearToolbarMenu();
        super.setTitleRes(getIntent().getParcelableExtra(Postprocessing.Kind.EXTRA) == Postprocessing.Kind.GIF
                ? com.norvenia.stickers.R.string.add_animate : com.norvenia.stickers.R.string.add_art_style);
        super.setSubtitleText(null);
        super.setBackNavigation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        templateModel = intent.getParcelableExtra(TemplateModel.SIMPLE_CLASS_NAME);
        kind = intent.getParcelableExtra(Postprocessing.Kind.EXTRA);

        if (savedInstanceState == null) {
            mResultInfo = intent.getParcelableExtra(ResultInfo.logTag);
            mCollageBundle = intent.getParcelableExtra("EXTRA_COLLAGE");
        }

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation, the FragmentManager has already restored the list fragment; reusing it
        // avoids adding a second copy.
        Fragment fragment = fm.findFragmentById(R.id.bottom_fragment_container);
        if (fragment instanceof PostprocessingListFragment) {
            listFragment = (PostprocessingListFragment) fragment;
        } else {
            listFragment = PostprocessingListFragment.newInstance(templateModel, mResultInfo, kind);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.bottom_fragment_container, listFragment, PostprocessingListFragment.TAG);
            ft.commitAllowingStateLoss();
        }

        // Shows the progress or view fragment that matches the current ResultInfo.
        updateFragments();
    }

    @Override
    public void onResume() {
        super.onResume();
        billingWrapper = new BillingWrapper(this);
        billingWrapper.checkPurchases(true, false);
        if (BillingWrapper.purchased && !proBannerShown) {
            proBannerShown = true;
            setAdsShown(false);
            resetDataAndRecreate();
        }
    }

    /**
     * Opens the banner for a locked template's result, then moves off the locked effect. If the
     * last result position has a non-zero effectPosition, it is reloaded; otherwise the tab of the
     * given position is selected, which shows the main result.
     */
    private void openProBanner(PostprocessingPosition position, ProcessingResultEvent event) {
        if (Utils.isContextAvailable(this) && position.templateModel != null && position.templateModel.isLocked) {
            AnalyticsEvent.proBannerRequested();
            Intent intent = ProBannerActivity.createIntent(this,
                    mSessionId, position.templateModel, event.kind, event.local, event.trackingInfo);
            startActivity(intent);
            PostprocessingPosition lastPosition = mResultInfo.getLastResultPosition();
            if (lastPosition.effectPosition != 0) {
                loadPosition(lastPosition);
            } else {
                selectTab((PostprocessingTabPosition)position);
            }
        }
    }

    /**
     * Three cases: a pending position shows the progress fragment, kept as is if already present.
     * An existing view fragment is updated in place. Otherwise a new view fragment replaces
     * whatever is there.
     */
    private void updateFragments() {
        if (mResultInfo == null || listFragment == null) return;

        PostprocessingPosition position = mResultInfo.getCurrentPosition();
        // Uses the localized template title when the position has a template, else the same
        // kind-based title as setupToolbar.
        super.setTitleText(position.templateModel != null
                ? LocalizedString.getLocalized(this, position.templateModel.title)
                : getString(getIntent().getParcelableExtra(Postprocessing.Kind.EXTRA) == Postprocessing.Kind.GIF
                ? com.norvenia.stickers.R.string.add_animate : com.norvenia.stickers.R.string.add_art_style));

        listFragment.setResultInfo(mResultInfo);

        final FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.inner_fragment_container);
        String tag;
        ToolbarFragment postprocessingFragment;
        if (mResultInfo.hasFuturePosition()) {
            if (current instanceof PostprocessingProgressFragment) {
                Log.d(TAG, "updateFragments(): update PostprocessingProgressFragment");
                return;
            }
            Log.d(TAG, "updateFragments(): set PostprocessingProgressFragment");
            postprocessingFragment = PostprocessingProgressFragment.newInstance();
            tag = PostprocessingProgressFragment.TAG;
        } else if (current instanceof PostprocessingViewFragment) {
            PostprocessingViewFragment viewFragment = (PostprocessingViewFragment) current;
            viewFragment.updateContent(mResultInfo, mCollageBundle);
            Log.d(TAG, "updateFragments(): update PostprocessingViewFragment");
            return;
        } else {
            Log.d(TAG, "updateFragments(): set PostprocessingViewFragment");
            postprocessingFragment = PostprocessingViewFragment.newInstance(mResultInfo, mCollageBundle);
            tag = PostprocessingViewFragment.TAG;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.inner_fragment_container, postprocessingFragment, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void handleBackPress(boolean fromNavigation) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (mResultInfo != null) {
            if (mResultInfo.hasFuturePosition()) {
                cancelProcessing();
            } else {
                Intent intent = new Intent();
                intent.putExtra(ResultInfo.logTag, mResultInfo);
                // Kind is an enum and so also Serializable; the cast picks the Parcelable overload
                // of putExtra.
                intent.putExtra(Postprocessing.Kind.EXTRA, (Parcelable)kind);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A new session id is taken first, so events or file checks still in flight for an earlier
     * selection are ignored.
     */
    public void loadPosition(final PostprocessingPosition position) {
        if (mResultInfo == null) return;

        mSessionId = BaseEvent.newSessionId();
        // The failure marker survives only when the same effect is being reloaded, which is what
        // onFileError relies on.
        if (!position.effectLegacyId.equals(lastPositionKey)) lastPositionKey = null;

        // Captured so the background check and its callback can tell whether a newer selection has
        // replaced this one.
        final double sessionId = mSessionId;

        new AsyncTask<Uri, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Uri... params) {
                // Returning null marks the task as stale; onFileChecked then does nothing.
                if (Utils.isActivityDestroyed(PostprocessingActivity.this) || isCancelled() ||
                        (sessionId != mSessionId)) return null;
                Uri uri = params[0];
                // Checks the main processing result's local file, which every effect is applied
                // to.
                return new File(uri.getPath()).isFile();
            }

            protected void onPostExecute(Boolean fileExists) {
                onFileChecked(fileExists);
            }

            protected void onFileChecked(Boolean fileExists) {
                //noinspection ConstantConditions
                if (isCancelled() || sessionId != mSessionId || fileExists == null) return;

                // The source photo is gone, so the user is sent back to the photo chooser, which
                // clears the activities above it.
                if (!fileExists && !Utils.isActivityDestroyed(PostprocessingActivity.this)) {
                    ErrorLocalization.showError(PostprocessingActivity.this, TAG,
                            new FileNotFoundException());
                    Intent intent = NewPhotoChooserActivity.createLaunchIntent(
                            PostprocessingActivity.this, templateModel);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }

                final ProcessingResultEvent result =
                        mPostprocessingResults.get(position.effectLegacyId);

                // With no cached result, the position is recorded and processing starts under
                // mSessionId, which equals sessionId here because of the check above.
                if (result == null) {
                    mResultInfo.setLastPosition(position);
                    AnalyticsEvent.postprocessingBeforeApply(templateModel.legacyId, position.effectLegacyId,
                            position.effectPosition,
                            kind == Postprocessing.Kind.EFFECTS ? position.getTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(), position.getTabIndex(),
                            mResultInfo.getLastResultEvent().trackingInfo);
                    OpeProcessor.startPostprocessing(PostprocessingActivity.this,
                            mSessionId, position.templateModel,
                            mResultInfo.mainProcessingResult.remote,
                            mResultInfo.mainProcessingResult.local);
                } else {
                    // A cached result for a locked template goes to the banner again instead of
                    // being shown.
                    if (Utils.isContextAvailable(PostprocessingActivity.this) && position.templateModel != null && position.templateModel.isLocked) {
                        openProBanner(position, result);
                    } else {
                        mResultInfo.setLastResult(position, result);
                    }
                }

                // Refreshes the fragments for both branches: progress for a new request, view for
                // a cached result.
                if (!Utils.isActivityDestroyed(PostprocessingActivity.this)) {
                    updateFragments();
                }
            }
        }.executeOnExecutor(Utils.serialExecutor, mResultInfo.mainProcessingResult.local);
    }

    /**
     * Handles a failed load of an image file. If the uri is the main source file, the user returns
     * to the photo chooser. If it is the shown effect result and nothing is pending, the result is
     * reprocessed or the tab is selected. Any other uri is ignored.
     */
    public void onFileError(Uri uri, Exception ex) {
        if (Utils.isActivityDestroyed(this)
                || (templateModel == null)
                || (mResultInfo == null)) {
            return;
        }

        if (mResultInfo.mainProcessingResult.local.equals(uri)) {
            ErrorLocalization.showError(getApplicationContext(), TAG, ex);
            Intent intent = NewPhotoChooserActivity.createLaunchIntent(PostprocessingActivity.this, templateModel);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (!mResultInfo.hasFuturePosition() &&
                (mResultInfo.getLastResultEvent().local.equals(uri))) {
            PostprocessingPosition position = mResultInfo.getCurrentPosition();

            //noinspection ConstantConditions
            if (!position.effectLegacyId.equals(lastPositionKey)
                    && (ex instanceof FileNotFoundException)) {
                mPostprocessingResults.remove(position.effectLegacyId);
                mResultInfo.setLastPosition(position);
                loadPosition(position);

            } else {
                selectTab(position);
            }
            // Set after both branches; loadPosition above keeps this same id, since it matches.
            lastPositionKey = position.effectLegacyId;
        }
    }

    /**
     * Returns ResultInfo and kind with RESULT_OK; does nothing if there is no ResultInfo.
     */
    public void finishWithResult() {
        if (mResultInfo != null) {
            Intent intent = new Intent();
            intent.putExtra(ResultInfo.logTag, mResultInfo);
            intent.putExtra(Postprocessing.Kind.EXTRA, (Parcelable)kind);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Stops any pending request, then switches to the main result's session id, so events from the
     * stopped request no longer match. Shows the main processing result under a tab-level
     * position.
     */
    public void selectTab(PostprocessingTabPosition tabPosition) {
        if (mResultInfo != null) {
            if (mResultInfo.hasFuturePosition()) {
                OpeProcessor.stopProcessing(this, mSessionId);
            }
            mSessionId = mResultInfo.mainProcessingResult.getSessionId();

            mResultInfo.setLastResult(new PostprocessingPosition(
                            tabPosition.tabPosition, tabPosition.tabLegacyId),
                            mResultInfo.mainProcessingResult);

            if (!Utils.isActivityDestroyed(this)) {
                updateFragments();
            }
        }
    }

    public void cancelProcessing() {
        if ((mResultInfo != null) && mResultInfo.hasFuturePosition()) {
            // Must run before mSessionId is reset below, because the stop request is addressed by
            // the session id in use.
            OpeProcessor.stopProcessing(this, mSessionId);

            mResultInfo.clearFuturePosition();
            mSessionId = mResultInfo.mainProcessingResult.getSessionId();
            if (!Utils.isActivityDestroyed(this)) {
                // Also stops the OpeProcessor service outright, in addition to the session-level
                // stop above.
                stopService(new Intent(this, OpeProcessor.class));
                updateFragments();
            }
        }
    }

    /**
     * Read-only live view of the cache keys; it reflects later additions and removals, but callers
     * cannot modify the cache through it.
     */
    public Set<String> getPostprocessingResultKeys() {
        return Collections.unmodifiableSet(mPostprocessingResults.keySet());
    }
}
