/*
 * Shows a template's preview in a collapsing header above a tabbed pager of photo sources, and
 * turns a photo from the camera, the system picker or the recent list into CropNRotateModel items.
 * Single-photo templates go straight to CropNRotateActivity; multi-photo templates collect items
 * in PhotoMultiListFragment until the next button or the done item sends them on. Each source
 * first records a pending selection in Icepick state, so onCreate can replay it after recreation,
 * and starts a background upload through CacheAndUpload. Selections in the recent page and in the
 * list drive a toolbar action mode, and updateMenuItems keeps that mode, the button and the menu
 * items in step. Composition templates add likes, info, report and delete actions backed by
 * RestClient calls.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.CustomBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.crash.FirebaseCrash;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.activities.CompositionInfoActivity;
import com.norvenia.neuro.activities.CompositionLoginActivity;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.controls.ViewUtils;
import com.norvenia.neuro.events.MixLikeEvent;
import com.norvenia.neuro.fragment.DeleteDialogFragment;
import com.norvenia.neuro.loader.FeedLoader;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.neuro.utils.Constants;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.adapters.PhotoChooserPageAdapter;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.controls.ToolbarActionMode;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingCompositionLayout;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingImageLayout;
import com.norvenia.photolab.controls.coordinatorlayout.PhotoChooserFabBehaviorBase;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.exceptions.CameraAppNotFoundException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.exceptions.GalleryAppNotFoundException;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoMultiListFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.loaders.EmailNotificationsLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.CacheRecentCheckerService;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.services.RemoteRecentCheckerService;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.LicensingHelper;
import com.norvenia.photolab.utils.Market;
import com.norvenia.photolab.utils.MediaFileScanner;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.DisplayDimension;

import icepick.State;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity for choose photo from gallery, camera and last used list.
 */
public class NewPhotoChooserActivity extends UploaderSensitiveActivity implements View.OnClickListener {
    public static final String TAG = Utils.getClassTag(NewPhotoChooserActivity.class);
    /**
     * Blocks new picker launches from the moment a camera or gallery activity is started until
     * onActivityResult unblocks it; canStartPicking consults it, so rapid taps do not open two
     * pickers at once.
     */
    private final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    /**
     * Watches the external images store on the main looper; each change, while the activity is
     * alive, starts FaceFinderService for the changed URI, or for null when only the older
     * one-argument callback fires.
     */
    private final ContentObserver mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            // Routes the older callback into the two-argument form with no URI, so both paths run
            // the same code.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this)) return;
            FaceFinderService.startFaceFinder(NewPhotoChooserActivity.this, uri);
        }
    };
    /**
     * Created in onCreate only on the Play market build with billing available, and destroyed and
     * dropped in onDestroy.
     */
    private LicensingHelper licensingHelper = null;
    private TemplateModel model;
    /**
     * Equals model instanceof CompositionModel; it picks the container layout, the collapsing
     * layout subclass and the composition-only header behavior.
     */
    private boolean isCompositionMode;
    private TabLayout tabLayout;
    private ViewPager tabPager;
    private ImageView tabArrow;
    private PhotoChooserPageAdapter pageAdapter;
    /**
     * True only until onAlbumsToggled runs once after a fresh start; while true, that method may
     * move the pager to the computed tab.
     */
    private boolean firstLaunch;
    private AlbumPicker albumPicker;
    private android.support.design.widget.FloatingActionButton nextFab;

    // Toolbar
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    /**
     * Original scroll flags of the collapsing toolbar, kept so onResume can restore them after
     * zeroing them while storage permission is missing.
     */
    private int toolbarScrollFlags;
    private CoordinatorLayout coordinatorLayout2;
    /**
     * Height in pixels of the preview area, derived in onCreate; the header height is this plus
     * the toolbar height.
     */
    private int previewSize;

    // Action toolbar
    private com.norvenia.photolab.controls.Toolbar actionToolbar;
    /**
     * Non-null only while the selection action mode is shown; onDestroyActionMode clears it, which
     * lets showActionMode create a new one.
     */
    private android.support.v7.view.ActionMode actionMode;

    /**
     * Shows and hides the next button; taken from the button's layout behavior when that is a
     * PhotoChooserFabBehaviorBase, otherwise a plain new instance.
     */
    private PhotoChooserFabBehaviorBase fabBehavior;
    /**
     * Outside listener stored by the overridden setToolbarMenuItemClickListener; the combined
     * listener installed in inflateToolbarMenu asks it first.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener;

    // Favorites
    private volatile Boolean favorite;
    private MenuItem favoriteItem;
    /**
     * Lazily created by getDbHelper, which is called from both background and main threads.
     */
    private volatile DbHelper dbHelper;
    /**
     * Reloads the favorite flag whenever the template table changes. The query runs on
     * Utils.serialExecutor, so it is ordered with the favorite toggle task on the same executor,
     * and the menu item is redrawn only when the value differs from the cached one.
     */
    private final ContentObserver favoriteObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this) || model == null)
                return;
            // Captured on the main thread so the background query does not read the model field
            // later.
            final long templateId = model.id;

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return work(params);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    apply(result);
                }

                protected Boolean work(Void... params) {
                    // Returning null here makes apply do nothing.
                    if (isCancelled() || Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                        return null;
                    return getDbHelper().isFavorite(templateId);
                }

                protected void apply(Boolean result) {
                    if (result == null || isCancelled() || Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                        return;
                    // A null old value counts as a change, so the first load updates the item.
                    Boolean old = favorite;
                    if (old == null || old != result) {
                        favorite = result;
                        updateFavoriteItem();
                    }
                }

            }.executeOnExecutor(Utils.serialExecutor);
        }
    };

    /**
     * Callback for the action mode shown while photos are selected: it tints the status bar,
     * offers a delete item, and on exit clears every selection and restores the status bar color.
     */
    private android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Status bar color can only be set on Lollipop and later; onDestroyActionMode puts
            // back the primary dark color.
            if (Utils.hasLollipop()) {
                getWindow().setStatusBarColor(
                        ResourcesCompat.getColor(getResources(), R.color.colorContextModeStatus, null));
            }

            MenuInflater inflater = mode.getMenuInflater();
            menu.clear();
            inflater.inflate(R.menu.new_photochooser_contextual, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            switch (item.getItemId()) {
                case R.id.delete: {
                    // Recent photos selected on the current page take priority; only when none are
                    // selected does delete remove the selected items from the multi-photo list.
                    PhotoChooserImageFragment ifragment = getCurrentImageFragment();
                    if (ifragment != null && ifragment.hasSelectedRecent()) {
                        ifragment.removeSelectedRecent(model.title);
                    } else {
                        PhotoMultiListFragment mfragment = getMultiListFragment();
                        if (mfragment != null)
                            mfragment.removeSelectedPhotos();
                    }
                    // Clears selections everywhere and calls updateMenuItems, which finishes this
                    // action mode once nothing is selected.
                    resetFragments(null);
                    handled = true;
                } break;
                default:
                    break;
            }
            return handled;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // nothing needs to be updated
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared before resetFragments runs, so the following updateMenuItems can open a
            // fresh action mode later.
            actionMode = null;
            resetFragments(null);
            if (Utils.hasLollipop()) {
                getWindow().setStatusBarColor(
                        ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
            }
        }
    };

    /**
     * Chooses the portrait-only subclass when the app is locked to portrait and puts the template
     * in as a parcelable extra, which onCreate reads back.
     */
    public static Intent createLaunchIntent(Context context, TemplateModel template) {
        Intent intent = new Intent(context, Utils.isPortraitLocked(context)
                ? NewPhotoChooserActivityPortrait.class : NewPhotoChooserActivity.class);
        intent.putExtra(TemplateModel.SIMPLE_CLASS_NAME, template);
        return intent;
    }

    /**
     * The from_deep_link extra makes getSupportParentActivityIntent return the parent intent instead of null.
     */
    public static Intent createDeepLinkIntent(Context context, TemplateModel template) {
        Intent intent = createLaunchIntent(context, template);
        intent.putExtra("from_deep_link", true);
        return intent;
    }

    @Override
    protected int getBaseContentLayoutRes() {
        return 0;
    }

    @Override
    protected int getContainerLayoutRes() {
        // The composition layout holds a CollapsingCompositionLayout and the other a
        // CollapsingImageLayout; onCreate casts the collapsing toolbar to one of them by the same
        // flag.
        return isCompositionMode ? R.layout.photo_chooser_new_composition_activity_content
                : R.layout.photo_chooser_activity_content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // In landscape on Lollipop and later, window enter and shared element transitions are
        // turned off before any content is set up.
        boolean landscape = getResources().getBoolean(R.bool.landscape);
        if (landscape && Utils.hasLollipop()) {
            Window window = getWindow();
            window.setEnterTransition(null);
            window.setSharedElementEnterTransition(null);
            window.setSharedElementsUseOverlay(false);
            window.setAllowEnterTransitionOverlap(false);
        }
        // The class loader is set before the TemplateModel parcelable, possibly a
        // CompositionModel, is read. Saved state wins over the intent, so a recreated activity
        // keeps the model it stored in onSaveInstanceState; a first launch needs the extra to be
        // present.
        Utils.setIntentClassLoader(this, getIntent(), savedInstanceState);
        model = savedInstanceState != null
                ? (TemplateModel) savedInstanceState.getParcelable(TemplateModel.SIMPLE_CLASS_NAME)
                : (TemplateModel) getIntent().getExtras().getParcelable(TemplateModel.SIMPLE_CLASS_NAME);
        // Set before super.onCreate, so getContainerLayoutRes returns the matching layout whenever
        // it is called from then on.
        isCompositionMode = model instanceof CompositionModel;

        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        firstLaunch = savedInstanceState == null;

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        coordinatorLayout2 = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        // Read once from the inflated layout; onResume restores these flags after zeroing them for
        // the missing-permission state.
        toolbarScrollFlags = ((AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams()).getScrollFlags();
        actionToolbar = (com.norvenia.photolab.controls.Toolbar) findViewById(R.id.action_toolbar);

        // The default side comes from a dimension resource. For compositions the side fits the
        // picture into the screen area above the bottom panel, which grows by 64 dp while write
        // storage permission is missing and also loses the selected-preview strip height for
        // multi-photo templates.
        float side = resources.getDimensionPixelSize(R.dimen.photo_chooser_preview_side_size);
        if (model instanceof CompositionModel) {
            float aspectRatio = ((CompositionModel) model).aspect;
            if (isCompositionMode) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                int panelHeight = resources.getDimensionPixelOffset(R.dimen.mix_new_chooser_panel_height)
                        + (!PermissionHelper.hasWriteStoragePermission(this) ? com.norvenia.stickers.utils.Utils.dpToPx(64) : 0);

                // Example: a 1080 by 1920 screen with a 200 px panel and one photo gives 1080 /
                // 1720 ≈ 0.63.
                float screenAspectRatio = (float) width / (height - ((isMultiple()
                        ? resources.getDimensionPixelOffset(R.dimen.selected_preview_container_side_size)
                        : 0) + panelHeight));
                float minSize = Math.min(width, height);

                // Dividing by the larger ratio lets the tighter dimension limit the preview:
                // aspect 1 gives 1080 / 1 = 1080, while a tall aspect of 0.5 is replaced by 0.63,
                // giving 1080 / 0.63 ≈ 1720, which fills the height above the panel.
                side = minSize / Math.max(aspectRatio, screenAspectRatio);
            } else {
                side = Math.min(DisplayDimension.shorterSide / aspectRatio, side);
            }
        }
        previewSize = (int) side;

        // In landscape, toolbar height changes during the first two seconds also collapse the
        // header; a zero start time turns this off in portrait.
        final long startTime = landscape ? SystemClock.uptimeMillis() + 2000 : 0;

        // The superclass toolbar is the size-aware subclass; its height changes resize the header
        // so its height stays toolbar height plus previewSize.
        com.norvenia.photolab.controls.Toolbar sizeAwareToolbar = (com.norvenia.photolab.controls.Toolbar) toolbar;
        sizeAwareToolbar.setOnSizeChangeListener(new com.norvenia.photolab.controls.Toolbar.OnSizeChangeListener() {
            @Override
            public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                // Width-only changes do not affect the header height.
                if (oldHeight == height)
                    return;

                adjustHeader(height, SystemClock.uptimeMillis() < startTime ? appBarLayout : null);
            }
        });
        // Initial sizing; adjustHeader returns early while the toolbar still reports height zero,
        // and the listener above handles the later layout.
        adjustHeader(sizeAwareToolbar.getHeight(), landscape ? appBarLayout : null);

        final ImageView previewLarge = (ImageView) findViewById(R.id.preview_large);
        if (isCompositionMode) {
            // The uniform treatment applies only on first creation, on Lollipop and later, in
            // portrait.
            boolean applyUniform = savedInstanceState == null && Utils.hasLollipop() && !landscape;
            ((CollapsingCompositionLayout) collapsingToolbar).setImages(previewLarge,
                    (ImageView) findViewById(R.id.preview_original),
                    side,
                    ((CompositionModel) model).aspect,
                    ((CompositionModel) model).contentAspect,
                    applyUniform);
        } else {
            ((CollapsingImageLayout) collapsingToolbar).setImage(previewLarge, side, model instanceof CompositionModel ? ((CompositionModel) model).aspect : 1f);
        }
        // The large preview is kept invisible in landscape.
        if (landscape) {
            previewLarge.setVisibility(View.INVISIBLE);
        }

        Uri largeUri = Utils.parseUri(model.thumbnailUrl);
        // GIF thumbnails, detected by the URL suffix, go through the GIF request builder so they
        // can animate; other images load as static drawables with the app's Glide signature, both
        // at the same override size.
        final boolean isGifPreview = model.thumbnailUrl != null && model.thumbnailUrl.endsWith(".gif");
        SimpleTarget largeTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable drawable, GlideAnimation<? super Drawable> glideAnimation) {
                if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                    return;

                previewLarge.setImageDrawable(drawable);
                GlideUtils.startGifAnimation(previewLarge);
                // Redraws the preview three more times, about 0.5, 1 and 2 seconds after it is
                // set: num goes 0, 1, 2, each next delay is 500 times the incremented num, and
                // posting stops once num has reached 2.
                previewLarge.postDelayed(new Runnable() {
                    int num;
                    @Override
                    public void run() {
                        if (!Utils.isActivityDestroyed(NewPhotoChooserActivity.this)) {
                            ViewCompat.postInvalidateOnAnimation(previewLarge);
                            if (num++ < 2)
                                previewLarge.postDelayed(this, 500 * num);
                        }
                    }
                }, 500);
            }
        };
        if (isGifPreview) {
            com.norvenia.stickers.utils.GlideUtils.getGifRequestBuilder(getApplicationContext())
                    .load(largeUri)
                    .dontAnimate()
                    .dontTransform()
                    .override(DisplayDimension.shorterSide, previewSize)
                    .into(largeTarget);
        } else {
            Glide.with(this)
                    .load(largeUri)
                    .signature(Utils.getGlideSignature())
                    .dontAnimate()
                    .dontTransform()
                    .override(DisplayDimension.shorterSide, previewSize)
                    .into(largeTarget);
        }

        // The overlay button is a small copy of the preview that appears at the pager's top right
        // corner as the header scrolls away; its side is set to the pager's column width from
        // PhotoChooserImageFragment.
        final CardView overlayButton = (CardView) findViewById(R.id.preview_overlay_button);
        final ImageView overlayIcon = (ImageView) overlayButton.getChildAt(0);
        final int overlayButtonSize = PhotoChooserImageFragment.calculateColumnWidth(overlayButton);
        ViewGroup.LayoutParams lp = overlayButton.getLayoutParams();
        if (lp != null && (overlayButtonSize > 0 && lp.width != overlayButtonSize || lp.height != overlayButtonSize)) {
            lp.height = overlayButtonSize;
            lp.width = overlayButtonSize;
            overlayButton.setLayoutParams(lp);
        }

        // Loaded as a bitmap from the same source and at the same size as the large preview, so
        // applyImageMatrix can crop and stretch it.
        Glide.with(this)
                .load(largeUri)
                .asBitmap()
                .signature(Utils.getGlideSignature())
                .dontAnimate()
                .dontTransform()
                .override(DisplayDimension.shorterSide, previewSize)
                .into(overlayIcon);
        // Tapping the small copy brings the header back: a CustomBehavior snaps to its offset over
        // 300 ms, any other behavior just expands the app bar with animation. Ignored while
        // storage permission is missing.
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appBarLayout == null || mNoPermissions) return;

                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                if (behavior instanceof CustomBehavior) {
                    ((CustomBehavior) behavior).snapToOffset(coordinatorLayout2, appBarLayout, 300);
                } else {
                    appBarLayout.setExpanded(true, true);
                }
            }
        });
        // Morphs the overlay button between the large preview and its corner slot as the app bar
        // scrolls; the arrays, rectangles and matrix are reused across calls instead of being
        // allocated each frame.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            final int[] location = new int[2];
            final RectF fromRect = new RectF();
            final RectF toRect = new RectF();
            final int radiusOriginal = com.norvenia.stickers.utils.Utils.dpToPx(8);
            final int shadowOriginal = com.norvenia.stickers.utils.Utils.dpToPx(8);
            final Matrix imageMatrix = new Matrix();

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                    return;

                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                // minHeight is the offset a CustomBehavior snaps to, or zero for other behaviors.
                float minHeight = behavior instanceof CustomBehavior ? ((CustomBehavior) behavior).getScrollOffset() : 0;

                // While the header is scrolled by no more than minHeight, or before the pager has
                // a width, the button stays gone and no positions are computed.
                final boolean hideOverlay = -verticalOffset <= minHeight
                        || tabPager == null || tabPager.getWidth() == 0;
                if (hideOverlay) {
                    overlayButton.setVisibility(View.GONE);
                    return;
                }
                overlayButton.setVisibility(View.VISIBLE);

                // fromRect is the on-screen bounds of the preview including its scale; toRect is a
                // button-sized square at the pager's top right corner.
                previewLarge.getLocationOnScreen(location);
                fromRect.set(location[0], location[1],
                        location[0] + previewLarge.getWidth() * previewLarge.getScaleX(),
                        location[1] + previewLarge.getHeight() * previewLarge.getScaleY());

                tabPager.getLocationOnScreen(location);
                toRect.set(location[0] + tabPager.getWidth() - overlayButtonSize,
                        location[1],
                        location[0] + tabPager.getWidth(),
                        location[1] + overlayButtonSize);
                // Translations are relative to the coordinator layout, so the slot's top is
                // converted into its coordinates.
                coordinatorLayout2.getLocationOnScreen(location);
                float offsetY = toRect.top - location[1];

                // progress is 1 when the scroll has just passed minHeight and falls to 0 as the
                // offset reaches -previewSize. Example: previewSize 600, minHeight 100 and offset
                // -350 give 250 / 500 = 0.5.
                final float progress = (previewSize + verticalOffset) / (previewSize - minHeight);

                final float pivotX = overlayButtonSize / 2;
                final float pivotY = overlayButtonSize / 2;
                // Radius and translucency change only in the last fifth of the motion: at progress
                // 0 the radius is the full 8 dp and alpha 0.8, and from progress 0.2 up the radius
                // is 1 px and alpha 1.0.
                final float radiusProgress = 5 * progress;
                final float radius = Math.max(1, (int) (Math.max(0, 1 - radiusProgress) * radiusOriginal));
                final float alpha = 0.8f + Math.min(0.2f, radiusProgress);

                // At progress 0 the button shrinks by twice the shadow over its size, e.g. 2 * 24
                // / 240 = 0.2 giving scale 0.8, so card and shadow fit the slot; at progress 1 the
                // scale equals the preview-to-slot ratio, so the button covers the preview.
                final float scaleProgress = (1f - progress) * 2 * shadowOriginal / overlayButtonSize;
                float scaleX = 1f - scaleProgress + progress * (fromRect.width() / toRect.width() - 1f);
                float scaleY = 1f - scaleProgress + progress * (fromRect.height() / toRect.height() - 1f);

                // The horizontal shift toward the preview is capped at maxOffsetX, a bound taken
                // from the current scale around the centered pivot.
                final float maxOffsetX = (1f - scaleX - scaleProgress) * pivotX;
                float offsetX = Math.min(maxOffsetX, progress * (fromRect.centerX() - toRect.centerX()));
                offsetY += progress * (fromRect.centerY() - toRect.centerY());

                overlayButton.setRadius(radius);
                overlayButton.setAlpha(alpha);
                // Only a button close to its slot takes clicks; one still morphing from the
                // preview ignores taps.
                overlayButton.setClickable(progress < 0.3);
                overlayButton.setTranslationX(offsetX);
                overlayButton.setTranslationY(offsetY);
                overlayButton.setPivotX(pivotX);
                overlayButton.setPivotY(pivotY);
                overlayButton.setScaleX(scaleX);
                overlayButton.setScaleY(scaleY);

                applyImageMatrix(progress);
            }

            // Blends centerCrop into fill-the-view: at progress 0 the bitmap is scaled uniformly
            // to cover the view and centered, at progress 1 each axis is scaled to fit exactly.
            // Example: a 200 by 100 image in a 100 by 100 view gives scale 1 and dx -50 at
            // progress 0, and scales 0.5 by 1 with dx 0 at progress 1.
            private void applyImageMatrix(float progress) {
                float scaleX, scaleY, dx, dy;
                Drawable drawable = overlayIcon.getDrawable();
                if (drawable == null) {
                    return;
                }
                final int dwidth = drawable.getIntrinsicWidth();
                final int dheight = drawable.getIntrinsicHeight();
                final int vwidth = overlayIcon.getWidth();
                final int vheight = overlayIcon.getHeight();

                // Skipped until both the drawable and the view have sizes, which also avoids
                // division by zero.
                if (dwidth == 0 || dheight == 0 || vwidth == 0 || vheight == 0) {
                    return;
                }

                // Cross-multiplied aspect comparison: true when the image is wider than the view,
                // so height decides the cover scale.
                if (dwidth * vheight > vwidth * dheight) {
                    scaleX = scaleY = (float) vheight / dheight;
                    dx = (vwidth - dwidth * scaleX) * 0.5f * (1 - progress);
                    dy = 0;
                } else {
                    scaleX = scaleY = (float) vwidth / dwidth;
                    dx = 0;
                    dy = (vheight - dheight * scaleX) * 0.5f * (1 - progress);
                }

                scaleX -= (scaleX - (float) vwidth / dwidth) * progress;
                scaleY -= (scaleY - (float) vheight / dheight) * progress;

                imageMatrix.setScale(scaleX, scaleY);
                imageMatrix.postTranslate(Math.round(dx), Math.round(dy));
                overlayIcon.setImageMatrix(imageMatrix);
            }
        });

        // Tapping the composition preview switches between fully expanded and the behavior's snap
        // offset, unless storage permission is missing.
        if (isCompositionMode) {
            // click to reveal toolbar, show likes
            previewLarge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                        return;

                    CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                    if (!(behavior instanceof CustomBehavior) || mNoPermissions)
                        return;

                    if (((CustomBehavior) behavior).isFullyExpanded()) {
                        ((CustomBehavior) behavior).snapToOffset(coordinatorLayout2, appBarLayout, 300);
                    } else {
                        appBarLayout.setExpanded(true, true);
                    }
                }
            });

            // animated placeholder while the original image loads
            AnimationDrawable frameAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.rect_anim_placeholder);
            // The full composition content loads into the second image view, with an animated
            // placeholder started right after the request is set up.
            Uri originalUri = Utils.parseUri(((CompositionModel) model).contentUrl);
            final ImageView originalImage = (ImageView)findViewById(R.id.preview_original);
            Glide.with(this)
                    .load(originalUri)
                    .signature(Utils.getGlideSignature())
                    .dontAnimate()
                    .dontTransform()
                    .override(DisplayDimension.shorterSide, previewSize)
                    .placeholder(frameAnimation)
                    .into(originalImage);
            frameAnimation.start();

            // show toolbar with likes
            appBarLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                        return;

                    // Runs 1.5 s after creation: if the header is still fully expanded and
                    // permission is present, it snaps down to reveal the toolbar with its likes.
                    CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                    if (!(behavior instanceof CustomBehavior) ||
                            !((CustomBehavior) behavior).isFullyExpanded() ||
                            mNoPermissions)
                        return;

                    ((CustomBehavior) behavior).snapToOffset(coordinatorLayout2, appBarLayout, 300);
                }
            }, 1500);
        }

        // Multi-photo templates get a PhotoMultiListFragment, reused after recreation only when it
        // belongs to the same template id; otherwise any old one is removed and a new one gets the
        // intent extras as arguments.
        if (isMultiple()) {
            // Multi-selection list
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment prevMultiListFragment = fragmentManager.findFragmentByTag(PhotoMultiListFragment.TAG);
            if (prevMultiListFragment == null
                    || !(prevMultiListFragment instanceof PhotoMultiListFragment)
                    || ((PhotoMultiListFragment) prevMultiListFragment).getTemplateId() != model.id) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if (prevMultiListFragment != null)
                    ft.remove(prevMultiListFragment);
                PhotoMultiListFragment multiListFragment = new PhotoMultiListFragment();
                multiListFragment.setArguments(getIntent().getExtras());
                ft.add(R.id.new_photo_chooser_multi_content, multiListFragment, PhotoMultiListFragment.TAG);
                ft.commit();
            }
        } else {
            // Single-photo templates have no next button: it is removed from the layout, so later
            // getNextFab calls find nothing and the button setup below is skipped.
            android.support.design.widget.FloatingActionButton nextFab = getNextFab();
            if (nextFab != null) {
                ViewParent parent = nextFab.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(nextFab);
                }
            }
        }

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabPager = (ViewPager) findViewById(R.id.tab_pager);
        // Keeps pages up to two positions away alive, so the page at index 2, which
        // updateMenuItems and resetFragments use, stays created when another tab is shown.
        tabPager.setOffscreenPageLimit(2);

        // The adapter restores its own state from the bundle that pageAdapter.saveState wrote in
        // onSaveInstanceState.
        pageAdapter = new PhotoChooserPageAdapter(this, getSupportFragmentManager(), savedInstanceState);

        tabPager.setAdapter(pageAdapter);

        if (firstLaunch) {
            // Only a fresh start chooses the first tab; after recreation the pager keeps its
            // restored page.
            tabPager.setCurrentItem(computeTabIndex(!RecentImageSource.isRecentsEmpty(), RecentImageSource.hasFaceDetected()), false);
        }

        // Both listeners are needed to keep tabs and pager in step in both directions.
        tabPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(tabPager));
        tabLayout.setScrollPosition(tabPager.getCurrentItem(), 0f, true);

        setupTabs();

        // lastTab starts at -1, so the first selection event clears nothing; a real tab change
        // clears the recent selection but keeps the multi-photo list's selection.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            private int lastTab = -1;

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // nothing needs to be updated
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the album tab shows the album popup again at the current pager
                // height.
                if (tab.getPosition() == 0) {
                    updateAlbumPickerHeight();
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabIndex = tab.getPosition();
                setArrowVisibility(tabIndex);
                if (lastTab != -1 && lastTab != tabIndex) {
                    resetFragments(PhotoMultiListFragment.class);
                }
                lastTab = tabIndex;
            }
        });

        // updateMenuItems returns early until the page at index 2 exists, so it is run again as
        // soon as that page is created.
        pageAdapter.setOnInstantiateListener(new PhotoChooserPageAdapter.OnInstantiateListener() {
            @Override
            public void onInstantiate(Fragment fragment, int index) {
                if (fragment != null && index == 2) {
                    updateMenuItems();
                }
            }
        });

        // Choosing an album reloads the pager with that album and rebuilds the tab views; choosing
        // all albums opens the system picker; the popup's visibility rotates the tab arrow.
        albumPicker = new AlbumPicker(this, tabLayout, new AlbumPicker.Callback() {
            @Override
            public void onAlbumSelected(String albumName, int albumId) {
                AnalyticsEvent.albumSelected(model.title, AlbumPicker.getDisplayName(albumName), albumId);
                pageAdapter.setAlbumName(albumName);
                refreshTabs();
                setupTabs();
            }

            @Override
            public void onAllAlbumsSelected() {
                selectImage();
            }

            @Override
            public void onPopupVisibilityChanged(boolean started) {
                setLoading(started);
            }
        });

        // When the album popup was showing before recreation, the loader callbacks are wrapped so
        // the popup is shown again 500 ms after the first load, once the pager has a height;
        // otherwise the picker itself serves as the callbacks.
        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = savedInstanceState != null && savedInstanceState.getBoolean("album_showing")
                ? new LoaderManager.LoaderCallbacks<Cursor>() {

            private boolean firstLoad = true;

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return albumPicker.onCreateLoader(id, args);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
                albumPicker.onLoadFinished(loader, data);
                if (firstLoad) {
                    firstLoad = false;
                    tabLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                                return;
                            updateAlbumPickerHeight();
                        }
                    }, 500);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                albumPicker.onLoaderReset(loader);
            }
        } : albumPicker;
        getSupportLoaderManager().initLoader(48001, null, loaderCallbacks);

        inflateToolbarMenu(model instanceof CompositionModel ? R.menu.mix_photochooser : R.menu.new_photochooser);

        // The favorite flag is loaded off the main thread, the observer is registered there too,
        // and the item is refreshed on the UI thread; compositions have no favorite item.
        if (isFavoriteEnabled() && model != null) {

            // load the favorite state off the main thread and follow its changes
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                        return;

                    getContentResolver().registerContentObserver(DbHelper.TEMPLATE_URI, true, favoriteObserver);
                    Boolean favorite = getDbHelper().isFavorite(model.id);

                    NewPhotoChooserActivity.this.favorite = favorite;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                                return;
                            updateFavoriteItem();
                        }
                    });
                }
            }).start();
        }

        // Licensing is set up only on the Play market build with billing available; any failure
        // while creating the helper is ignored.
        if (BillingWrapper.isAvailable(this) && BuildConfig.MARKET == Market.Play) {
            try {
                licensingHelper = new LicensingHelper(this, null);
            } catch (Throwable ignored) {
                // no-op
            }
        }

        // Collapsing or expanding the next button refreshes the menu, because the done item stands
        // in only when the button cannot show.
        PhotoChooserFabBehaviorBase.FabOnCollapsingListener fabOnCollapsingListener = new PhotoChooserFabBehaviorBase.FabOnCollapsingListener() {
            @Override
            public void onCollapse() {
                updateMenuItems();
            }

            @Override
            public void onExpand() {
                updateMenuItems();
            }
        };

        // The activity is the click listener; onClick checks that the view is this button.
        nextFab = getNextFab();
        if (nextFab != null) {
            nextFab.setOnClickListener(this);
            ViewGroup.LayoutParams fabLayoutParams = nextFab.getLayoutParams();
            if (fabLayoutParams instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) fabLayoutParams).getBehavior();
                if (behavior instanceof PhotoChooserFabBehaviorBase) {
                    fabBehavior = (PhotoChooserFabBehaviorBase) behavior;
                    fabBehavior.setOnCollapsingListener(fabOnCollapsingListener);
                } else {
                    fabBehavior = new PhotoChooserFabBehaviorBase();
                }
            } else {
                fabBehavior = new PhotoChooserFabBehaviorBase();
            }
        }

        // A selection that started before the activity was recreated is replayed from the saved
        // pending URIs; the gallery path passes no shared elements.
        if (!Utils.isEmptyCollection(mPendingSelectedUris) && !Utils.isEmptyText(mPendingSelectedSource)) {
            if ("camera".equals(mPendingSelectedSource)) {
                handleCameraResult(mPendingSelectedUris.get(0));
            } else if ("gallery".equals(mPendingSelectedSource))  {
                handleGalleryResults(mPendingSelectedUris, new Pair[0]);
            }
        }

        // Face finding starts only when storage permission is already granted, with request set to
        // false; the media observer is registered regardless.
        if (checkStoragePermission(false)) {
            FaceFinderService.startFaceFinder(this);
        }
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                mediaObserver
        );
        onContentReady(true);
    }

    @Override
    protected void animateToolbarHeight(Pair<Integer, Integer> pair) {
        // The action toolbar copies the main toolbar's layout params and minimum height so the
        // action mode bar matches it after each height animation, and its button is centered the
        // same way.
        super.animateToolbarHeight(pair);
        if (actionToolbar == null) {
            actionToolbar = (com.norvenia.photolab.controls.Toolbar) findViewById(R.id.action_toolbar);
        }
        if (actionToolbar != null) {
            actionToolbar.setLayoutParams(toolbar.getLayoutParams());
            if (Utils.hasJellyBean())
                actionToolbar.setMinimumHeight(toolbar.getMinimumHeight());
            centerVertically(pair, actionToolbar, (ImageButton) actionToolbar.findViewById(android.R.id.button1));
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // The composition header's fade deadline is cleared once the enter animation has ended.
        if (collapsingToolbar != null && isCompositionMode) {
            ((CollapsingCompositionLayout)collapsingToolbar).clearFadeDeadline();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate prefers it over the intent extras.
        outState.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, model);
        // Written only while the popup is open; onCreate reads it to choose the loader callbacks
        // that show the popup again.
        if (albumPicker != null && albumPicker.isShowing()) {
            outState.putBoolean("album_showing", true);
        }
        if (pageAdapter != null) {
            pageAdapter.saveState(outState);
        }
    }

    @Override
    public void onDestroy() {
        // Both content observers are unregistered here, and the licensing helper and album popup
        // are released and dropped.
        getContentResolver().unregisterContentObserver(favoriteObserver);
        super.onDestroy();
        if (licensingHelper != null) {
            licensingHelper.destroy();
            licensingHelper = null;
        }
        if (albumPicker != null) {
            albumPicker.dismiss();
            albumPicker = null;
        }
        getContentResolver().unregisterContentObserver(mediaObserver);
    }

    /**
     * Picks the tab to show first.
     */
    private int computeTabIndex(boolean hasRecently, boolean hasRelevant) {
        // Example: with recents present the first tab is 1 for face-detection templates and 0
        // otherwise; without recents it is 1 for face-detection templates that have no relevant
        // face photo, else 2.
        return hasRecently
                ? (model.faceDetection ? 1 : 0)
                : (model.faceDetection && !hasRelevant ? 1 : 2);
    }

    /**
     * Whether the template takes more than one photo (multi-selection mode).
     */
    public boolean isMultiple() {
        // A null model counts as single-photo.
        return model != null && model.maxPhotos > 1;
    }

    /**
     * Crop follows the template's faceDetection flag.
     */
    public boolean isCropEnabled() {
        return model != null && model.faceDetection;
    }

    /**
     * Pages are looked up through the adapter; a page not yet created, or one of another fragment
     * type, gives null.
     */
    private PhotoChooserImageFragment getCurrentImageFragment() {
        return getImageFragment(tabPager.getCurrentItem());
    }

    private PhotoChooserImageFragment getImageFragment(int index) {
        Fragment fragment = pageAdapter.getFragment(index);
        return fragment instanceof PhotoChooserImageFragment
                ? (PhotoChooserImageFragment)fragment
                : null;
    }

    /**
     * Returns null for single-photo templates or when no list fragment is attached under its tag.
     */
    public PhotoMultiListFragment getMultiListFragment() {
        if (isMultiple()) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(PhotoMultiListFragment.TAG);
            return fragment instanceof PhotoMultiListFragment
                    ? (PhotoMultiListFragment)fragment
                    : null;
        }

        return null;
    }

    /**
     * Sets the collapsing header height to toolbar height plus previewSize on the next frame, and
     * collapses the given header both now and after the resize. Example: a 168 px toolbar with a
     * 1080 px preview gives 1248.
     */
    private void adjustHeader(int toolbarHeight, AppBarLayout header) {
        final ViewGroup.LayoutParams p = collapsingToolbar.getLayoutParams();
        // A zero height means the toolbar is not laid out yet; the size listener calls again
        // later.
        if (p == null || toolbarHeight == 0) {
            return;
        }
        final int h = Math.max(0, toolbarHeight) + previewSize;
        if (p.height != h) {
            collapsingToolbar.post(new Runnable() {
                @Override
                public void run() {
                    if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                        return;
                    // Checked again inside the runnable, since several posts may be queued before
                    // the first one runs.
                    if (p.height != h) {
                        p.height = h;
                        collapsingToolbar.setLayoutParams(p);

                        if (header != null) {
                            header.setExpanded(false, false);
                        }
                    }
                }
            });
        }
        if (header != null) {
            header.setExpanded(false, false);
        }
    }

    /**
     * Gives each tab a custom view only where it has none: tab 0 uses the album layout whose arrow
     * icon is kept in tabArrow, the others the default layout. It runs again after refreshTabs,
     * and tabs that already have views keep them.
     */
    private void setupTabs() {
        if (tabLayout == null) {
            return;
        }
        int tabCount = tabLayout.getTabCount();
        if (tabCount <= 0) {
            return;
        }

        LayoutInflater inflater = null;

        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            View view = tab.getCustomView();
            boolean replaceView = view == null;
            if (replaceView) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(this);
                }
                view = inflater.inflate(R.layout.photo_chooser_tab_album, tabLayout, false);
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            if (replaceView) {
                textView.setTypeface(AssetTypefaceManager.getRobotoMedium(this));
            }
            // Text shrinking is applied on every call, while the typeface and arrow setup happen
            // only for a new view.
            Utils.shrinkTextWhenWrapped(textView);
            if (replaceView) {
                tabArrow = (ImageView) view.findViewById(android.R.id.icon1);
                if (Build.VERSION.SDK_INT < 21) {
                    // tint the arrow manually before API 21
                    Drawable wrapped = DrawableCompat.wrap(tabArrow.getDrawable());
                    DrawableCompat.setTint(wrapped, ResourcesCompat.getColor(getResources(), R.color.photo_chooser_tab_text, getTheme()));
                    tabArrow.setImageDrawable(wrapped);
                }
                tab.setCustomView(view);
                // The new arrow takes the size matching the currently selected tab at once.
                setArrowVisibility(tabLayout.getSelectedTabPosition());
            }
        }

        for (int i = 1; i < tabCount; i++) {
            tab = tabLayout.getTabAt(i);
            if (tab == null)
                continue;
            if (tab.getCustomView() == null) {
                if (inflater ==  null) {
                    inflater = LayoutInflater.from(this);
                }
                View view = inflater.inflate(R.layout.photo_chooser_tab_default, tabLayout, false);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTypeface(AssetTypefaceManager.getRobotoMedium(this));
                Utils.shrinkTextWhenWrapped((TextView) view.findViewById(android.R.id.text1));

                tab.setCustomView(view);
            }
        }
    }

    /**
     * The arrow scales to full size on the album tab and to zero on every other tab over 150 ms.
     */
    public void setArrowVisibility(int tabIndex) {
        if (tabArrow != null) {
            float scale = tabIndex == 0 ? 1f : 0f;
            Log.d(TAG, "setArrowVisibility" + scale);
            tabArrow.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
        }
    }

    /**
     * The arrow turns 180 degrees while the album popup is visible and back when it closes.
     */
    public void setLoading(boolean loading) {
        if (tabArrow != null) {
            tabArrow.animate().rotation(loading ? 180f : 0f).setDuration(200).start();
        }
    }

    /**
     * Shows the album popup at the pager height plus the ad view's height when ads are on; returns
     * false while the pager has not been laid out.
     */
    private boolean updateAlbumPickerHeight() {
        if (albumPicker == null || tabPager == null)
            return false;

        int tabsTop = tabPager.getHeight();
        if (tabsTop > 0) {
            int admobHeight = 0;
            if (Utils.isAdsEnabled(this)) {
                View admob = findViewById(R.id.admob_smart);
                if (admob != null) admobHeight = admob.getHeight();
            }
            albumPicker.showAtHeight(tabsTop + admobHeight);
            return true;
        }

        return false;
    }

    /**
     * Opens a camera app that writes to a new DCIM file. Selections are cleared first, and nothing
     * starts without storage permission, when the multi-photo list is full or while another picker
     * is pending.
     */
    public void captureImage() {
        resetFragments(null);

        if (!checkStoragePermission(true)) {
            Log.i(TAG, "captureImage() NO");
            return;
        } else if (!canStartPicking()) {
            return;
        }

        Log.i(TAG, "captureImage() OK");

        try {
            // Also kept in Icepick state, so the result can still be matched after recreation.
            this.mCameraFile = createCameraFile();

            if (this.mCameraFile == null) {
                throw new IOException("Photo file is not created.");
            }

            Uri fileUri = Uri.fromFile(this.mCameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, 1001);
            // Blocked only after a successful start, so a failed launch leaves picking allowed.
            actionBlocker.setBlocked(true);
        } catch (ActivityNotFoundException e1) {
            // A missing camera app becomes a localized error; any other failure is shown as it is.
            ErrorLocalization.showError(this, TAG, new CameraAppNotFoundException());
        } catch (Throwable e1) {
            ErrorLocalization.showError(this, TAG, e1);
        }
    }

    /**
     * Opens the system image picker, first aimed at one gallery package with ACTION_GET_CONTENT
     * under request 1003 and, if no activity handles that, with ACTION_OPEN_DOCUMENT under request
     * 1005 on KitKat and later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void selectImage() {
        if (!checkStoragePermission(true)) {
            Log.i(TAG, "selectImage() NO");
            return;
        } else if (!canStartPicking()) {
            return;
        }

        Log.i(TAG, "selectImage() OK");

        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Images that are not stored locally may be chosen as well.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);

            // allow multiple selection when more than one photo can still be added
            if (Utils.hasJellyBeanMr2() && isMultiple()) {
                PhotoMultiListFragment fragment = getMultiListFragment();
                // Multi-select is requested only when the list still has room for two or more
                // photos; onActivityResult trims the result to the free slots in any case.
                if (fragment != null && fragment.getAvailableCount() > 1) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
            }

            try {
                intent.setPackage("com.google.android.apps.photos");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 1003);
                actionBlocker.setBlocked(true);
            } catch (ActivityNotFoundException e) {
                if (Utils.hasKitKat()) {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    startActivityForResult(intent, 1005);
                    actionBlocker.setBlocked(true);
                } else {
                    ErrorLocalization.showError(this, TAG, new GalleryAppNotFoundException());
                }
            }

        } catch (ActivityNotFoundException e1) {
            // This outer catch handles a failure of the fallback launch.
            ErrorLocalization.showError(this, TAG, new GalleryAppNotFoundException());
        } catch (Throwable e1) {
            ErrorLocalization.showError(this, TAG, e1);
        }
    }

    /**
     * Camera, gallery and login results arrive here; the action blocker is released first, so
     * picking is possible again whatever the outcome.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult request:" + requestCode + " result:" + resultCode);
        actionBlocker.setBlocked(false);
        // After destruction only the superclass sees the result.
        if (Utils.isActivityDestroyed(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1001: { // camera request
                // Cancelled captures are dropped without calling super.
                if (resultCode != Activity.RESULT_OK)
                    return;
                try {
                    if (this.mCameraFile == null) {
                        Log.e(NewPhotoChooserActivity.TAG, "camera file is null");
                        return;
                    }
                    Log.d(NewPhotoChooserActivity.TAG, "CAMERA_PICTURE: "
                            + this.mCameraFile);
                    Uri fileUri = Uri.fromFile(this.mCameraFile);
                    // The file is handed on first; the broadcast then asks the system to scan it
                    // into the media store.
                    handleCameraResult(fileUri);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    // add selected image to media store
                    new MediaFileScanner(this, this.mCameraFile.getAbsolutePath(), null);
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            }
            case 1003:   // google photo gallery
            case 1005: { // new android photo gallery
                if (resultCode != Activity.RESULT_OK)
                    return;

                ArrayList<Uri> resultList;

                // Multiple picks arrive in ClipData, a single one in getData. Example: with three
                // slots free and five items picked, a toast is shown and only the first three
                // non-empty URIs are kept.
                ClipData clipData = data.getClipData();
                int itemCount;
                if (clipData != null && (itemCount = clipData.getItemCount()) > 0) { // Multiple selection
                    // Starts at one, so without a multi-photo list every clip item beyond the
                    // first is dropped.
                    int maxSelectable = 1;
                    if (Utils.hasJellyBeanMr2() && isMultiple()) {
                        PhotoMultiListFragment fragment = getMultiListFragment();
                        if (fragment != null) {
                            maxSelectable = fragment.getAvailableCount();
                        }
                    }

                    if (itemCount > maxSelectable) {
                        Utils.showToast(this, R.string.photo_chooser_maximum_photos_achieved, Utils.ToastType.MESSAGE);
                    }

                    resultList = new ArrayList<>(itemCount);
                    // Persistable read permission is taken only for documents opened through
                    // ACTION_OPEN_DOCUMENT, so the URIs stay readable later; a failure is reported
                    // to Firebase Crash and the URI is still used.
                    ContentResolver cr = (requestCode == 1005 && Utils.hasKitKat()) ? getContentResolver() : null;
                    for (int i = 0; i < itemCount && resultList.size() < maxSelectable; ++i) {
                        Uri selectedImage = clipData.getItemAt(i).getUri();
                        // Empty clip items are skipped and do not use up a slot.
                        if (Utils.isEmptyUri(selectedImage)) {
                            Log.e(TAG, "selected uri is empty");
                            continue;
                        }

                        if (cr != null) {
                            try {
                                cr.takePersistableUriPermission(selectedImage, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (Throwable e) {
                                FirebaseCrash.report(e);
                                e.printStackTrace();
                            }
                        }

                        resultList.add(selectedImage);
                    }
                } else { // Single selection
                    resultList = new ArrayList<>(1);
                    Uri selectedImage = data.getData();
                    if (Utils.isEmptyUri(selectedImage)) {
                        Log.e(TAG, "selected uri is empty");
                        return;
                    }

                    if (requestCode == 1005 && Utils.hasKitKat()) {
                        try {
                            getContentResolver().takePersistableUriPermission(selectedImage, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    resultList.add(selectedImage);
                }

                // With at least one URI the results are handled and super runs; an empty list
                // returns without calling super.
                if (resultList.size() > 0) {
                    handleGalleryResults(resultList, new Pair[0]);
                    break;
                }
                return;
            }
            // Result of the login started from the likes view. On success the feed is told to
            // reload, the document is fetched again for its likes and ownership, the menu is
            // rebuilt, and if the user has not liked it yet the like view is clicked so the like
            // that led to the login is sent.
            case 51735: {
                if (resultCode == RESULT_OK) {
                    final long docId = model.id;
                    final CompositionModel composition = (CompositionModel) model;
                    final Activity activity = this;
                    FeedLoader.notifyFeedChanged(getContentResolver());
                    RestClient.getClient(this).fetchDoc(docId).enqueue(new retrofit2.Callback<NeuroAPI.Doc>() {
                        @Override
                        public void onResponse(Call<NeuroAPI.Doc> call, Response<NeuroAPI.Doc> response) {
                            if (ErrorHandler.handleResponse(activity, response)) {
                                NeuroAPI.Doc doc = response.body();
                                composition.likes = doc.likes;
                                composition.likedByMe = doc.isMeLiked();
                                composition.ownedByMe = doc.isMeOwner();
                                inflateToolbarMenu(R.menu.mix_photochooser);
                                if (!composition.likedByMe) {
                                    Menu menu = getToolbarMenu();
                                    if (menu != null) {
                                        MenuItem likesItem = menu.findItem(R.id.text_likes);
                                        if (likesItem != null) {
                                            CheckedTextView likesView = (CheckedTextView) likesItem.getActionView();
                                            likesView.performClick();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<NeuroAPI.Doc> call, Throwable t) {
                            ErrorHandler.showError(activity, t, collapsingToolbar);
                        }
                    });
                }
            } break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first, so checkStoragePermission can issue a new request afterwards.
        mHasCurrentPermissionsRequest = false;
        Log.i(TAG, "onRequestPermissionsResult: code: " + requestCode + ", p: " + Arrays.toString(permissions) + ", r: " + Arrays.toString(grantResults));
        // Handled here only for request 10001 when write storage was among the permissions and
        // some result is PERMISSION_GRANTED. Notifying the media URI makes its loaders reload.
        // Every other result goes to super.
        if (requestCode == 10001 && !Utils.isActivityDestroyed(NewPhotoChooserActivity.this)
                && Arrays.asList(permissions).contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Utils.containsInt(grantResults, android.content.pm.PackageManager.PERMISSION_GRANTED)) {
            mNoPermissions = false;
            getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            FaceFinderService.startFaceFinder(this);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume syncs the screen with the permission: without it the empty view with its
        // request button shows and the header's scrolling is switched off.
        boolean havePermission = PermissionHelper.hasWriteStoragePermission(this);
        findViewById(R.id.no_permissions_view)
                .setVisibility(havePermission ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty_view_button)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermission(true);
            }
        });

        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams)(collapsingToolbar.getLayoutParams());

        if (havePermission) {
            p.setScrollFlags(toolbarScrollFlags);
            collapsingToolbar.setLayoutParams(p);
            // Permission granted outside the request flow, for example in system settings, is
            // noticed here: the media URI is notified so loaders reload, and face finding starts.
            if (mNoPermissions) {
                getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                FaceFinderService.startFaceFinder(this);
                mNoPermissions = false;
            }
            // Cached recent images are checked on every resume that has permission.
            CacheRecentCheckerService.startCheck(this);
        } else {
            p.setScrollFlags(0);
            collapsingToolbar.setLayoutParams(p);
        }
    }

    /**
     * True while a permission request is waiting for its result.
     */
    @State
    boolean mHasCurrentPermissionsRequest;
    /**
     * True after a permission check failed; it blocks the header taps and is cleared when
     * permission arrives.
     */
    @State
    boolean mNoPermissions;

    /**
     * Returns whether write storage permission is granted. While a request is pending it calls
     * onRequestPermissionsResult with empty arrays, which clears the pending flag and passes on to
     * super, and reports false, so the next call can ask again.
     */
    public boolean checkStoragePermission(boolean request) {
        if (mHasCurrentPermissionsRequest) {
            // a request is pending: reset its state and report no permission
            onRequestPermissionsResult(10001, new String[0], new int[0]);
            return false;
        }
        boolean permissionGranted = PermissionHelper.requestPermissions(this, 10001, request, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A failed check leaves both flags set until a result or a later resume clears them.
        mHasCurrentPermissionsRequest = !permissionGranted;
        mNoPermissions = !permissionGranted;
        return permissionGranted;
    }

    /**
     * Camera output file, kept across recreation so the result handler can still find it.
     */
    @State
    protected File mCameraFile;

    /**
     * Creates DCIM/PhotoLab in public external storage and names the file after the current time
     * in milliseconds modulo one million, e.g. a time ending in 123456 gives photolab123456.jpg.
     */
    private File createCameraFile() throws IOException {
        if (!Utils.isExternalStorageAvailable()) {
            throw new ExternalStorageAbsent();
        }
        int r = (int) (System.currentTimeMillis() % 1000000);
        File storage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "PhotoLab");
        // isDirectory is checked again after mkdirs fails, so a directory created meanwhile is
        // still accepted.
        if (!storage.isDirectory() && !storage.mkdirs() && !storage.isDirectory()) {
            throw new IOException("Photo file is not created.");
        }

        mCameraFile = new File(storage, File.separator + "photolab" + r + ".jpg");
        return mCameraFile;
    }

    /**
     * Picking is refused when the multi-photo list has no free slot or while the action blocker
     * holds a pending picker.
     */
    protected boolean canStartPicking() {
        if (isMultiple()) {
            PhotoMultiListFragment fragment = getMultiListFragment();
            if (fragment != null && !fragment.hasFreeSlots()) {
                return false;
            }
        }
        return actionBlocker.isActionAllowed();
    }

    /**
     * Records the pending selection, builds CropNRotateModel items on the serial executor while
     * marking each as recent, then hands them to onImagesSelected; the upload of all non-empty
     * URIs starts at the same time without waiting for that.
     */
    public void handleGalleryResults(final List<Uri> uris, Pair<View, String>... sharedElements) {
        setPendingSelection(uris, "gallery");

        List<Pair<Uri, Uri>> pairUris = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            pairUris.add(Pair.create(uri, (Uri)null));
        }
        new EmailNotificationsLoader(getApplicationContext(), pairUris, new EmailNotificationsLoader.Callback() {
            @Override
            public void onLoaded(ArrayList<CropNRotateModel> models) {
                if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                    return;
                // Cleared once the models exist, so recreation no longer replays this selection.
                setPendingSelection(null, null);
                if (!Utils.isEmptyCollection(models))
                    onImagesSelected(models, "gallery", sharedElements);
            }
        }) {
            @Override
            protected ArrayList<CropNRotateModel> doInBackground(Void... params) {
                ArrayList<CropNRotateModel> result = null;
                // super.doInBackground is skipped after destruction or cancellation, leaving a
                // null result that onLoaded ignores.
                if (!Utils.isActivityDestroyed(NewPhotoChooserActivity.this) && !isCancelled()) {
                    result = super.doInBackground(params);
                    if (!Utils.isEmptyCollection(result)) {
                        RecentImageSource recent = RecentImageSource.getInstance(NewPhotoChooserActivity.this);
                        for (CropNRotateModel model : result) {
                            recent.ensureRecent(model.uriPair.localUri);
                        }
                    }
                }

                return result;
            }
        }.executeOnExecutor(Utils.serialExecutor);

        ArrayList<ImageUriPair> imageUriPairs = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            if (Utils.isEmptyUri(uri))
                continue;
            imageUriPairs.add(new ImageUriPair(uri, null, null));
        }
        CacheAndUpload.startUpload(
                this,
                getSessionId(),
                imageUriPairs,
                isMultiple(),
                AnalyticsInfo.create(model,
                        AnalyticsEvent.ProcessingType.getProcessingType(this, model)),
                        AnalyticsEvent.ProcessingStage.UploadBg_1);
    }

    /**
     * URIs chosen but not yet turned into models, with their source; onCreate replays them after
     * recreation.
     */
    @State
    ArrayList<Uri> mPendingSelectedUris;
    @State
    String mPendingSelectedSource; // "camera" or "gallery"

    /**
     * The single file becomes a CropNRotateModel flagged true, is marked recent on the serial
     * executor and then passed to onImagesSelected, while its upload starts right away.
     */
    private void handleCameraResult(final Uri fileUri) {
        setPendingSelection(Collections.singletonList(fileUri), "camera");
        ImageUriPair imageUriPair = new ImageUriPair(fileUri, null, null);
        final CropNRotateModel cropModel = new CropNRotateModel(imageUriPair, true);
        new AsyncTask<Void, Void, CropNRotateModel>() {

            @Override
            protected CropNRotateModel doInBackground(Void... params) {
                return work(params);
            }

            @Override
            protected void onPostExecute(CropNRotateModel result) {
                apply(result);
            }

            protected CropNRotateModel work(Void... params) {
                CropNRotateModel result = null;
                if (!Utils.isActivityDestroyed(NewPhotoChooserActivity.this) && !isCancelled()) {
                    RecentImageSource.getInstance(NewPhotoChooserActivity.this).ensureRecent(cropModel.uriPair.localUri);
                    result = cropModel;
                }

                return result;
            }

            protected void apply(CropNRotateModel result) {
                if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this) || isCancelled() || result == null)
                    return;
                setPendingSelection(null, null);
                onImagesSelected(Collections.singletonList(result), "camera");
            }

        }.executeOnExecutor(Utils.serialExecutor);
        CacheAndUpload.startUpload(
                this,
                getSessionId(),
                imageUriPair,
                isMultiple(),
                AnalyticsInfo.create(model,
                        AnalyticsEvent.ProcessingType.getProcessingType(this, model)),
                        AnalyticsEvent.ProcessingStage.UploadBg_1);
    }

    /**
     * The active URI must name an existing local file, otherwise an error toast is shown. The
     * inactive URI is marked chosen; a photo without a remote URL is then uploaded for
     * single-photo templates, and a photo with one is checked by RemoteRecentCheckerService
     * instead.
     */
    public void handleRecentImage(final String inactiveUri, final String activeUri, final String remoteUrl, final boolean emailNotifications, Pair<View, String>... sharedElements) {
        new AsyncTask<Void, Void, Pair<CropNRotateModel, String>>() {

            @Override
            protected Pair<CropNRotateModel, String> doInBackground(Void... params) {
                return work(params);
            }

            @Override
            protected void onPostExecute(Pair<CropNRotateModel, String> result) {
                apply(result);
            }

            protected Pair<CropNRotateModel, String> work(Void... params) {
                Pair<CropNRotateModel, String> result = null;
                if (!isCancelled() && !Utils.isActivityDestroyed(NewPhotoChooserActivity.this)) {
                    Uri localUri = Utils.parseUri(activeUri);
                    // Returning null leads apply to the could-not-open toast.
                    if (Utils.isEmptyUri(localUri) || !new File(localUri.getPath()).isFile())
                        return null;

                    Uri inactive = Uri.parse(inactiveUri);
                    RecentImageSource.getInstance(NewPhotoChooserActivity.this).markChosen(inactive);

                    ImageUriPair uriPair = new ImageUriPair(Uri.parse(inactiveUri), Utils.parseUri(activeUri), null);
                    result = Pair.create(new CropNRotateModel(uriPair, emailNotifications), remoteUrl);
                }

                return result;
            }

            protected void apply(Pair<CropNRotateModel, String> result) {
                if (isCancelled() || Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                    return;

                if (result == null || result.first == null) {
                    Utils.showToast(NewPhotoChooserActivity.this, R.string.error_io_could_not_open_photo, Utils.ToastType.ERROR);
                    return;
                }

                Context context = getApplicationContext();
                if (Utils.isEmptyText(remoteUrl)) {
                    if (!isMultiple()) {
                        CacheAndUpload.startUpload(
                                context,
                                getSessionId(),
                                result.first.uriPair,
                                false,
                                AnalyticsInfo.create(model,
                                        AnalyticsEvent.ProcessingType.getProcessingType(context, model)),
                                AnalyticsEvent.ProcessingStage.UploadBg_1);
                    }
                } else {
                    RemoteRecentCheckerService.startCheck(context, result.first.uriPair.localUri, AnalyticsInfo.create(model,
                            AnalyticsEvent.ProcessingType.getProcessingType(context, model)));
                }
                onImagesSelected(Collections.singletonList(result.first), "last_used", sharedElements);
            }

        }.executeOnExecutor(Utils.serialExecutor);
    }

    /**
     * A null or empty list stores null; otherwise the list is copied, so later changes to the
     * caller's list do not reach saved state.
     */
    protected void setPendingSelection(List<Uri> uris, String source) {
        mPendingSelectedUris = Utils.isEmptyCollection(uris) ? null : new ArrayList<>(uris);
        mPendingSelectedSource = source;
    }

    /**
     * Multi-photo templates add the models to the list under the given source; single-photo
     * templates log analytics for the first model and go to cropping, so that branch expects at
     * least one model.
     */
    public void onImagesSelected(final List<CropNRotateModel> models, String source, Pair<View, String>... sharedElements) {
        if (isMultiple()) {
            PhotoMultiListFragment listFragment = getMultiListFragment();
            if (listFragment != null) {
                listFragment.addPhotos(models, source);
            }
        } else {
            CropNRotateModel first = models.get(0);
            AnalyticsEvent.photoSelected(model.title, source, Utils.getUriMd5(this, first.uriPair.localUri), model instanceof CompositionModel);
            startCropActivity(models, sharedElements);
        }
    }

    /**
     * Does nothing after destruction, right after a pause, or without network, where a toast
     * explains. The intent carries every model; with shared elements on Lollipop and later a scene
     * transition is used, otherwise Glide requests are paused before a plain start.
     */
    protected void startCropActivity(List<CropNRotateModel> models, Pair<View, String>... sharedElements) {
        if (Utils.isActivityDestroyed(this) || wasRecentlyPaused())
            return;

        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_connection, Utils.ToastType.MESSAGE);
            return;
        }

        try {
            final int size = models.size();
            Intent intent = CropNRotateActivity.newSessionIntent(this, getSessionId(), model, size, models.toArray(new CropNRotateModel[size]));
            markPauseTime();
            if (Utils.isLollipopOrLater() && sharedElements != null && sharedElements.length > 0) {
                ActivityCompat.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedElements).toBundle());
            } else {
                Glide.with(this).pauseRequests();
                startActivity(intent);
            }
            onNavigated();
        } catch (Throwable e1) {
            Log.e(TAG, "onImageSelected", e1);
        }
    }

    /**
     * Up navigation gets a parent only for deep-link launches; for others null is returned.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra("from_deep_link", false)
                ? super.getSupportParentActivityIntent()
                : null;
    }

    public android.support.design.widget.FloatingActionButton getNextFab() {
        return (android.support.design.widget.FloatingActionButton) findViewById(R.id.next_fab);
    }

    /**
     * An exception thrown while dispatching a touch is printed and swallowed, and the event is
     * reported as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatchTouchEvent;
        try {
            dispatchTouchEvent = super.dispatchTouchEvent(ev);
        } catch (Throwable e) {
            e.printStackTrace();
            dispatchTouchEvent = true;
        }
        return dispatchTouchEvent;
    }

    /**
     * Needs favorites support and a non-composition template.
     */
    private boolean isFavoriteEnabled() {
        return Utils.isFavoritesSupported() && !(model instanceof CompositionModel);
    }

    /**
     * After the superclass inflates the menu, this wires the favorite item, the composition-only
     * items and the click listener, then runs updateMenuItems. It runs again after login, which
     * rebuilds the likes view.
     */
    @Override
    public void inflateToolbarMenu(int resId) {
        super.inflateToolbarMenu(resId);
        Menu menu = getToolbarMenu();
        if (menu != null) {
            MenuItem favoriteItem = menu.findItem(R.id.favorite);
            if (favoriteItem != null && isFavoriteEnabled()) {
                this.favoriteItem = favoriteItem;
                updateFavoriteItem();
            } else if (favoriteItem != null) {
                favoriteItem.setVisible(false);
            }
            // Owners keep delete and lose the report item; everyone else keeps report and loses
            // delete.
            if (resId == R.menu.mix_photochooser) {
                if (((CompositionModel) model).ownedByMe) {
                    MenuItem doc_abuse = menu.findItem(R.id.doc_abuse);
                    if (doc_abuse != null) doc_abuse.setVisible(false);
                } else {
                    MenuItem delete = menu.findItem(R.id.delete);
                    if (delete != null) delete.setVisible(false);
                }

                MenuItem likesItem = menu.findItem(R.id.text_likes);
                if (likesItem != null) {
                    final CheckedTextView likesView = (CheckedTextView) likesItem.getActionView();

                    Drawable likeDrawable = ViewUtils.tintDrawable(getResources(),
                            getResources().getDrawable(R.drawable.ic_like),
                            R.color.like_menu_btn_icon);
                    likesView.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
                    // The like count text and checked state come from the model.
                    likesView.setText(Utils.formatLikeCount(getApplicationContext(), ((CompositionModel) model).likes));
                    likesView.setChecked(((CompositionModel) model).likedByMe);

                    likesView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final long docId = model.id;
                            final CompositionModel composition = (CompositionModel) model;
                            final Activity activity = NewPhotoChooserActivity.this;

                            // Without a token the login screen opens for result 51735, handled in
                            // onActivityResult. Otherwise like or unlike is sent by the current
                            // flag, and count and flag change only when the response is accepted,
                            // e.g. 10 likes and not liked become 11 and liked.
                            if (!UserToken.hasToken()) {
                                Intent intent = CompositionLoginActivity.createIntent(activity, false, docId);
                                startActivityForResult(intent, 51735);
                            } else {
                                final boolean wasLiked = composition.likedByMe;
                                if (wasLiked) {
                                    AnalyticsEvent.compositionUnlike(docId);
                                } else {
                                    AnalyticsEvent.compositionLike(docId);
                                }
                                final int likesBefore = composition.likes;
                                Call<Void> call;
                                if (wasLiked) {
                                    call = RestClient.getClient(activity).unlike(docId);
                                } else {
                                    call = RestClient.getClient(activity).like(docId);
                                }

                                call.enqueue(new retrofit2.Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        if (ErrorHandler.handleResponse(activity, response)) {
                                            composition.likedByMe = !wasLiked;
                                            composition.likes = likesBefore + (wasLiked ? -1 : 1);
                                            if (likesView != null) {
                                                likesView.setText(Utils.formatLikeCount(getApplicationContext(), composition.likes));
                                                likesView.setChecked(composition.likedByMe);
                                            }
                                            // Other screens learn the new count and state through
                                            // EventBus.
                                            EventBus.getDefault().post(new MixLikeEvent(docId, composition.likes, composition.likedByMe));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        ErrorHandler.showError(activity, t, collapsingToolbar);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Installed through super because this class overrides setToolbarMenuItemClickListener
            // to store outside listeners, which this listener tries first.
            super.setToolbarMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                        return false;

                    // Any menu click clears selections first.
                    resetFragments(null);

                    boolean handled;
                    if (menuItemClickListener != null && menuItemClickListener.onMenuItemClick(item)) {
                        handled = true;
                    } else if (isFavoriteEnabled() && item.getItemId() == R.id.favorite && model != null) {
                        // Favorite toggle on the serial executor: the cached flag, or the database
                        // value when not yet loaded, is inverted and written; the UI thread then
                        // updates the cache, icon and toast, and logs analytics only when added.
                        final long templateId = model.id;
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return work(params);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                apply(result);
                            }

                            protected Boolean work(Void... params) {
                                Boolean result = null;
                                if (!isCancelled() && !Utils.isActivityDestroyed(NewPhotoChooserActivity.this)) {
                                    DbHelper dbHelper = getDbHelper();
                                    Boolean current = favorite;
                                    boolean favorite = !(current == null
                                            ? dbHelper.isFavorite(templateId)
                                            : current);
                                    dbHelper.setFavorite(templateId, favorite);
                                    result = favorite;
                                }

                                return result;
                            }

                            protected void apply(Boolean result) {
                                if (result == null || isCancelled() || Utils.isActivityDestroyed(NewPhotoChooserActivity.this))
                                    return;

                                boolean favorite = result;
                                NewPhotoChooserActivity.this.favorite = result;
                                if (favorite) {
                                    AnalyticsEvent.addToFavorites(NewPhotoChooserActivity.this, model.title);
                                }
                                updateFavoriteItem();

                                Utils.showToast(NewPhotoChooserActivity.this, favorite ? R.string.favorite_added : R.string.favorite_removed, Utils.ToastType.MESSAGE);
                            }

                        }.executeOnExecutor(Utils.serialExecutor);

                        handled = true;
                    } else if (item.getItemId() == R.id.done) {
                        // The done item runs the same code as a tap on the next button.
                        onClick(nextFab);
                        handled = true;
                    } else if (item.getItemId() == com.facebook.R.id.info) {
                        Activity activity = NewPhotoChooserActivity.this;
                        Intent intent = CompositionInfoActivity.createIntent(
                                activity,
                                (CompositionModel) model);
                        // On Android 5.0 only, the info screen opens without the shared preview
                        // transition; later versions share the preview view under the name
                        // preview.
                        if (Utils.hasLollipop() && !Utils.hasLollipopMr1()) {
                            startActivity(intent);
                            handled = true;
                        } else {
                            ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(findViewById(R.id.preview_large), "preview")).toBundle());
                            handled = true;
                        }
                    } else if (item.getItemId() == R.id.doc_abuse) {
                        final long docId = model.id;
                        final Context applicationContext = getApplicationContext();
                        AnalyticsEvent.compositionComplaint(docId);

                        // Sends a report with a fixed reason text; success and failure give
                        // different toasts.
                        RestClient.getClient(applicationContext).abuseDoc(docId, "I just don't like it").enqueue(new retrofit2.Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.isSuccessful()) {
                                    Utils.showToast(applicationContext, R.string.mixes_report_sent, Utils.ToastType.MESSAGE);
                                } else {
                                    Utils.showToast(applicationContext, R.string.mixes_error_sending_report, Utils.ToastType.ERROR);
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                ErrorHandler.showError(applicationContext, t);
                            }
                        });

                        handled = true;
                    } else if (item.getItemId() == R.id.delete) {
                        final long docId = model.id;
                        final Context context = getApplicationContext();
                        // After the user confirms, the document is deleted; on success the three
                        // feeds are notified and the activity finishes.
                        DeleteDialogFragment.newInstance(NewPhotoChooserActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    AnalyticsEvent.compositionDelete(docId);
                                    RestClient.getClient(context).deleteDoc(docId).enqueue(new retrofit2.Callback<Void>(){
                                        @Override
                                        public void onResponse(Call<Void> call, Response<Void> response) {
                                            if (ErrorHandler.handleResponse(context, response)) {
                                                context.getContentResolver().notifyChange(Constants.myFeedUri, null);
                                                context.getContentResolver().notifyChange(Constants.feedUri, null);
                                                context.getContentResolver().notifyChange(Constants.bestFeedUri, null);
                                                NewPhotoChooserActivity.this.finish();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Void> call, Throwable t) {
                                            ErrorHandler.showError(context, t);
                                        }
                                    });
                                }
                            }
                        });
                        handled = true;
                    } else {
                        handled = false;
                    }

                    return handled;
                }
            });

            updateMenuItems();
        }
    }

    /**
     * Overridden to keep outside listeners in a field instead of replacing the combined listener
     * from inflateToolbarMenu.
     */
    @Override
    public void setToolbarMenuItemClickListener(Toolbar.OnMenuItemClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }

    /**
     * Shows the favorite item with the filled or empty icon once the state is known; an unknown
     * state or a missing model hides it.
     */
    private void updateFavoriteItem() {
        Boolean _favorite = this.favorite;
        if (favoriteItem != null) {
            if (model != null && _favorite != null) {
                favoriteItem.setIcon(_favorite ? R.drawable.ic_favorite1 : R.drawable.ic_favorite0);
                favoriteItem.setChecked(_favorite);
                favoriteItem.setVisible(true);
            } else {
                favoriteItem.setVisible(false);
            }
        }
    }

    /**
     * Creates the helper on first use and caches it in the field.
     */
    private DbHelper getDbHelper() {
        DbHelper dbHelper = this.dbHelper;
        if (dbHelper == null) {
            dbHelper = this.dbHelper = new DbHelper(this);
        }

        return dbHelper;
    }

    /**
     * Clears the recent selection in the page at index 2 and the multi-photo list's selection,
     * except in the given fragment class, then refreshes menu and action mode. Passing null clears
     * both.
     */
    private void resetFragments(Class<? extends Fragment> except) {
        if (except != PhotoChooserImageFragment.class) {
            PhotoChooserImageFragment ifragment = getImageFragment(2);
            if (ifragment != null) {
                ifragment.clearSelectedRecent();
            }
        }

        if (except != PhotoMultiListFragment.class) {
            PhotoMultiListFragment mfragment = getMultiListFragment();
            if (mfragment != null) {
                mfragment.clearSelection();
            }
        }

        updateMenuItems();
    }
    
    /**
     * Selection mode means recent photos selected on the current page or items selected in the
     * multi-photo list.
     */
    private boolean isInSelectionMode() {
        PhotoChooserImageFragment ifragment = getCurrentImageFragment();
        if (ifragment != null && ifragment.hasSelectedRecent()) {
            return true;
        }
        if (isMultiple()) {
            PhotoMultiListFragment mfragment = getMultiListFragment();
            if (mfragment != null && mfragment.hasSelection()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only multi-photo templates can have chosen photos waiting in the list.
     */
    private boolean hasChosenPhotos() {
        if (isMultiple()) {
            PhotoMultiListFragment mfragment = getMultiListFragment();
            if (mfragment != null && mfragment.hasPhotos()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until the fragment at index 2 exists and, for multi-photo templates, the list as well.
     * A selection opens the action mode. Otherwise, when the list has chosen photos but
     * the button cannot be shown, the done item appears instead, and favorite, likes, info and
     * delete or report are hidden.
     */
    public void updateMenuItems() {
        if (getImageFragment(2) == null || (isMultiple() && getMultiListFragment() == null))
            return;

        boolean inSelectionMode = isInSelectionMode();
        // Chosen photos count only outside selection mode, so the next button hides while
        // selecting.
        boolean listHasPhotos = !inSelectionMode && hasChosenPhotos();

        if (inSelectionMode) {
            showActionMode();
        } else {
            finishActionMode();
        }

        boolean showDoneItem = false;
        if (listHasPhotos) {
            // showDoneItem stays false when the button did show; it becomes true only as a fallback
            // when the button could not be shown.
            if (!showFab()) {
                showDoneItem = true;
            }
        } else {
            hideFab();
        }

        Menu menu = getToolbarMenu();
        if (menu != null) {
            MenuItem done = menu.findItem(R.id.done);
            // Items are changed only when their visibility differs, avoiding needless menu
            // updates.
            if (done != null && done.isVisible() != showDoneItem) {
                done.setVisible(showDoneItem);
            }
        }

        boolean showOtherItems = !showDoneItem;
        boolean showFavoriteMenu = showOtherItems && isFavoriteEnabled();

        if (menu != null) {
            MenuItem favorite = menu.findItem(R.id.favorite);
            if (favorite != null && favorite.isVisible() != showFavoriteMenu) {
                favorite.setVisible(showFavoriteMenu);
            }
        }

        if (model instanceof CompositionModel) {
            if (menu != null) {
                MenuItem likes = menu.findItem(R.id.text_likes);
                if (likes != null && likes.isVisible() != showOtherItems) {
                    likes.setVisible(showOtherItems);
                }
            }

            if (menu != null) {
                MenuItem info = menu.findItem(com.facebook.R.id.info);
                if (info != null && info.isVisible() != showOtherItems) {
                    info.setVisible(showOtherItems);
                }
            }

            // Owners get the delete item, others the report item, matching what inflateToolbarMenu
            // left visible.
            int itemId = ((CompositionModel) model).ownedByMe ? R.id.delete : R.id.doc_abuse;
            if (menu != null) {
                MenuItem deleteOrReport = menu.findItem(itemId);
                if (deleteOrReport != null && deleteOrReport.isVisible() != showOtherItems) {
                    deleteOrReport.setVisible(showOtherItems);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection and only then leaves the screen.
        if (isInSelectionMode()) {
            resetFragments(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finishAfterTransition() {
        // The composition header's correction is turned off before the exit transition.
        if (collapsingToolbar != null && isCompositionMode) {
            ((CollapsingCompositionLayout)collapsingToolbar).setDisableCorrection(true);
        }
        super.finishAfterTransition();
    }

    /**
     * A tap on the next button with chosen photos starts cropping with every listed photo and the
     * list's transition pair, then starts an upload for the pairs whose local URI isUriSupported
     * rejects; any click ends by clearing selections.
     */
    @Override
    public void onClick(View v) {
        if (v == nextFab && hasChosenPhotos()) {
            PhotoMultiListFragment fragment = getMultiListFragment();
            if (!Utils.isFragmentDestroyed(fragment)) {
                ArrayList<CropNRotateModel> models = fragment.getPhotos();
                startCropActivity(models, fragment.getTransitionPair());
                if (isMultiple()) {
                    ArrayList<ImageUriPair> pairs = new ArrayList<>(models.size());
                    for (CropNRotateModel model : models) {
                        if (Utils.isUriSupported(this, model.uriPair.localUri))
                            continue;

                        pairs.add(model.uriPair);
                    }
                    CacheAndUpload.startUpload(this, getSessionId(), pairs, false,
                            AnalyticsInfo.create(model,
                                    AnalyticsEvent.ProcessingType.getProcessingType(this, model)),
                            AnalyticsEvent.ProcessingStage.UploadBg_1);
                }
            }
        }

        resetFragments(null);
    }

    /**
     * Returns false when an action mode already exists, so repeated calls keep a single mode.
     */
    public boolean showActionMode() {
        if (actionMode != null)
            return false;

        actionMode = new ToolbarActionMode(this, actionToolbar, actionModeCallback, true);
        return true;
    }

    /**
     * The field itself is cleared by the callback's onDestroyActionMode, not here.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private boolean showFab() {
        return nextFab != null && fabBehavior != null && fabBehavior.show(nextFab);
    }

    private void hideFab() {
        if (nextFab != null && fabBehavior != null) {
            fabBehavior.hide(nextFab);
        }
    }

    /**
     * A fragment that starts a selection keeps selections of its own class; the others are cleared.
     */
    public void onFragmentSelectionStarted(Fragment fragment) {
        resetFragments(fragment.getClass());
        // The action mode opens at once, before updateMenuItems reruns the full check.
        showActionMode();
        updateMenuItems();
    }

    public void onFragmentSelectionEnded(Fragment fragment) {
        resetFragments(null);
    }

    /**
     * Shows the selected count as the action mode title; ignored when no mode is open.
     */
    public void setSelectedCount(int num) {
        if (actionMode != null) {
            actionMode.setTitle(Integer.toString(num));
        }
    }

    /**
     * Called when the album picker shows or hides: the adapter is updated, the tabs are rebuilt
     * when their count no longer matches, one fewer while the picker is visible since refreshTabs
     * skips index 2, and the pager moves to the computed tab on first launch or whenever the
     * picker shows.
     */
    public void onAlbumsToggled(boolean show, boolean recentVisible) {
        pageAdapter.setAlbumPickerVisible(show);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.photo_chooser_tab_text_selected));

        int tabCount = show ? pageAdapter.getCount() - 1 : pageAdapter.getCount();
        if (tabLayout.getTabCount() != tabCount) {
            refreshTabs();
            setupTabs();
        }

        // The show flag is passed as the hasRecently argument.
        int tabIndex = computeTabIndex(show, recentVisible);
        if (firstLaunch && tabPager.getCurrentItem() != tabIndex) {
            tabPager.setCurrentItem(tabIndex, false);
        } else if (show) {
            tabPager.setCurrentItem(tabIndex, false);
        }

        firstLaunch = false;
    }

    /**
     * Rebuilds the tabs from the adapter titles, skipping index 2 while the album picker is
     * visible, and reselects the tab at the pager's current position when that tab exists.
     */
    private void refreshTabs() {
        tabLayout.removeAllTabs();
        if (pageAdapter != null) {
            boolean withoutAlbum = pageAdapter.isAlbumPickerVisible();
            int count = pageAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (withoutAlbum && i == 2)
                    continue;
                TabLayout.Tab tab = tabLayout.newTab().setText(pageAdapter.getPageTitle(i));
                tabLayout.addTab(tab, false);
            }
            if (tabPager != null && count > 0) {
                int position = tabPager.getCurrentItem();
                if (position != tabLayout.getSelectedTabPosition() && position < tabLayout.getTabCount()) {
                    TabLayout.Tab tab = tabLayout.getTabAt(position);
                    if (tab != null) {
                        tab.select();
                    }
                }
            }
        }
    }
}
