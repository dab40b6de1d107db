/*
 * Runs a template on the user's photos through OpeProcessor, shows a progress fragment while it
 * works, and then hands the finished result to ShareActivity or to a postprocessing screen. Sticky
 * EventBus events for progress, error and result are acted on only when their session id equals
 * the current sessionId, and each handler removes the sticky event it takes. Results come in
 * through handle(ProcessingResultEvent) or, after postprocessing, through onActivityResult and
 * processReturnResult. Both paths end in updateFragmentContent, which either installs the progress
 * fragment or starts ShareActivity and finishes. The paused flag holds back errors and share
 * launches until onResume, and toolbar clicks are first offered to a delegate that content can
 * install.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;

import com.norvenia.emoselfie.R;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.EditTextDialogFragment;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.fragments.ResultProgressFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.io.IOException;
import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResultActivity extends ToolbarActivity {

    public static final String TAG = Utils.getClassTag(ResultActivity.class);

    /**
     * The result accepted for the current session. Once non-null, updateFragmentContent leaves for
     * ShareActivity instead of showing progress.
     */
    @State
    protected ProcessingResultEvent mResultEvent;

    /**
     * Set when a postprocessing screen returns with RESULT_OK and cleared once its final result is
     * built. If it is non-null in a recreated activity, onCreate resumes that build instead of
     * restarting processing.
     */
    @State
    protected ResultInfo mReturnResultInfo;

    @State
    protected Postprocessing.Kind mReturnPostprocessingKind;

    /**
     * Holds an error that arrived while paused, so onResume can handle it then.
     */
    @State
    protected ProcessingErrorEvent mErrorEvent;

    /**
     * Set by every fifth result. It is forwarded to ShareActivity and checked on back press, and
     * nothing in this class resets it to false.
     */
    private boolean rateDialogRequested = false;
    /**
     * The last trimmed caption entered for a movie result. It prefills the edit dialog and lets an
     * unchanged entry skip reprocessing.
     */
    private String movieText;
    /**
     * Identifies the current processing run, and events carrying any other id are ignored. It is
     * replaced whenever processing restarts or a share starts.
     */
    private double sessionId;
    /**
     * Comes back from ShareActivity and is passed into every later ShareActivity intent.
     */
    private boolean wmRemoved;
    private boolean paused;
    /**
     * The effect legacy id of the last finished postprocessing, reported again when a later
     * postprocessing screen is cancelled.
     */
    private String lastPostprocessingName = null;

    /**
     * These delegates are installed by content through the overridden setters and are given the
     * first chance at toolbar events.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener;
    private MenuPresenter.Callback menuPresenterCallback;

    /**
     * Created lazily by getDbHelper, possibly from a background thread, so the field is volatile.
     */
    private volatile DbHelper dbHelper;
    /**
     * Favorite flag of the template, where null means not loaded yet. It is written from a
     * background thread and from the main thread.
     */
    private volatile Boolean favorite;
    private TemplateModel templateModel;

    /**
     * templateModel must be non-null, because its title is read for the title extra. The
     * portrait-locked variant is picked here so callers never choose the class themselves.
     */
    public static Intent createIntent(Context context, double sessionId,
                                      TemplateModel templateModel, CropNRotateModel[] rectangles,
                                      AdType adType, long startTime) {
        Intent i = new Intent(context, Utils.isPortraitLocked(context) ? ResultActivityPortrait.class : ResultActivity.class);

        i.putExtra("session_id", sessionId);
        i.putExtra(TemplateModel.SIMPLE_CLASS_NAME, templateModel);
        i.putExtra(Intent.EXTRA_TITLE, templateModel.title);
        i.putExtra(CropNRotateModel.EXTRA, rectangles);
        // The cast picks the Parcelable overload of putExtra.
        i.putExtra(AdType.EXTRA, (Parcelable) adType);

        i.putExtra("start_time", startTime);
        return i;
    }

    /**
     * An error for another session returns before removeStickyEvent, so it stays sticky.
     * InvalidRectangle and IOException just finish back to the caller. NoSuchTemplate clears the
     * stack down to MainActivity. Any other error reopens the photo chooser for the same template.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent event) {
        Log.d(TAG, "handle(" + event + ")");
        if (Utils.isActivityDestroyed(this) || event.getSessionId() != sessionId) {
            return;
        }

        // Removed before the paused check, so a held error is replayed only from mErrorEvent,
        // never from the bus.
        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);
        if (paused) {
            mErrorEvent = event;
            return;
        }

        Throwable t = event.error;
        ErrorLocalization.showError(getApplicationContext(), TAG, t);

        if (t instanceof InvalidRectangle || t instanceof IOException) {
            finish();
        } else if (t instanceof NoSuchTemplate) {
            Intent intent = MainActivity.createIntent(this);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Intent intent = NewPhotoChooserActivity.createLaunchIntent(ResultActivity.this, templateModel);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProcessingProgressEvent event) {
        // Only a ResultProgressFragment shows the title; with any other content the event is
        // consumed and dropped.
        if (Utils.isActivityDestroyed(this) || event.getSessionId() != sessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(ProcessingProgressEvent.class);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof ResultProgressFragment) {
            ((ResultProgressFragment) f).setProgressTitle(event.getProgressTitle());
        }
    }

    /**
     * Accepts the result of the current session, sets RESULT_FIRST_USER so the caller can tell a
     * result was produced, and bumps the rating counter. If the progress fragment is showing, it
     * is only notified and the switch is left to it. Otherwise updateFragmentContent runs at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProcessingResultEvent event) {
        Log.d(TAG, "handle(" + event + "), current sessionId=" + sessionId);

        if (Utils.isActivityDestroyed(this) || event.getSessionId() != sessionId) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
        setResult(RESULT_FIRST_USER);
        mResultEvent = event;

        incrementResultCounter();

        if (Utils.isContextAvailable(this)) {
            Fragment fr = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            if (fr instanceof ResultProgressFragment) {
                ((ResultProgressFragment) fr).notifyDeadline();
                return;
            }
        }
        updateFragmentContent();
    }

    /**
     * The counter lives in this activity's private preferences. A value of 9 becomes 10, and 10 %
     * 5 == 0 sets the flag; at 11 the flag stays true.
     */
    private void incrementResultCounter() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int resultCounter = preferences.getInt("result_counter", 0);
        resultCounter++;
        preferences.edit().putInt("result_counter", resultCounter).apply();
        // Every fifth result asks for a rating on back press
        if ((resultCounter % 5) == 0) {
            rateDialogRequested = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentFrameColor(R.color.default_background);

        Bundle intentArgs = getIntent().getExtras();
        // The template always comes from the launch intent, even on recreation.
        templateModel = intentArgs.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);

        // Loads the favorite flag on a plain thread only when Utils.alwaysFalse() returns true and
        // a template is present.
        if (Utils.alwaysFalse() && this.templateModel != null) {
            final long templateId = this.templateModel.id;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isActivityDestroyed(ResultActivity.this)) {
                        favorite = getDbHelper().findTemplateFlag(templateId);
                    }
                }
            });
            thread.start();
        }

        // Recreation path: scalar fields come back from the saved bundle.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
            if (mResultEvent != null) {
                // The result code is not kept across recreation, so it is set again when a result
                // is already held.
                setResult(RESULT_FIRST_USER);
            }

            if (mReturnResultInfo != null) {
                processReturnResult(mReturnResultInfo, mReturnPostprocessingKind);
            } else {
                // The dialog that survived recreation still holds the old activity's listener, so
                // it gets this instance's editListener.
                attachEditListener();
                // Processing restarts only when no result is held, no sticky result gave one
                // (consuming may set mResultEvent through handle), and OpeProcessor is not
                // running. The new session id makes late events from the old run ignored.
                if (mResultEvent == null && (!consumeStickyResult() || mResultEvent == null)
                        && !Utils.isServiceRunning(this, OpeProcessor.class)) {
                    double oldSessionId = sessionId;
                    sessionId = BaseEvent.newSessionId();
                    OpeProcessor.startProcessing(this, sessionId, templateModel, Utils.getParcelableArray(intentArgs, CropNRotateModel.EXTRA, CropNRotateModel[].class));
                    lastPostprocessingName = null;
                    Log.d(TAG, "start OpeProcessor service" + " (old sessionId=" + oldSessionId + ", new sessionId=" + sessionId + ")");
                } else if (mResultEvent != null) {
                    updateFragmentContent();
                }
            }
        } else {
            // Fresh start: session_id comes from the extras written by createIntent. movie_text
            // and the boolean keys are absent there, so they come back as null and false.
            restoreState(intentArgs);
            // Skipped only when a sticky result was consumed and set mResultEvent, since handle
            // has then done the update. With no sticky event, !false is true and the progress
            // fragment is shown.
            if (mResultEvent != null || !consumeStickyResult() || mResultEvent == null) {
                updateFragmentContent();
            }
        }

        // Force the overflow menu button even on devices with a hardware menu key
        try {
            // A failure here is printed and ignored, so the menu keeps the platform default.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Presenter callbacks are forwarded to whatever menuPresenterCallback is at call time.
        // onOpenSubMenu reports false while none is set.
        super.setToolbarMenuCallbacks(new MenuPresenter.Callback() {
            @Override
            public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
                if (ResultActivity.this.menuPresenterCallback != null) {
                    ResultActivity.this.menuPresenterCallback.onCloseMenu(menu, allMenusAreClosing);
                }
            }

            @Override
            public boolean onOpenSubMenu(MenuBuilder subMenu) {
                return ResultActivity.this.menuPresenterCallback != null && ResultActivity.this.menuPresenterCallback.onOpenSubMenu(subMenu);
            }
        }, null);
    }

    /**
     * Returns true whenever any sticky result exists, even one that handle ignored for another
     * session, so callers also check mResultEvent.
     */
    private boolean consumeStickyResult() {
        boolean consumed = false;
        ProcessingResultEvent stickyEvent = EventBus.getDefault().getStickyEvent(ProcessingResultEvent.class);
        if (stickyEvent != null) {
            handle(stickyEvent);
            consumed = true;
        }
        return consumed;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent reads, such as the ad type, the crop rectangles and the template
        // fallback, then see the new extras. templateModel itself is not reread here.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Cleared before the replay below, because both the error handler and
        // updateFragmentContent hold back work while paused.
        paused = false;
        super.onResume();
        if (mErrorEvent != null) {
            handle(mErrorEvent);
            mErrorEvent = null;
        }
        // Starts ShareActivity if a result arrived while paused.
        updateFragmentContent();
    }

    /**
     * Reads the same keys that onSaveInstanceState writes and that createIntent supplies.
     * templateModel is not read here.
     */
    private void restoreState(Bundle savedInstanceState) {
        movieText = savedInstanceState.getString("movie_text");
        sessionId = savedInstanceState.getDouble("session_id");
        Log.d(TAG, "init sessionId=" + sessionId);
        rateDialogRequested = savedInstanceState.getBoolean("rate_dialog_requested", false);
        wmRemoved = savedInstanceState.getBoolean("wm_removed", false);
    }

    /**
     * With no result, any content other than the progress fragment is replaced by it. Pro users
     * get a null ad type, and delegates installed by earlier content are dropped. With a result
     * and not paused, it moves on to ShareActivity and finishes. commitAllowingStateLoss lets this
     * run after the state has been saved.
     */
    private void updateFragmentContent() {
        if (Utils.isActivityDestroyed(this)) {
            return;
        }
        Log.d(TAG, "updateFragmentContent(): " + mResultEvent);

        FragmentManager fm = getSupportFragmentManager();
        if (mResultEvent == null) {
            Log.d(TAG, "this.mResultEvent == null");

            Fragment fr = fm.findFragmentById(R.id.content_frame);
            if (!(fr instanceof ResultProgressFragment)) {
                FragmentTransaction ft = fm.beginTransaction();
                if (fr != null) {
                    ft.remove(fr);
                    Log.d(TAG, "remove " + fr.getTag());
                }
                AdType adType = BillingWrapper.isPro(this) ? null : (AdType) getIntent().getParcelableExtra(AdType.EXTRA);

                ft.add(R.id.content_frame, ResultProgressFragment.newInstance(templateModel, adType), ResultProgressFragment.TAG).commitAllowingStateLoss();

                clearCallbacks();
            }
        } else {
            if (paused) {
                return;
            }

            Intent intent = ShareActivity.createIntent(this, sessionId, templateModel, mResultEvent, getResultFragmentState(), wmRemoved, "share", mResultEvent.emotion);
            intent.putExtra("rate_dialog_requested", rateDialogRequested);
            // ShareActivity gets the full launch extras of this activity as well.
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, getIntent().getExtras());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Keeps the values restoreState needs across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, templateModel);
        outState.putString("movie_text", movieText);
        outState.putDouble("session_id", sessionId);
        outState.putBoolean("rate_dialog_requested", rateDialogRequested);
        outState.putBoolean("wm_removed", wmRemoved);
    }

    /**
     * Returns null when no ResultFragment is found by tag or it has no state. The clone is
     * shallow, so later puts on the fragment's bundle do not change the copy passed to the next
     * activity.
     */
    private Bundle getResultFragmentState() {
        Bundle state = null;
        Fragment fr = getSupportFragmentManager().findFragmentByTag(ResultFragment.TAG);
        if (fr instanceof ResultFragment) {
            state = ((ResultFragment) fr).getStateBundle();
            if (state != null) {
                state = (Bundle) state.clone();
            }
        }
        return state;
    }

    /**
     * The favorite item is hidden unless Utils.alwaysFalse() returns true and the flag has loaded.
     * The click listener is installed through super, because this class's override of
     * setToolbarMenuItemClickListener only stores a delegate.
     */
    @Override
    public void inflateToolbarMenu(int menuId) {
        super.inflateToolbarMenu(menuId);

        final Menu menu = super.getToolbarMenu();
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.favorite);
            if (item != null) {
                final Boolean isChecked = favorite;
                if (Utils.alwaysFalse() && isChecked != null) {
                    item.setIcon(isChecked ? R.drawable.ic_favorite1 : R.drawable.ic_favorite0);
                    item.setChecked(isChecked);
                } else {
                    item.setVisible(false);
                }
            }
        }

        super.setToolbarMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (Utils.isActivityDestroyed(ResultActivity.this)) {
                    return true;
                }

                // The delegate goes first; a true result from it ends handling.
                if (menuItemClickListener != null && menuItemClickListener.onMenuItemClick(item)) {
                    return true;
                }

                switch (item.getItemId()) {
                    case R.id.favorite: {
                        if (Utils.alwaysFalse() && ResultActivity.this.templateModel != null) {
                            final long templateId = ResultActivity.this.templateModel.id;
                            // Reads the cached flag or the database and stores the inverted value
                            // with ignoreTemplateChange in the background. onPostExecute then
                            // updates the cache, icon and check state on the main thread. The
                            // serial executor keeps quick repeated taps in order.
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    if (isCancelled() || Utils.isActivityDestroyed(ResultActivity.this)) {
                                        return null;
                                    }

                                    DbHelper dbHelper = getDbHelper();

                                    Boolean isFavorite = ResultActivity.this.favorite;
                                    if (isFavorite == null) {
                                        isFavorite = dbHelper.findTemplateFlag(templateId);
                                    }

                                    isFavorite = !isFavorite;

                                    if (isFavorite == null) {
                                        return null;
                                    }

                                    dbHelper.ignoreTemplateChange(templateId, isFavorite);

                                    return isFavorite;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    if (result == null) {
                                        return;
                                    }
                                    onFavoriteToggled(result);
                                }

                                protected void onFavoriteToggled(Boolean isSelected) {
                                    if (isSelected == null || isCancelled() || Utils.isActivityDestroyed(ResultActivity.this)) {
                                        return;
                                    }

                                    favorite = isSelected;

                                    item.setChecked(isSelected);
                                    item.setIcon(isSelected ? R.drawable.ic_favorite1 : R.drawable.ic_favorite0);

                                    if (isSelected) {
                                        // Analytics are sent only when a favorite is added, not
                                        // when one is removed.
                                        AnalyticsEvent.addToFavorites(ResultActivity.this, ResultActivity.this.templateModel.legacyId);
                                    }

                                    Utils.showMessage(ResultActivity.this, isSelected ? R.string.favorite_added : R.string.favorite_removed);
                                }

                            }.executeOnExecutor(Utils.serialExecutor);
                        }
                        return true;
                    }
                    case R.id.add_text: {
                        // Handled only for MOVIE results, and it reports false when the dialog is
                        // already open.
                        return mResultEvent != null && ProcessingResultEvent.Kind.MOVIE.equals(mResultEvent.kind) && showTextDialog();
                    }
                    case R.id.menu_share:
                    case R.id.download: {
                        if (mResultEvent == null) {
                            return false;
                        }

                        String action = item.getItemId() == R.id.menu_share ? "share" : "save_to_device";

                        if (templateModel instanceof CompositionModel) {
                            AnalyticsEvent.compositionSaveAndShareButtonTapped(templateModel.id, action, mResultEvent.trackingInfo);
                        } else {
                            AnalyticsEvent.saveAndShareButtonTapped(templateModel.legacyId, action, mResultEvent.trackingInfo);
                        }

                        // After this, sessionId no longer equals mResultEvent's id, which changes
                        // the check in onDestroy.
                        sessionId = BaseEvent.newSessionId();
                        Intent intent = ShareActivity.createIntent(ResultActivity.this,
                                sessionId, templateModel, mResultEvent,
                                getResultFragmentState(), wmRemoved, action, mResultEvent.emotion);

                        Pair<View, String>[] shareElements = null;

                        // Shared elements are the collage plus the fab when present, so an array
                        // of 2 or 1. With no collage the array stays null.
                        View collage = findViewById(R.id.collageView);
                        if (collage != null) {
                            View fab = findViewById(R.id.add);
                            shareElements = new Pair[fab != null ? 2 : 1];
                            shareElements[0] = new Pair<View, String>(collage, "collage");
                            if (fab != null) {
                                shareElements[1] = new Pair<View, String>(fab, "fab");
                            }
                        }

                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(ResultActivity.this, shareElements);

                        // This request code is matched in onActivityResult to read back
                        // wm_removed.
                        ActivityCompat.startActivityForResult(ResultActivity.this, intent, 7867, options.toBundle());

                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Stores a delegate instead of replacing the toolbar listener set in inflateToolbarMenu.
     */
    @Override
    public void setToolbarMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setMenuPresenterCallback(MenuPresenter.Callback callback) {
        this.menuPresenterCallback = callback;
    }

    /**
     * Called when the progress fragment replaces other content.
     */
    private void clearCallbacks() {
        this.menuItemClickListener = null;
        this.menuPresenterCallback = null;
    }

    /**
     * Returns false when a dialog is already shown, so two cannot stack. The dialog gets a length
     * limit of 20 and the current caption as its starting text.
     */
    private boolean showTextDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(EditTextDialogFragment.TAG);
        if (fragment != null) {
            return false;
        }

        EditTextDialogFragment editDialog = new EditTextDialogFragment();
        editDialog.setOnEditListener(editListener);

        Bundle args = new Bundle();
        args.putInt("text_length", 20);
        if (movieText != null && movieText.length() > 0) {
            args.putString(Intent.EXTRA_TEXT, movieText);
        }
        editDialog.setArguments(args);
        fm.beginTransaction().add(editDialog, EditTextDialogFragment.TAG).commitAllowingStateLoss();
        return true;
    }

    /**
     * Trims the entry first. "  " with no caption gives "" and is ignored, and "Hi " against "Hi"
     * is ignored too. Any other change, including clearing an existing caption, starts a new
     * session, drops the result so progress shows, and restarts processing with the original crop
     * rectangles.
     */
    private final EditTextDialogFragment.OnEditListener editListener = new EditTextDialogFragment.OnEditListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onTextEntered(String text) {
            if (Utils.isActivityDestroyed(ResultActivity.this)) {
                return;
            }

            text = text.trim();
            if (text.equals(movieText) || (movieText == null && text.length() <= 0)) {
                return;
            }

            sessionId = BaseEvent.newSessionId();
            movieText = text;
            mResultEvent = null;

            updateFragmentContent();
            Bundle intentArgs = getIntent().getExtras();

            OpeProcessor.startProcessing(ResultActivity.this, sessionId, templateModel, intentArgs.getParcelableArray(CropNRotateModel.EXTRA));

        }

        @Override
        public void onEditCancelled() {
        }
    };

    /**
     * Only a dialog that is actually an EditTextDialogFragment gets the listener.
     */
    private void attachEditListener() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(EditTextDialogFragment.TAG);
        if (fragment instanceof EditTextDialogFragment) {
            EditTextDialogFragment editDialog = (EditTextDialogFragment) fragment;
            editDialog.setOnEditListener(editListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Postprocessing return, accepted for RESULT_OK or RESULT_CANCELED only when a
            // ResultInfo extra is present. onActivityResult runs before onResume, so while paused,
            // updateFragmentContent returns early and onResume's call does the share launch.
            case 51967: {
                if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && data != null && data.hasExtra(ResultInfo.logTag)) {
                    ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.logTag);
                    Postprocessing.Kind kind = data.getParcelableExtra(Postprocessing.Kind.EXTRA);

                    if (resultCode == RESULT_CANCELED) {
                        resultInfo.getCurrentPosition();
                        ResultInfo.PostprocessingTabPosition initPostproc = resultInfo.getCurrentTab();

                        // The tab label is the tab legacy id for EFFECTS and "gif" for any other
                        // kind.
                        AnalyticsEvent.postprocessingCancel(templateModel.legacyId,
                                lastPostprocessingName,
                                (kind == Postprocessing.Kind.EFFECTS) ? initPostproc.getTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(),
                                initPostproc.getTabIndex(),
                                resultInfo.getLastResultEvent().trackingInfo
                        );

                        if (!Utils.isActivityDestroyed(ResultActivity.this)) {
                            updateFragmentContent();
                        }

                    } else {
                        // Kept as pending so a recreation before the build ends resumes it in
                        // onCreate.
                        mReturnResultInfo = resultInfo;
                        mReturnPostprocessingKind = kind;

                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if (f instanceof ResultFragment) {
                            ((ResultFragment) f).clearImage();
                        }

                        processReturnResult(resultInfo, kind);
                    }
                }
                break;
            }
            case 7867: {
                // Stays false when ShareActivity returns no data.
                wmRemoved = (data != null) && data.getBooleanExtra("wm_removed", false);
                break;
            }
            default: {
                // Other request codes go to the current content fragment and then to the base
                // class.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds the final result on the serial executor and keeps any throwable for the main thread.
     * A null result shows the error and reopens the photo chooser. A success sends analytics with
     * the elapsed time (start 1000 ms, done 2200 ms gives 1200), clears the pending return, stores
     * the result and moves on through updateFragmentContent.
     */
    @SuppressWarnings("unchecked")
    private void processReturnResult(final ResultInfo resultInfo, final Postprocessing.Kind kind) {
        final long t1 = System.currentTimeMillis();
        new AsyncTask<ResultInfo, Void, ProcessingResultEvent>() {

            private volatile Throwable error;

            @Override
            protected ProcessingResultEvent doInBackground(ResultInfo... params) {
                ProcessingResultEvent result = null;
                try {
                    result = resultInfo.buildFinalResult();
                } catch (Throwable e) {
                    error = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(ProcessingResultEvent result) {
                onResultReady(result);
            }

            protected void onResultReady(ProcessingResultEvent result) {
                if (Utils.isActivityDestroyed(ResultActivity.this) || isCancelled()) {
                    return;
                }

                // Falls back to the intent's template, and gives up silently if that is missing
                // too.
                if (templateModel == null) {
                    templateModel = getIntent().getParcelableExtra(TemplateModel.SIMPLE_CLASS_NAME);
                    if (templateModel == null) {
                        return;
                    }
                }
                if (result == null) {
                    ErrorLocalization.showError(getApplicationContext(), TAG, error);
                    Intent intent = NewPhotoChooserActivity.createLaunchIntent(ResultActivity.this, templateModel);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    long t2 = System.currentTimeMillis();
                    ResultInfo.PostprocessingPosition prevPostproc = resultInfo.getCurrentPosition();
                    lastPostprocessingName = prevPostproc.effectLegacyId;

                    AnalyticsEvent.postprocessingDone(templateModel.legacyId,
                            prevPostproc.effectLegacyId,
                            prevPostproc.effectPosition,
                            t2 - t1,
                            kind == Postprocessing.Kind.EFFECTS ? prevPostproc.getTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(),
                            prevPostproc.getTabIndex(),
                            resultInfo.getLastResultEvent().trackingInfo
                    );

                    mReturnResultInfo = null;
                    mReturnPostprocessingKind = null;
                    mResultEvent = result;
                }
                updateFragmentContent();
            }

        }.executeOnExecutor(Utils.serialExecutor, resultInfo);
    }

    /**
     * The rating dialog replaces back only when it was requested, a ResultFragment is the content,
     * and showIfUpdated reports it was shown.
     */
    @Override
    public void onBackPressed() {
        boolean consume = rateDialogRequested
                && getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment
                && RateUsDialogFragment.showIfUpdated(this);

        if (!consume) {
            super.onBackPressed();
        }
    }

    /**
     * A delay of zero or less updates at once. A positive delay posts one update, but the handler
     * is cleared only in onDestroy, so later positive delays are ignored after the first post.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void scheduleDelayedUpdate(long delay) {
        if (!Utils.isContextAvailable(this)) {
            return;
        }
        if (delay > 0) {
            if (Utils.isActivityDestroyed(this)) {
                return;
            }
            // Locks on updateRunnable so creating the handler here and clearing it in onDestroy do
            // not interleave.
            synchronized (updateRunnable) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(updateRunnable, delay);
                }
            }
        } else {
            updateFragmentContent();
        }
    }

    private Handler handler;
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (Utils.isActivityDestroyed(ResultActivity.this)) {
                return;
            }
            updateFragmentContent();
        }
    };

    @Override
    public void onDestroy() {
        // When finishing, processing for the current session is stopped unless its result has
        // already arrived.
        if (isFinishing()) {
            if (mResultEvent == null || sessionId != mResultEvent.getSessionId()) {
                OpeProcessor.stopProcessing(this, sessionId);
            }
        }
        // Removes any pending delayed update so it cannot run after destruction.
        synchronized (updateRunnable) {
            if (handler != null) {
                handler.removeCallbacks(updateRunnable);
                handler = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Created on first use and cached in the volatile field.
     */
    private DbHelper getDbHelper() {
        DbHelper dbHelper = this.dbHelper;
        if (dbHelper == null) {
            dbHelper = new DbHelper(this);
            this.dbHelper = dbHelper;
        }
        return dbHelper;
    }

    /**
     * Does nothing without a result or a template. The request code ties the return to the
     * postprocessing branch of onActivityResult, and the shared elements are the same collage and
     * fab pair used for sharing.
     */
    public void openPostprocessing(Postprocessing.Kind kind) {
        if (Utils.isActivityDestroyed(ResultActivity.this) || mResultEvent == null || templateModel == null) {
            return;
        }

        Intent intent = PostprocessingActivity.createIntent(this, mResultEvent, templateModel, getResultFragmentState(), kind);

        Pair<View, String>[] shareElements = null;

        View collage = findViewById(R.id.collageView);
        if (collage != null) {
            View fab = findViewById(R.id.add);
            shareElements = new Pair[fab != null ? 2 : 1];
            shareElements[0] = new Pair<View, String>(collage, "collage");
            if (fab != null) {
                shareElements[1] = new Pair<View, String>(fab, "fab");
            }
        }

        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(ResultActivity.this, shareElements);

        ActivityCompat.startActivityForResult(ResultActivity.this, intent, 51967, options.toBundle());

    }

}
