/*
 * Shows a processed result image in a sticker collage editor and drives the host toolbar, the
 * add-actions popup and analytics around it. Arguments built by createArguments are read in
 * onCreateView, giving the template, image URI, tracking info and face flag. onViewCreated then
 * seeds the GIF and effects flags from settings, sets up the collage either for ResultActivity or
 * as a read-only view, and starts a loader. When the loader reports which postprocessing kinds are
 * available, the two flags are corrected and the add-actions menu and editor state are refreshed.
 * The flags survive recreation through saved state, and the toolbar items show only while an image
 * is loaded and no sticker is focused.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.StringSignature;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.loaders.PostprocessingCheckerLoader;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.Postprocessing.Kind;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.fragments.AbsEditorFragment;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.IAsyncImageLoader;

import icepick.State;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the text listener so that added text is tracked, and receives loader results as a
 * pair whose second element is the set of available postprocessing kinds.
 */
public class ResultFragment extends AbsEditorFragment implements PlusEditor.OnTextAddRemovedListener, LoaderManager.LoaderCallbacks<Pair<Cursor, Set<Postprocessing.Kind>>> {
    public static final String TAG = Utils.getClassTag(ResultFragment.class);

    /**
     * Static, so every instance in the process shares it; it holds the task id for which the add
     * popup last actually appeared, starting at -1.
     */
    public static int lastTaskId = -1;

    private CollageView collageView;

    /**
     * Set by markSuppressAnalytics and consulted by onPageClosed, which clears it after one close;
     * resetSuppressAnalytics also clears it.
     */
    private boolean suppressAnalytics = false;
    private boolean isGif;
    private boolean faceFound;

    /**
     * Restored from saved state after recreation; set from settings only on a fresh start and
     * later overwritten when the loader's result differs.
     */
    @State
    protected boolean mHasPostprocessingGif;
    @State
    protected boolean mHasPostprocessingNeuro;

    private Popups popups;
    private TemplateModel template;

    private EditPanel.EditorToolbar editorToolbar;

    /**
     * Gives Glide a cache signature built from the tracking info, so images with different
     * tracking info are cached apart; with no tracking info, no key is supplied.
     */
    protected class ExtendedAsyncImageLoader extends AsyncImageLoader {
        public ExtendedAsyncImageLoader() {
            super();
        }

        @Override
        protected Key createKey(Uri imageUri) {
            return trackingInfo == null ? null : new StringSignature(trackingInfo);
        }
    }

    /**
     * Fixed loader id, used both to start the loader and to recognise its callbacks.
     */
    private final int loaderId = 1072204570;
    /**
     * Every toolbar item tap is treated as Done, whichever item was tapped.
     */
    private final Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ResultFragment.this.onDoneClicked();
            return false;
        }
    };

    /**
     * Opening a submenu is also treated as Done; closing a menu needs no action.
     */
    private final MenuPresenter.Callback menuPresenterCallback = new MenuPresenter.Callback() {
        @Override
        public void onCloseMenu(MenuBuilder menu, boolean b) {
        }

        @Override
        public boolean onOpenSubMenu(MenuBuilder menu) {
            ResultFragment.this.onDoneClicked();
            return false;
        }
    };

    /**
     * Cached from the arguments in onCreateView; until then getTrackingInfo reads the arguments
     * directly.
     */
    private String trackingInfo;

    /**
     * The keys here must match those read in onCreateView, onViewCreated, onImageLoadFailed and
     * getTrackingInfo; a non-null collage bundle stops onViewCreated from adding the template's
     * text stickers.
     */
    protected static Bundle createArguments(double sessionId, TemplateModel templateModel, Uri resultImageUri, String trackingInfo, Bundle collageBundle, boolean faceFound) {
        Bundle args = new Bundle();
        args.putDouble("session_id", sessionId);
        args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, templateModel);
        args.putParcelable("EXTRA_IMAGE_URI", resultImageUri);
        args.putString("result_tracking_info", trackingInfo);
        args.putParcelable("EXTRA_COLLAGE", collageBundle);
        args.putBoolean("result_face_found", faceFound);

        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        template = getArguments().getParcelable(TemplateModel.SIMPLE_CLASS_NAME);
        this.trackingInfo = getTrackingInfo();
        // The image URI must be present, because toString is called on it next.
        Uri imageUri = getArguments().getParcelable("EXTRA_IMAGE_URI");

        // The extension is taken from the URI string, so .../result.gif sets isGif; a URI with no
        // recognisable extension gives an empty string and isGif stays false.
        String extension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
        isGif = "gif".equals(extension);

        faceFound = getArguments().getBoolean("result_face_found");

        // Registers this fragment so that onTextAdded receives text additions for analytics.
        getPlusEditor().setOnTextAddRemovedListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();

        // Only a fresh start reads settings; after recreation the flags come back from saved
        // state, keeping any correction the loader made.
        if (savedInstanceState == null) {
            mHasPostprocessingGif = !Utils.isEmptyArray(Settings.getPostprocessingTabs(getContext(), Kind.GIF, faceFound));
            mHasPostprocessingNeuro = !Utils.isEmptyArray(Settings.getPostprocessingTabs(getContext(), Kind.EFFECTS, faceFound));
        }

        this.collageView = getCollageView();

        popups = getPlusEditor().getPopups();
        // Depends on the flags set just above, so it must run after them.
        updateAddActionsMenu();

        boolean firstTimeOpened = false;
        // ResultActivity gets an editable, zoomable result; any other host gets a read-only view
        // with stickers, zoom, shadow, plus control and bottom panel turned off.
        if (activity instanceof ResultActivity) {
            collageView.setSupportZoom(true);
            // show popups only once per task
            if (!shouldSkipAddActions() && savedInstanceState == null) {
                final int taskId = activity.getTaskId();
                // Example: the first open in task 12 finds lastTaskId -1 and schedules the popup,
                // which then stores 12 once shown; reopening in task 12 skips it.
                if (taskId != lastTaskId) {
                    firstTimeOpened = true;
                    collageView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The one-second delay can outlive the fragment, so the callback
                            // checks that it is alive, resumed and not behind a dialog. lastTaskId
                            // is updated only when the popup shows, so a blocked attempt is tried
                            // again on the next open.
                            boolean isPopupAllowed = !Utils.isFragmentDestroyed(ResultFragment.this) && isResumed() && !isDialogShowing();
                            if (isPopupAllowed && popups != null) {
                                popups.showTemporarily();
                                lastTaskId = taskId;
                             }
                        }
                    }, 1000);
                }
            }

            // The window is set not to adjust for the soft keyboard; configureResultActivity
            // applies the same mode.
            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }

            // This cast works only because the ResultActivity checked above is also a
            // ToolbarActivity.
            ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
            if (Utils.isContextAvailable(activity)) {
                toolbarActivity.setAdsShown(true);
            }
        } else {
            collageView.setStickersEnabled(false);
            collageView.setSupportZoom(false);

            View shadow = view.findViewById(com.norvenia.stickers.R.id.shadow);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }

            PlusControl plusControl = getPlusEditor().getPlusControl();
            if (plusControl != null) {
                plusControl.setVisibility(View.GONE);
            }

            View bottomPanel = view.findViewById(com.norvenia.emoselfie.R.id.bottom_panel);
            if(bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }

        }

        // Template text stickers are added only on a fresh start with no collage argument, so
        // recreation or a passed-in collage does not add them again.
        if (savedInstanceState == null && getArguments().getBundle("EXTRA_COLLAGE") == null && template instanceof CompositionModel) {
            if (((CompositionModel) template).hasTextModels()) {
                collageView.addStickersFromBundles(((CompositionModel) template).textModels);
                AnalyticsEvent.compositionAddText(((CompositionModel) template).id, ((CompositionModel) template).templateModels.size());
                // The tip waits 4000 ms when the popup was scheduled for 1000 ms, placing it after
                // the popup; otherwise it waits 1000 ms.
                collageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isFragmentDestroyed(ResultFragment.this)) {
                            return;
                        }
                        Utils.showToast(activity, R.string.mixes_tap_text_to_edit, Utils.ToastType.TIP);
                    }
                }, firstTimeOpened ? 4000 : 1000);
            }
        }

        // Starts or reconnects the availability loader; its result arrives in onLoadFinished and
        // may change the flags set above.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * Picks the popup menu from the flags: without GIF it uses the effects-only menu, otherwise
     * without effects the animate-only menu, otherwise the full menu. Both flags false never
     * reaches this choice, because shouldSkipAddActions is then true.
     */
    private void updateAddActionsMenu() {
        if (popups != null) {
            if (shouldSkipAddActions()) {
                popups.hideAddPopup();
            } else {
                boolean onlyNeuro = !mHasPostprocessingGif;
                boolean onlyGif = !mHasPostprocessingNeuro;

                int menuId = onlyNeuro ? R.menu.result_add_actions_neuro_only : onlyGif ? R.menu.result_add_actions_animate_only : R.menu.result_add_actions;
                popups.inflateMenu(menuId);
            }
        }
    }

    /**
     * Falls back to the arguments when the field is still null, as when onAttach runs before
     * onCreateView.
     */
    private String getTemplateTitle() {
        if (template == null) {
            template = getArguments().getParcelable(TemplateModel.SIMPLE_CLASS_NAME);
        }
        return LocalizedString.getLocalized(getContext(), template.title);
    }

    @Override
    protected boolean shouldSkipAddActions() {
        // Example: a GIF result skips regardless of the flags, a still image with both flags false
        // also skips, and a still image with either flag true shows the actions.
        return isGif || (!mHasPostprocessingNeuro && !mHasPostprocessingGif);
    }

    @Override
    protected void trackPageOpened() {
        AnalyticsHelper.pageOpened(template.legacyId, 0);
    }

    @Override
    public void onResultStart() {
        AnalyticsEvent.resultScreenShown(template.legacyId);
    }

    @Override
    public void onTextAdded() {
        AnalyticsEvent.textAddStart(template.legacyId);
    }

    @Override
    protected void onMenuAction(int resId) {
        // Only the two postprocessing entries are handled here: the id picks GIF or EFFECTS, and
        // the activity opens the matching screen. All other ids go to the base editor.
        if (resId == R.id.add_neuro || resId == R.id.add_gif) {
            Kind kind = resId == R.id.add_gif ? Kind.GIF : Kind.EFFECTS;
            FragmentActivity activity = getActivity();
            if (activity instanceof ResultActivity && !Utils.isFragmentDestroyed(this)) {
                AnalyticsEvent.postprocessingButtonTapped(template.legacyId, kind.name().toLowerCase(), getTrackingInfo());
                ((ResultActivity) activity).openPostprocessing(kind);
            }
        } else {
            super.onMenuAction(resId);
        }
    }

    @Override
    protected void markSuppressAnalytics() {
        suppressAnalytics = true;
    }

    @Override
    protected void onPageClosed(int swipesCount) {
        // Suppression covers one close only; the flag is cleared whether or not the event was
        // sent.
        if (!suppressAnalytics) {
            AnalyticsEvent.resultClosed(template.legacyId, 0, swipesCount);
        }

        suppressAnalytics = false;
    }

    @Override
    protected void resetSuppressAnalytics() {
        // Clearing suppression is paired with reporting that the editor opened.
        suppressAnalytics = false;
        AnalyticsEvent.editorOpened(template.legacyId);
    }

    @Override
    public void onAttach(Context context) {
        // Configured at attach and again once the activity is created; at attach time the template
        // may still be null, so the title is set only when it is known.
        super.onAttach(context);
        configureResultActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureResultActivity();
    }

    private void configureResultActivity() {
        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }

            ResultActivity resultActivity = (ResultActivity) activity;
            // Starts from an empty toolbar menu; refreshResultMenu inflates the result menu once
            // the image has loaded.
            resultActivity.clearToolbarMenu();
            if (template != null) {
                resultActivity.setTitleText(getTemplateTitle());
            }
            resultActivity.setBackNavigation();

            if (Utils.isContextAvailable(resultActivity)) {
                resultActivity.setAdsShown(true);
            }

            // Both listeners send item taps and submenu opens to onDoneClicked.
            resultActivity.setToolbarMenuItemClickListener(menuItemClickListener);
            resultActivity.setMenuPresenterCallback(menuPresenterCallback);
        }
    }

    @Override
    protected void onImageLoaded(Uri imageUri, StickerDrawable drawable) {
        refreshResultMenu();
    }

    @Override
    protected void onImageLoadFailed(Uri imageUri, Exception e) {
        // Posts the failure on the event bus under the session id, choosing ExternalStorageAbsent
        // when external storage is unavailable. The refresh after it clears the toolbar menu while
        // no drawable is shown.
        double sessionId = getArguments().getDouble("session_id");
        EventBus.getDefault().post(new ProcessingErrorEvent(sessionId, Utils.isExternalStorageAvailable()
                ? new CouldNotOpenImageException()
                : new ExternalStorageAbsent()));

        refreshResultMenu();
    }

    /**
     * Prefers the cached field, then the arguments, and returns null when neither exists.
     */
    public String getTrackingInfo() {
        return trackingInfo != null
                ? trackingInfo
                : getArguments() == null ? null : getArguments().getString("result_tracking_info");
    }

    /**
     * With no drawable in the collage the toolbar menu is cleared; otherwise the result menu is
     * requested visible, subject to setResultMenuVisible's own checks. A null collageView takes
     * the show branch.
     */
    protected void refreshResultMenu() {
        if (Utils.isFragmentDestroyed(this)) return;

        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            ResultActivity resultActivity = ((ResultActivity) activity);
            if (collageView != null && collageView.getImageDrawable() == null) {
                resultActivity.clearToolbarMenu();
            } else {
                setResultMenuVisible(true);
            }
        }
    }

    public void setResultMenuVisible(boolean visible) {
        if (Utils.isFragmentDestroyed(this)) return;

        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            // A request to show is turned into hide while a sticker is focused or the collage view
            // is absent.
            visible = visible && collageView != null && collageView.getFocusedSticker() == null;

            ResultActivity resultActivity = (ResultActivity) activity;
            Menu resultMenu = resultActivity.getToolbarMenu();
            // An empty or missing menu is inflated only when items must be shown; hiding with no
            // menu has nothing to change, so it returns.
            if (resultMenu == null || resultMenu.size() <= 0) {
                if (visible) {
                    resultActivity.inflateToolbarMenu(R.menu.result);
                    resultMenu = resultActivity.getToolbarMenu();
                } else {
                    return;
                }
            }

            if (resultMenu != null) {
                MenuItem menuItem = resultMenu.findItem(R.id.download);
                if (menuItem != null) {
                    menuItem.setVisible(visible);
                }

                menuItem = resultMenu.findItem(R.id.menu_share);
                if (menuItem != null) {
                    menuItem.setVisible(visible);
                }

                menuItem = resultMenu.findItem(R.id.favorite);
                if (menuItem != null) {
                    // Favorite stays hidden for compositions even when download and share are
                    // shown.
                    boolean isComposition = template instanceof CompositionModel;
                    menuItem.setVisible(visible && !isComposition);
                }
            }
        }
    }

    /**
     * Created once and reused. setTitle shows the edit title and a close icon and hides the result
     * menu; clearTitle restores the template title, back navigation and the menu. Both ignore
     * calls once the fragment is destroyed or when the host is not ResultActivity.
     */
    @Override
    protected EditPanel.EditorToolbar getEditorToolbar() {
        if (editorToolbar == null) {
            editorToolbar = new EditPanel.EditorToolbar() {
                @Override
                public void setTitle(int title) {
                    if (Utils.isFragmentDestroyed(ResultFragment.this) || !(getActivity() instanceof ResultActivity)) {
                        return;
                    }
                    ResultActivity activity = (ResultActivity) getActivity();
                    activity.setTitleRes(title);
                    activity.setNavigationIcon(com.norvenia.stickers.R.drawable.stckr_ic_close, closeListener);
                    setResultMenuVisible(false);
                }

                @Override
                public void clearTitle() {
                    if (Utils.isFragmentDestroyed(ResultFragment.this) || !(getActivity() instanceof ResultActivity)) {
                        return;
                    }
                    ResultActivity activity = (ResultActivity) getActivity();
                    activity.setTitleText(getTemplateTitle());
                    activity.setBackNavigation();
                    setResultMenuVisible(true);
                }

                @Override
                public void setVisibility(int visibility) {
                }

                // This field is initialised when the anonymous toolbar is built, so closeListener
                // already exists before setTitle can pass it.
                View.OnClickListener closeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!Utils.isFragmentDestroyed(ResultFragment.this)) {
                            ResultFragment.this.onCloseClicked();
                        }
                    }
                };
            };
        }
        return editorToolbar;
    }

    @Override
    protected IAsyncImageLoader createImageLoader() {
        return new ExtendedAsyncImageLoader();
    }


    /**
     * Removes the collage image and clears any Glide request bound to the view.
     */
    public void clearImage() {
        if (collageView != null) {
            collageView.setImageUri(null);
            Glide.clear(collageView);
        }
    }

    @Override
    public Loader<Pair<Cursor, Set<Kind>>> onCreateLoader(int id, Bundle args) {
        // Returns null for any other id or once the fragment is destroyed; the loader is given the
        // face flag.
        return !Utils.isFragmentDestroyed(this) && id == loaderId ? new PostprocessingCheckerLoader(
                getContext(), faceFound) : null;
    }

    @Override
    public void onLoadFinished(Loader<Pair<Cursor, Set<Kind>>> loader, Pair<Cursor, Set<Kind>> data) {
        Activity activity = getActivity();

        // The loaded event is skipped when an interstitial was shown for an interstitial launch,
        // or when the result was already tracked; tracking is reset in every case.
        AdType adActionType = activity.getIntent().getParcelableExtra(AdType.EXTRA);
        if (!(AnalyticsEvent.interstitialShown && adActionType == AdType.INTERSTITIAL) && !AnalyticsEvent.resultTracked) {
            AnalyticsEvent.resultLoaded(template.legacyId);
        }
        AnalyticsEvent.resetResultTracking();

        // The analytics above run before this check, so they happen even for a destroyed fragment.
        if (Utils.isFragmentDestroyed(this)) return;

        // The flags are rewritten, and the menu and editor refreshed, only when the loader's set
        // differs from them. Example: both flags true and the set {EFFECTS} turn GIF off, so the
        // effects-only menu is inflated.
        if (loader != null && loader.getId() == loaderId && data != null && data.second != null) {
            // the kinds that we are interested in and that are available to this face.
            if (mHasPostprocessingNeuro != (data.second.contains(Postprocessing.Kind.EFFECTS))
                    || mHasPostprocessingGif != (data.second.contains(Postprocessing.Kind.GIF))) {

                mHasPostprocessingNeuro = data.second.contains(Postprocessing.Kind.EFFECTS);
                mHasPostprocessingGif = data.second.contains(Postprocessing.Kind.GIF);

                updateAddActionsMenu();
                super.refreshEditorState();
            }
        }
    }

    /**
     * The loader's data is never stored, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader<Pair<Cursor, Set<Kind>>> loader) {}
}
