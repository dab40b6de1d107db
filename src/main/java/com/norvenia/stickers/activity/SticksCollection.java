/*
 * Sticker picker screen: a StickersFragment shows the grids, and SimpleImageSelectorImpl holds the
 * chosen sticker URIs up to a limit, which the toolbar apply button returns as an EXTRA_STREAM
 * result. A tap in a non-free group opens an AskDialogFrag prompt instead of selecting. A positive
 * answer reaches installStickerGroup, which either runs loader 1003
 * (RemoteStickerCollectionLoader), with progress shown from sticky StickLoadProgressEvent posts,
 * or opens the group through RemoteResources. Selection, loader arguments and progress are saved
 * with the instance state and restored in onCreate. A ContentObserver on
 * SyncStickerService.CONTENT_URI keeps the toolbar spinner in step with sync, and intents with an
 * installed_pkg extra show the installed group's titles.
 */
package com.norvenia.stickers.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvenia.stickers.R;
import com.norvenia.stickers.data.RecentSticker;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.events.StickLoadProgressEvent;
import com.norvenia.stickers.fragments.AskDialogFrag;
import com.norvenia.stickers.fragments.StickersFragment;
import com.norvenia.stickers.loaders.PrepareImageLoader;
import com.norvenia.stickers.loaders.RemoteStickerCollectionLoader;
import com.norvenia.stickers.models.ImageSelector;
import com.norvenia.stickers.models.SimpleImageSelectorImpl;
import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.service.StickInstallReceiver;
import com.norvenia.stickers.sync.SyncStickerService;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.RemoteResources;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.Utils;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SticksCollection extends BaseActivity
        implements ImageSelector,
        LoaderManager.LoaderCallbacks<RemoteStickerCollectionLoader.Result> {

    /**
     * Null whenever no progress is on screen. showProgress creates it and dismissProgress nulls
     * it, and while it exists its max and progress are saved in onSaveInstanceState.
     */
    private ProgressDialog progressDialog;
    private TextView countView;
    private ContentObserver syncObserver;
    private Toolbar toolbar;
    private StickersGroup currentGroup;
    private SimpleImageSelectorImpl imageSelector;
    /**
     * Arguments of the current sticker load. They are kept so the loader can be re-attached after
     * recreation, and cleared when the load finishes, resets or is cancelled with back.
     */
    private Bundle stickerLoaderBundle;

    public void onImageSelectionChanged() {
    }

    /**
     * In a free group the URI is toggled at once and the toggle result is returned. For an
     * installed non-free group a buy confirmation is shown, otherwise an install prompt, and false
     * is returned. The URI travels in the dialog args and then the loader bundle, so it can be
     * toggled in onLoadFinished once the load succeeds.
     */
    @Override
    public boolean onImageSelected(Uri uri) {
        boolean result = false;
        if (currentGroup != null && uri != null) {
            if (currentGroup.isFree()) {
                result = imageSelector.toggleImage(uri);
            } else if (currentGroup.isInstalled(getApplicationContext())) {
                confirmAndBuy(uri, true);
            } else {
                askToInstall(uri);
            }
        }
        return result;
    }

    /**
     * The sticker grids have no camera cell.
     */
    @Override
    public boolean isCameraLaunched() {
        return false;
    }

    @Override
    public void launchCamera() {
    }

    public ArrayList<Uri> getSelectedUris() {
        return imageSelector.getSelectedImages();
    }

    @Override
    public boolean isSelected(Uri uri) {
        return imageSelector.isSelected(uri);
    }

    /**
     * Called from the selector callback on every selection change: refreshes the apply button,
     * then hides the StickersFragment drawer if that fragment is in the content frame.
     */
    public void refreshStickersFragment() {
        updateApplyButton();

        Fragment findFragmentById = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(findFragmentById instanceof StickersFragment)) {
            return;
        }

        final StickersFragment stickAllFrag = (StickersFragment) findFragmentById;

        stickAllFrag.hideDrawer();
    }

    public boolean isSelectionFull() {
        return imageSelector.isLimitReached();
    }

    /**
     * Shared by every AskDialogFrag.show call here. A positive answer goes to buyCurrentGroup or
     * loadCurrentGroup depending on the dialog mode, and both reach installStickerGroup.
     */
    private AskDialogFrag.PositiveClickListener positiveClickListener = new AskDialogFrag.PositiveClickListener() {
        @Override
        public void onPositive(Bundle args) {
            if (AskDialogFrag.isBuy(args)) {
                buyCurrentGroup(AskDialogFrag.getUri(args));
            } else {
                loadCurrentGroup(AskDialogFrag.getUri(args));
            }
            trackDownloadPrompt(true);
        }

        @Override
        public void onNegative(Bundle args) {
            trackDownloadPrompt(false);
        }

        @Override
        public void onNeutral(Bundle args) {
        }

        // Nothing is reported when no group is current.
        private void trackDownloadPrompt(boolean accept) {
            if (currentGroup == null) {
                return;
            }
            AnalyticsHelper.trackStickersGroupDownloadPrompt(currentGroup.name, accept);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stckr_stickers_screen);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.stckr_ic_back);
        toolbar.setTitle(R.string.stickers_title);
        toolbar.inflateMenu(R.menu.stckr_stickers);
        // The apply item uses an action view, so clicks are wired on that view and the count is
        // written to its text1 child.
        final MenuItem applyMenu = toolbar.getMenu().findItem(R.id.button_apply);
        if (applyMenu != null) {
            View view = MenuItemCompat.getActionView(applyMenu);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnSelectedImages(getSelectedUris());
                }
            });
            countView = (TextView) view.findViewById(android.R.id.text1);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ProgressBar progressBar = (ProgressBar) toolbar.findViewById(R.id.toolbar_progress_bar);

        // Before Lollipop the indeterminate drawable is wrapped and tinted through DrawableCompat
        // to get the themed colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable indeterminateDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(indeterminateDrawable, getResources().getColor(R.color.stckr_indeterminate_progress));
            progressBar.setIndeterminateDrawable(indeterminateDrawable);
        }

        // The initial visibility comes from the current sync state, and the observer below updates
        // it whenever the sync URI changes.
        progressBar.setVisibility(SyncStickerService.isSyncing(getApplicationContext()) ? View.VISIBLE : View.GONE);

        // The Handler is created on the main thread in onCreate, so onChange runs there and can
        // touch the progress bar.
        syncObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                progressBar.setVisibility(SyncStickerService.isSyncing(getApplicationContext()) ? View.VISIBLE : View.GONE);
            }
        };

        // Descendant URIs notify as well; the observer is unregistered in onDestroy.
        getContentResolver().registerContentObserver(SyncStickerService.CONTENT_URI, true, syncObserver);

        final int occupiedCount;

        if (getIntent() != null) {
            // Defaults to 0 when the extra is absent. It is passed with Utils.getMaxStickerCount
            // to the selector, whose isLimitReached answers isSelectionFull.
            occupiedCount = getIntent().getIntExtra("EXTRA_OCCUPIED_COUNT", 0);
        } else {
            occupiedCount = 0;
        }

        imageSelector = new SimpleImageSelectorImpl(getApplicationContext(), occupiedCount, Utils.getMaxStickerCount(this), new SimpleImageSelectorImpl.Callback() {
            @Override
            public void onSelectionChanged() {
                refreshStickersFragment();
            }
        });

        // The fragment is added only when the frame is empty, so after recreation the restored
        // fragment is kept rather than doubled.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            final StickersFragment stickAllFrag = new StickersFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, stickAllFrag, "StickerStripsFragment")
                    .commit();
        }

        // Mirrors onSaveInstanceState: the selection comes back, initLoader reconnects loader 1003
        // with the saved arguments, and the progress dialog is rebuilt with the saved values (max
        // defaults to 100).
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedImages")) {
                imageSelector.setSelectedImages(savedInstanceState.<Uri>getParcelableArrayList("selectedImages"));
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_STICKER_LOADER_BUNDLE")) {
                stickerLoaderBundle = savedInstanceState.getBundle("EXTRA_STICKER_LOADER_BUNDLE");
                getSupportLoaderManager().initLoader(1003, stickerLoaderBundle, this);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_PROGRESS_CURRENT")) {
                final int max = savedInstanceState.getInt("EXTRA_PROGRESS_MAX", 100);
                final int current = savedInstanceState.getInt("EXTRA_PROGRESS_CURRENT", 0);
                showProgress(max, current);
            }
        }

        updateApplyButton();

        AskDialogFrag.attachListener(this, positiveClickListener);

        SyncStickerService.startSync(this);

        // Only on first creation, so a recreated activity does not repeat the installed dialog or
        // re-enable the receiver.
        if (savedInstanceState == null) {
            handleInstalledPackage(getIntent());
            setReceiverEnabled(true);
        }
    }

    /**
     * DONT_KILL_APP keeps the process alive while the component state changes.
     */
    private void setReceiverEnabled(boolean enable) {
        ComponentName componentName = new ComponentName(this, StickInstallReceiver.class);
        getPackageManager().setComponentEnabledSetting(componentName, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("StickInstallReceiver", "SticksCollection.onNewIntent");
        handleInstalledPackage(intent);
    }

    /**
     * Every way of leaving through finish, including returnSelectedImages, disables the install
     * receiver again.
     */
    @Override
    public void finish() {
        super.finish();

        setReceiverEnabled(false);
    }

    private void handleInstalledPackage(Intent intent) {
        if (intent == null) {
            return;
        }
        String pkg = intent.getStringExtra("installed_pkg");
        // Only package names with the group prefix are handled. For example
        // "com.norvenia.stickers_group.cats" gives groupId "cats".
        if (pkg == null || !pkg.startsWith("com.norvenia.stickers_group.")) {
            return;
        }
        // Any Throwable from the title lookup or the dialog is printed and swallowed, so a bad
        // group cannot crash the screen.
        try {
            String groupId = pkg.replace("com.norvenia.stickers_group.", "");
            ArrayList<String> titles = new StickerCollectionSource(SticksCollection.this).getGroupTitles(groupId);
            // With no titles neither a dialog nor an analytics event is produced.
            if (titles == null || titles.isEmpty()) {
                return;
            }
            String message = TextUtils.join("\n", titles);

            new AlertDialog.Builder(SticksCollection.this, R.style.Theme_Stckr_Dialog)
                    .setTitle(R.string.stickers_installed)
                    .setMessage(message)
                    .setPositiveButton(R.string.stickers_dialog_ok, null)
                    .show();
            AnalyticsHelper.trackStickersGroupInstalled(groupId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The first back press closes an open drawer, and only when none was open does the activity go
     * back.
     */
    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(fragment instanceof StickersFragment) || !((StickersFragment) fragment).closeDrawerIfOpen()) {
            super.onBackPressed();
        }
    }

    /**
     * The guards allow calls before the toolbar and its menu exist. The item shows only with at
     * least one selection; with three selected URIs it is visible and the count reads "3".
     */
    public void updateApplyButton() {
        if (toolbar == null) {
            return;
        }
        final Menu menu = toolbar.getMenu();
        if (menu == null) {
            return;
        }
        final MenuItem applyItem = menu.findItem(R.id.button_apply);
        if (applyItem == null) {
            return;
        }

        applyItem.setVisible(getSelectedUris().size() > 0);

        if (countView != null) {
            countView.setText(Integer.toString(getSelectedUris().size()));
        }
    }

    /**
     * The list goes back under EXTRA_STREAM with RESULT_OK, and each URI is reported to analytics
     * after finish.
     */
    private void returnSelectedImages(ArrayList<Uri> uris) {
        Intent data = new Intent();
        data.putExtra(Intent.EXTRA_STREAM, uris);
        setResult(RESULT_OK, data);
        finish();
        for (Uri uri : uris) {
            AnalyticsHelper.trackStickerAdded(uri);
        }
    }

    /**
     * The keys match the restore in onCreate. The selection is written only when non-empty, and
     * progress only while a dialog exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (stickerLoaderBundle != null) {
            outState.putBundle("EXTRA_STICKER_LOADER_BUNDLE", stickerLoaderBundle);
        }
        if (imageSelector.getSelectedCount() > 0) {
            outState.putParcelableArrayList("selectedImages", imageSelector.getSelectedImages());
        }
        if (progressDialog != null) {
            outState.putInt("EXTRA_PROGRESS_MAX", progressDialog.getMax());
            outState.putInt("EXTRA_PROGRESS_CURRENT", progressDialog.getProgress());
        }
    }

    /**
     * The dialog is dismissed and dropped here; a recreated activity rebuilds it from the saved
     * progress.
     */
    @Override
    protected void onDestroy() {
        dismissProgress();
        if (syncObserver != null) {
            getContentResolver().unregisterContentObserver(syncObserver);
        }
        super.onDestroy();
    }

    public void setCurrentGroup(StickersGroup group) {
        this.currentGroup = group;
    }

    /**
     * Makes the group current. A free group needs nothing more; a non-free one gets the buy
     * confirmation if installed, else the install prompt, both with a null URI, so nothing is
     * selected after loading.
     */
    public void performGroupAction(StickersGroup group) {
        if (group == null) {
            Log.wtf("SticksCollection", "doGroupAction NULL stickersGroup");
            return;
        }

        if (group != currentGroup) {
            currentGroup = group;
        }

        if (!group.isFree()) {
            if (group.isInstalled(getApplicationContext())) {
                confirmAndBuy(null, true);
            } else {
                askToInstall(null);
            }
        }
    }

    private void buyCurrentGroup(Uri selected) {
        if (currentGroup == null) {
            Log.wtf("SticksCollection", "buyStickerGroup NULL stickersGroup");
            return;
        }

        buyStickerGroup(currentGroup, selected);
    }

    /**
     * Buy and install paths both end in installStickerGroup and differ only in the analytics event
     * they send.
     */
    private void buyStickerGroup(StickersGroup stickersGroup, final Uri selected) {
        if (stickersGroup == null) {
            Log.wtf("SticksCollection", "buyStickerGroup NULL stickersGroup");
            return;
        }

        installStickerGroup(stickersGroup, selected);
        AnalyticsHelper.trackStickersGroupBuyClick(stickersGroup.name);
    }

    private void loadCurrentGroup(Uri selected) {
        loadStickerGroup(currentGroup, selected);
    }

    private void loadStickerGroup(StickersGroup stickersGroup, Uri selected) {
        if (stickersGroup == null) {
            Log.wtf("SticksCollection", "loadStickerGroup NULL stickersGroup");
            return;
        }

        installStickerGroup(stickersGroup, selected);
        AnalyticsHelper.trackStickersGroupInstallClick(stickersGroup.name);
    }

    /**
     * The local download runs only when the paid feature is enabled and the group is paid;
     * otherwise the group is opened through RemoteResources, and a missing handler is reported as
     * a long toast with the exception message.
     */
    private void installStickerGroup(StickersGroup stickersGroup, final Uri selected) {
        if (stickersGroup == null) {
            Log.wtf("SticksCollection", "installStickerGroup NULL stickersGroup");
            return;
        }

        // if it is paid group and paid feature enable download locally
        if (StickSettings.isPaidEnabled(getApplicationContext()) && stickersGroup.isPaid()) {
            startStickerLoader(stickersGroup.uris, selected);
            AnalyticsHelper.trackInstallPaidUpStickersClick(stickersGroup.name);
        } else {
            try {
                RemoteResources.openGroup(this, stickersGroup);
            } catch (ActivityNotFoundException e) {
                Utils.makeToast(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * restartLoader drops any running load with id 1003 and starts a new one with these arguments,
     * which are kept for saving.
     */
    private void startStickerLoader(ArrayList<Uri> uris, Uri selected) {
        stickerLoaderBundle = new Bundle();
        stickerLoaderBundle.putParcelableArrayList("load_uris", uris);
        stickerLoaderBundle.putParcelable("selected_uri", selected);
        getSupportLoaderManager().restartLoader(1003, stickerLoaderBundle, this);
    }

    /**
     * Events are received only between onStart and onStop. Because handle is sticky, the latest
     * progress posted while stopped arrives on register.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The sticky event is removed at once so the same progress is not replayed at the next
     * registration, and it is ignored once the activity is destroyed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(StickLoadProgressEvent event) {
        EventBus.getDefault().removeStickyEvent(StickLoadProgressEvent.class);

        if (Utils.isActivityDestroyed(this)) {
            return;
        }

        showProgress(event.max, event.current);
    }

    /**
     * The max is set only when the dialog is created, and later calls change only the progress.
     * With max 10, current 4 shows 4/10, and current 10 or more dismisses the dialog.
     */
    private void showProgress(int max, int current) {
        if (progressDialog == null) {
            // Before Lollipop the dialog gets a themed context wrapper.
            progressDialog = new ProgressDialog(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? this : new ContextThemeWrapper(this, R.style.Theme_Main_ProgressDialog));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(max);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back cancels the running AsyncTaskLoader, destroys loader 1003 and closes
                    // the dialog, since the dialog itself is not cancelable.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Loader loader = getSupportLoaderManager().getLoader(1003);
                        if (loader instanceof AsyncTaskLoader) {
                            stickerLoaderBundle = null;
                            ((AsyncTaskLoader) loader).cancelLoad();
                        }
                        getSupportLoaderManager().destroyLoader(1003);
                        dismissProgress();
                    }
                    return false;
                }
            });
        }
        if (current >= max) {
            dismissProgress();
        } else {
            progressDialog.setProgress(current);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                // apply the progress again once the dialog is shown
                progressDialog.setProgress(current);
            }
        }
    }

    /**
     * Nulling the field makes the next showProgress build a new dialog that takes the new max.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public Loader<RemoteStickerCollectionLoader.Result> onCreateLoader(int id, Bundle args) {
        // args holds load_uris and the optional selected_uri from startStickerLoader or the
        // restored state.
        return new RemoteStickerCollectionLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<RemoteStickerCollectionLoader.Result> loader,
                               RemoteStickerCollectionLoader.Result data) {
        // A null result or a finishing activity is ignored, and the dialog and arguments are left
        // as they are.
        if (isFinishing() || data == null) {
            return;
        }

        dismissProgress();
        stickerLoaderBundle = null;

        // A load cancelled through the back key reports an InterruptedException and shows no
        // toast.
        if (data.error instanceof InterruptedException) {
            // loading canceled
            return;
        }

        if (data.error != null) {
            Log.e("SticksCollection", "onLoadFinished: Error. Show toast", data.error);
            // Checked in order: no connection, then missing file or timeout, then free space below
            // 2000000 per Storage.getAvailableSpace, otherwise a generic error.
            boolean insufficientStorage = Storage.getAvailableSpace() < 2000000L;
            // For example, a FileNotFoundException while space is low still yields
            // request_timeout, because the space check comes later in the chain.
            int resId = data.error instanceof PrepareImageLoader.NoInternetException ? R.string.no_connection
                    : data.error instanceof FileNotFoundException || data.error instanceof SocketTimeoutException ? R.string.request_timeout
                    : insufficientStorage ? R.string.no_free_space
                    : R.string.error_no_image;

            Utils.showResToastIfNew(this, resId, Toast.LENGTH_LONG);
        } else if (data.selectedUri != null) {
            imageSelector.toggleImage(data.selectedUri);
            new RecentSticker(this).add(data.selectedUri);
        }
    }

    @Override
    public void onLoaderReset(Loader<RemoteStickerCollectionLoader.Result> loader) {
        // Reset clears the same state as a finished load, so nothing is saved for a loader that is
        // gone.
        dismissProgress();
        stickerLoaderBundle = null;
    }

    /**
     * With buy true the confirmation dialog opens in buy mode, and with false the purchase path
     * runs straight away.
     */
    public void confirmAndBuy(Uri uri, boolean buy) {
        if (buy) {
            AskDialogFrag.show(this, true, uri, positiveClickListener);
        } else {
            buyCurrentGroup(uri);
        }
    }

    /**
     * Install-mode prompt; its positive answer goes to loadCurrentGroup with this URI.
     */
    public void askToInstall(Uri uri) {
        AskDialogFrag.show(this, false, uri, positiveClickListener);
    }

}
