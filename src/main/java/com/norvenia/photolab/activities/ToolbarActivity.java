/*
 * Builds the shared shell for the app's screens: a custom toolbar, an optional side drawer listing
 * pages, categories and an about entry, a banner ad, and a loading indicator tied to config sync.
 * onCreate picks the layout through the three layout-resource hooks, wires the drawer's grouped
 * list and a cursor loader that refills the category group, then finds the toolbar views and calls
 * setupToolbar. onStart registers with EventBus and may request a config sync that shows the
 * loading views, and a ConfigLoadingEndEvent hides them again. The toolbar's title, subtitle,
 * height and navigation button are driven through this class's methods, not through the platform
 * action bar or options menu.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.SideAboutGroup;
import com.norvenia.photolab.adapters.groups.SideCategoryGroup;
import com.norvenia.photolab.adapters.groups.SideGroupTitleGroup;
import com.norvenia.photolab.adapters.groups.SideHeaderGroup;
import com.norvenia.photolab.adapters.groups.SidePageGroup;
import com.norvenia.photolab.controls.DrawerWrapper;
import com.norvenia.photolab.controls.recycler.LinearDividerDecoration;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.loaders.GroupsCursorLoader;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import icepick.Icepick;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class ToolbarActivity extends BaseActivity implements OnItemClickListener
{
    /**
     * Tag passed to ErrorLocalization and to the log call that ignores the late back-press
     * exception.
     */
    private static final String TAG2 = Utils.getClassTag(ToolbarActivity.class);
    protected Toolbar toolbar;
    protected DrawerWrapper drawer;
    private ImageButton navigationButton;
    private TextView titleView;
    private TextView subtitleView;
    private ProgressBar progressBar;
    protected View drawerLoadingView;
    protected View fullscreenLoadingView;
    protected RecyclerView recyclerView;
    protected GroupRecyclerViewAdapter groupAdapter;
    protected SidePageGroup pageGroup;
    protected SideCategoryGroup categoryGroup;
    protected SideAboutGroup aboutGroup;
    /**
     * Set by markPauseTime and reset to 0 by clearPauseTime in onResume; wasRecentlyPaused
     * measures from it.
     */
    private long pauseTime;
    private CoordinatorLayout coordinatorLayout;
    private PublisherAdView adView;
    private Handler adHandler;
    private Runnable adLoadRunnable;
    private OnBackPressedListener backPressedListener;
    /**
     * True only for an activity created without saved state, and cleared at the end of the first
     * onStart, so it covers exactly one onStart pass.
     */
    private boolean firstStart;
    /**
     * True while a loading indicator shown during the first onStart is still visible; when it is
     * hidden, onLoadingFinished runs.
     */
    private boolean loadingShown;

    /**
     * Returning a value of 0 or less, as this default does, makes onCreate skip the drawer
     * entirely and use only the container layout.
     */
    protected int getDrawerLayoutRes()
    {
        return -1;
    }

    protected int getContainerLayoutRes()
    {
        return R.layout.activity_content_container;
    }

    /**
     * The inflated layout is added into the base_content_parent view if the container layout has
     * one; a value of 0 or less skips it.
     */
    protected int getBaseContentLayoutRes()
    {
        return R.layout.activity_base_content;
    }

    /**
     * Called from onCreate only after the toolbar views are found, so the title, subtitle and back
     * button it sets land on real views. The title comes from the launching intent's EXTRA_TITLE,
     * run through LocalizedString.
     */
    protected void setupToolbar()
    {
        setTitleText(LocalizedString.getLocalized(this, getIntent().getStringExtra(Intent.EXTRA_TITLE)));
        setSubtitleText(null);
        setBackNavigation();
    }

    /**
     * @param color your color to set to the content frame, or 0 to clear the background
     */
    protected void setContentFrameColor(int color)
    {
        // The value is resolved with ContextCompat.getColor, so a nonzero argument must be a color
        // resource id rather than a color value.
        View frame = findViewById(R.id.content_frame);
        if (frame != null) {
            if (color != 0) {
                frame.setBackgroundColor(ContextCompat.getColor(this, color));
            } else {
                CompatibilityHelper.setViewBackground(frame, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("2312", "Activity name: " + getClass().getSimpleName());
        // Restores Icepick-annotated fields before firstStart is computed and before any view
        // setup reads them.
        Icepick.restoreInstanceState(this, savedInstanceState);
        firstStart = savedInstanceState == null;

        int drawerLayoutRes = getDrawerLayoutRes();
        int contentLayoutRes = getContainerLayoutRes();
        // With a drawer layout, the drawer wraps the content; if DrawerWrapper cannot be created
        // for the window, the container layout replaces the drawer layout, and drawer,
        // recyclerView and the drawer groups stay null.
        if (drawerLayoutRes <= 0) {
            setContentView(contentLayoutRes);
        } else {
            setContentView(drawerLayoutRes);
            drawer = DrawerWrapper.createForWindow(getWindow());

            if (drawer == null) {
                setContentView(contentLayoutRes);
            } else {
                drawer.inflateContent(this, contentLayoutRes);

                View drawerNaviContainer = findViewById(R.id.drawer_navi_container);
                drawerLoadingView = findViewById(R.id.drawer_loading);
                recyclerView = (RecyclerView) findViewById(android.R.id.list);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);

                // Group order sets the flat list order: header, pages, group title, categories,
                // about. The page, category and about groups are kept in fields so onItemClick can
                // tell clicks apart by adapter identity.
                ArrayList<GroupAdapter> adapters = new ArrayList<>(4);
                adapters.add(new SideHeaderGroup(this));

                pageGroup = new SidePageGroup(this);
                adapters.add(pageGroup);

                final SideGroupTitleGroup titleGroup = new SideGroupTitleGroup(this);
                adapters.add(titleGroup);

                categoryGroup = new SideCategoryGroup(this);
                adapters.add(categoryGroup);

                aboutGroup = new SideAboutGroup(this);
                adapters.add(aboutGroup);

                groupAdapter = new GroupRecyclerViewAdapter(adapters);
                groupAdapter.setOnItemClickListener(this);
                recyclerView.setAdapter(groupAdapter);

                Drawable decoration = ContextCompat.getDrawable(this, R.drawable.side_divider);

                final LinearDividerDecoration dividerDecoration;

                if (!Utils.isAmazonMarket()) {
                    dividerDecoration = new LinearDividerDecoration(1, decoration);
                } else {
                    // On this branch the skipped divider position is the title group's first flat
                    // position plus one; for example, a title at flat position 3 leaves position 4
                    // undivided. It is computed once, when the decoration is built.
                    dividerDecoration = new LinearDividerDecoration(1, decoration) {
                        // no divider is drawn right after the group title
                        final int headerPosition = !Utils.isAmazonMarket() ? -1
                                : groupAdapter.getFlatPosition(titleGroup, 0) + 1;

                        @Override
                        public void drawDivider(Canvas c, Drawable drawable, int position) {
                            if (position != headerPosition) {
                                super.drawDivider(c, drawable, position);
                            }
                        }
                    };
                }

                recyclerView.addItemDecoration(dividerDecoration);

                // Drawer open and close events are forwarded to the overridable onDrawerOpened and
                // onDrawerClosed hooks.
                drawer.setup(this, null, drawerNaviContainer, com.norvenia.stickers.R.string.app_name,
                        com.norvenia.stickers.R.string.app_name, new DrawerWrapper.DrawerListener()
                        {
                            @Override
                            public void onDrawerOpened()
                            {
                                ToolbarActivity.this.onDrawerOpened();
                            }

                            @Override
                            public void onDrawerClosed()
                            {
                                ToolbarActivity.this.onDrawerClosed();
                            }
                        });
            }
        }

        int baseContentLayoutRes = getBaseContentLayoutRes();
        if (baseContentLayoutRes > 0) {
            View baseParent = findViewById(R.id.base_content_parent);
            if (baseParent instanceof ViewGroup) {
                getLayoutInflater().inflate(baseContentLayoutRes, (ViewGroup) baseParent, true);
            }
        }

        fullscreenLoadingView = findViewById(R.id.fullscreen_loading);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The built-in title, subtitle, icon and logo are cleared because the toolbar's own
            // child views show these instead.
            toolbar.setNavigationIcon(null);
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
            toolbar.setLogo(null);

            navigationButton = (ImageButton) toolbar.findViewById(android.R.id.button1);
            titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                titleView.setTypeface(AssetTypefaceManager.getRobotoMedium(this));
            }
            subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
            if (subtitleView != null) {
                subtitleView.setTypeface(AssetTypefaceManager.getRobotoRegular(this));
            }

            progressBar = (ProgressBar) toolbar.findViewById(R.id.toolbar_progress_bar);

            setupToolbar();
        }

        // The ad listener only reports analytics: open, loaded with result 1, and failed with
        // result 0 plus the error code as text.
        if (Utils.isContextAvailable(this)) {
            adView = (PublisherAdView) findViewById(R.id.admob_smart);
            if (adView != null) {
                adView.setAdListener(new AdListener()
                {
                    private String currentAdUnitId()
                    {
                        return ToolbarActivity.this.adView == null ? "" : ToolbarActivity.this.adView.getAdUnitId();
                    }

                    @Override
                    public void onAdOpened()
                    {
                        super.onAdOpened();
                        AnalyticsEvent.fullscreenAdsShown(ToolbarActivity.this, currentAdUnitId());
                    }

                    @Override
                    public void onAdLoaded()
                    {
                        AnalyticsEvent.adRequestDone(currentAdUnitId(), 1, "", null);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode)
                    {
                        AnalyticsEvent.adRequestDone(currentAdUnitId(), 0, Integer.toString(errorCode), String.valueOf(errorCode));
                    }
                });

                adHandler = new Handler(Looper.getMainLooper());
                // Posting the load to the main looper runs it after onCreate returns. The runnable
                // returns early if the activity is already destroyed, and destroyAds removes it if
                // it has not yet run.
                adLoadRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (Utils.isActivityDestroyed(ToolbarActivity.this) || adView == null) {
                            return;
                        }
                        try {
                            Context context = adView.getContext();
                            AnalyticsEvent.adRequestSend(adView.getAdUnitId());
                            adView.loadAd(AdHelper.createAdRequest(context));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                adHandler.post(adLoadRunnable);
            }
        }

        // The category loader is started only when the drawer was built, because categoryGroup is
        // assigned only on that path. Both callbacks check the same id, 99000, and ignore any
        // other.
        if (categoryGroup != null) {
            getSupportLoaderManager().initLoader(99000, null, new LoaderManager.LoaderCallbacks<Cursor>()
            {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args)
                {
                    return Utils.isActivityDestroyed(ToolbarActivity.this) || id != 99000
                            ? null : new GroupsCursorLoader(ToolbarActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
                {
                    if (Utils.isActivityDestroyed(ToolbarActivity.this)
                            || loader == null || loader.getId() != 99000
                            || cursor == null || cursor.isClosed() || categoryGroup == null) {
                        return;
                    }
                    try {
                        if (cursor.moveToFirst()) {
                            // The currently selected category is remembered by id, not position,
                            // because setCategories can reorder or resize the list. For example,
                            // if id 7 sat at inner position 2 and moves to 4, the flat selection
                            // follows it to 4; if id 7 is gone, getFlatPosition returns -1 and the
                            // selection is left unchanged.
                            CategoryModel[] categories = DbHelper.readCategories(cursor);
                            int selectedId = -1;
                            GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.getPositionInfo(groupAdapter.getSelectedPosition());
                            if (positionInfo != null && positionInfo.adapter == categoryGroup) {
                                selectedId = categoryGroup.getCategoryId(positionInfo.innerPosition);
                            }
                            categoryGroup.setCategories(categories);
                            if (selectedId != -1) {
                                int position = groupAdapter.getFlatPosition(categoryGroup, categoryGroup.getPositionById(selectedId));
                                if (position != -1) {
                                    groupAdapter.setSelectedPosition(position);
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        ErrorLocalization.showError(ToolbarActivity.this, TAG2, ex);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader)
                {
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Sends a navbarOpen analytics event unless the activity is already destroyed; subclasses
     * overriding it should call super to keep that.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onDrawerOpened()
    {
        if (!Utils.isActivityDestroyed(this)) {
            AnalyticsEvent.navbarOpen();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onDrawerClosed()
    {
    }

    /**
     * Closes the drawer first, then reads the holder's position, so the drawer closes even when
     * the click is then ignored. About opens AboutActivity and keeps this screen. Pages and
     * categories open MainActivity with CLEAR_TOP and then finish this activity.
     */
    @Override
    public void onItemClick(RecyclerView.ViewHolder holder)
    {
        if (Utils.isActivityDestroyed(this)) {
            return;
        }
        if (drawer != null) {
            drawer.close();
        }
        int position = holder.getAdapterPosition();
        // NO_POSITION means the holder is no longer bound to an adapter position.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        GroupRecyclerViewAdapter.PositionInfo info = groupAdapter.getPositionInfo(position);
        if (info == null) {
            return;
        }
        if (info.adapter == aboutGroup) {
            startActivity(AboutActivity.newIntent(this));
            return;
        }

        Intent intent;

        // Any group other than the about and page groups falls into the category branch, which
        // reads category data at the inner position within its group.
        if (info.adapter == pageGroup) {
            intent = MainActivity.newIntent(this, false, Settings.getDefaultTab(getApplicationContext()));
            AnalyticsEvent.tabSelected("Home", AnalyticsEvent.CategorySelectedFrom.DRAWER);
        } else {
            int categoryPosition = info.innerPosition;
            String categoryName = categoryGroup.getCategoryLegacyId(categoryPosition);
            if (categoryName != null) {
                AnalyticsEvent.categorySelected(categoryName, AnalyticsEvent.CategorySelectedFrom.DRAWER);
            }
            intent = MainActivity.newIntent(this, true, categoryGroup.getCategoryId(categoryPosition));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume()
    {
        // clearPauseTime makes wasRecentlyPaused false again once the screen is visible.
        super.onResume();
        clearPauseTime();
        if (adView != null) {
            try {
                adView.resume();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onPause()
    {
        // The ad is paused before super.onPause, and in onResume it resumes after super.onResume.
        // Ad failures are only printed, so they never stop the lifecycle call.
        if (adView != null) {
            try {
                adView.pause();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Ads are torn down before super.onDestroy, which also cancels a load still waiting on the
        // handler.
        destroyAds();
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        // Whether to sync is decided before super.onStart and before firstStart is cleared. That
        // is on the first start, or when analytics reports the app as idle. requestUpdate
        // returning true means a sync was requested, so the loading views are shown until
        // ConfigLoadingEndEvent arrives.
        boolean sync = firstStart || AnalyticsWrapper.getInstance().isAppIdle();
        super.onStart();
        // Registration here pairs with the unregister in onStop, so handle only receives events
        // while the activity is started.
        EventBus.getDefault().register(this);
        Log.d(getClass().getSimpleName(), "EventBus.register()");
        if (sync && SyncConfigService.requestUpdate(getApplicationContext(), true, Utils.getClassTag(getClass()))) {
            setLoading(true);
        }
        firstStart = false;
    }

    @Override
    protected void onStop()
    {
        EventBus.getDefault().unregister(this);
        Log.d(getClass().getSimpleName(), "EventBus.unregister()");
        super.onStop();
    }

    /**
     * Created lazily on the main looper by setLoading and reused for the hide timers.
     */
    private Handler delayHandler;
    private boolean loading;
    /**
     * Posted with a delay, either to keep the indicator up for its minimum time or as a 9-second
     * cap if no end event comes.
     */
    private Runnable hideLoadingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            setLoading(false);
        }
    };
    /**
     * uptimeMillis when the indicator was last shown, or 0 after it is hidden.
     */
    private long loadingStartTime;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingEndEvent event)
    {
        setLoading(false);
    }

    /**
     * Showing takes effect at once and schedules a forced hide after 9 seconds. Hiding takes
     * effect at once only if the indicator has been up for at least 2 seconds. Trace: shown at
     * 1000 ms, end event at 1500 ms, so the hide is posted for 500 ms later and the runnable at
     * 2000 ms hides it. If nothing is shown, loadingStartTime is 0, so the elapsed check passes
     * and the hide is immediate.
     */
    private void setLoading(boolean loading)
    {
        if (Utils.isActivityDestroyed(this)) {
            return;
        }
        if (delayHandler == null) {
            delayHandler = new Handler(getMainLooper());
        }

        if (loading || SystemClock.uptimeMillis() - loadingStartTime >= 2000) {
            delayHandler.removeCallbacks(hideLoadingRunnable);
            if (loading) {
                delayHandler.postDelayed(hideLoadingRunnable, 9000);
            }
            setLoadingState(loading);
            loadingStartTime = loading ? SystemClock.uptimeMillis() : 0;
        } else {
            // keep the loading indicator visible for at least 2 seconds
            delayHandler.postDelayed(hideLoadingRunnable, 2000 - (SystemClock.uptimeMillis() - loadingStartTime));
        }
    }

    public boolean isLoading()
    {
        return loading;
    }

    /**
     * Runs the onLoadingFinished hook when a first-start indicator is hidden. loadingShown can
     * only become true while firstStart is still true, which is during the first onStart.
     */
    protected void setLoadingState(boolean loading)
    {
        if (loadingShown && !loading) {
            onLoadingFinished();
        }
        loadingShown = firstStart && loading;
        this.loading = loading;

        if (drawerLoadingView != null) {
            drawerLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (fullscreenLoadingView != null) {
            fullscreenLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    protected void onLoadingFinished()
    {
    }

    /**
     * Hook for subclasses: the screen's content is set up (ready) or not.
     */
    protected void onContentReady(boolean ready)
    {
    }

    /**
     * Hook for subclasses: the next screen has been started from this one.
     */
    protected void onNavigated()
    {
    }

    @Override
    public void onBackPressed()
    {
        handleBackPress(false);
    }

    /**
     * An open drawer always takes the press first. With fromBackButton true the listener is
     * skipped, because the navigation button already asked it through isBackPressIntercepted.
     * Otherwise the listener can consume the press, and only an unconsumed press is logged and
     * passed to the platform.
     */
    public void handleBackPress(boolean fromBackButton)
    {
        if (Utils.isActivityDestroyed(this)) {
            return;
        }
        if (drawer != null && drawer.isOpen()) {
            drawer.close();
        } else if (fromBackButton || backPressedListener == null || !backPressedListener.consumeBackPress()) {
            AnalyticsEvent.backButton(this);
            callSuperBackPressed();
        }
    }

    /**
     * Only the IllegalStateException with that exact message, raised when back is pressed after
     * state was saved, is logged and dropped. Any other exception is rethrown unchanged.
     */
    protected final void callSuperBackPressed()
    {
        try {
            super.onBackPressed();
        } catch (IllegalStateException ex) {
            if (!"Can not perform this action after onSaveInstanceState".equals(ex.getMessage())) {
                throw ex;
            }
            Log.e(TAG2, "Ignore exception", ex);
        }
    }

    public CoordinatorLayout getCoordinatorLayout()
    {
        return coordinatorLayout;
    }

    /**
     * Only hiding has an effect: false destroys and hides the ad view, while true does nothing and
     * cannot bring a destroyed ad back.
     */
    public void setAdsShown(boolean shown)
    {
        if (!shown) {
            destroyAds();
        }
    }

    private void destroyAds()
    {
        // adHandler and adLoadRunnable are set together in onCreate, so the handler exists
        // whenever the runnable does.
        if (adLoadRunnable != null) {
            adHandler.removeCallbacks(adLoadRunnable);
        }
        if (adView != null) {
            try {
                adView.destroy();
                adView.setVisibility(View.GONE);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A single listener is held; setting a new one replaces the old, and null removes it.
     */
    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener)
    {
        this.backPressedListener = onBackPressedListener;
    }

    /**
     * Whether the back-press listener takes this back press; the close and back buttons ask this
     * before handleBackPress(true), which no longer consults the listener.
     */
    public boolean isBackPressIntercepted()
    {
        return backPressedListener != null && backPressedListener.consumeBackPress();
    }

    public void setToolbarVisibility(int visibility)
    {
        if (toolbar != null && toolbar.getVisibility() != visibility) {
            toolbar.setVisibility(visibility);
        }
    }

    public Menu getToolbarMenu()
    {
        return toolbar != null ? toolbar.getMenu() : null;
    }

    public void clearToolbarMenu()
    {
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            if (menu != null) {
                menu.clear();
            }
        }
    }

    protected void setToolbarMenuCallbacks(MenuPresenter.Callback cb, MenuBuilder.Callback mcb)
    {
        if (toolbar != null) {
            toolbar.setMenuCallbacks(cb, mcb);
        }
    }

    /**
     * Clears the toolbar menu first, so repeated calls replace the items instead of adding to
     * them.
     */
    public void inflateToolbarMenu(int menuResId)
    {
        if (toolbar != null) {
            clearToolbarMenu();
            toolbar.inflateMenu(menuResId);
        }
    }

    public void setToolbarMenuItemClickListener(Toolbar.OnMenuItemClickListener listener)
    {
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Both platform setTitle overloads are routed to the custom title view, so the toolbar's
     * built-in title stays empty.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        setTitleText(title);
    }

    @Override
    public void setTitle(int titleId)
    {
        setTitleRes(titleId);
    }

    public void setTitleRes(int titleResId)
    {
        setTitleText(getString(titleResId));
    }

    /**
     * An empty or null text hides the title view rather than leaving an empty line in place.
     */
    public void setTitleText(CharSequence text)
    {
        if (titleView != null) {
            titleView.setText(text);
            int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
            if (titleView.getVisibility() != visibility) {
                titleView.setVisibility(visibility);
            }
        }
    }

    /**
     * The subtitle counts as shown when its view exists and holds non-empty text.
     */
    protected Pair<Integer, Integer> getToolbarHeights()
    {
        return computeToolbarHeights(subtitleView != null && !TextUtils.isEmpty(subtitleView.getText()));
    }

    /**
     * Returns the pair as (subtitle height, main height). Each height is at least the theme's
     * actionBarSize. On tablet layouts, or with no subtitle, both values are equal. For example,
     * an action bar of 56 px, a toolbar_height of 56 and a toolbar_height_subtitle of 72 on a
     * phone with a subtitle gives (72, 56).
     */
    protected Pair<Integer, Integer> computeToolbarHeights(boolean showSubtitle)
    {
        if (toolbar == null) {
            return Pair.create(0, 0);
        }

        Resources resources = getResources();

        boolean isTablet = getResources().getBoolean(R.bool.tablet_layouts);
        TypedArray attrs = toolbar.getContext().getTheme().obtainStyledAttributes(new int[]{com.facebook.R.attr.actionBarSize});
        final int actionBarHeight = attrs.getDimensionPixelSize(0, 0);
        attrs.recycle();

        int main = Math.max(actionBarHeight, resources.getDimensionPixelSize(R.dimen.toolbar_height));
        int subtitle = isTablet || !showSubtitle ? main : Math.max(actionBarHeight, resources.getDimensionPixelSize(R.dimen.toolbar_height_subtitle));

        return Pair.create(subtitle, main);
    }

    /**
     * The larger of the two heights; with (72, 56) that is 72.
     */
    public int getToolbarHeight()
    {
        Pair<Integer, Integer> height = getToolbarHeights();
        return Math.max(height.first, height.second);
    }

    public void setSubtitleText(CharSequence text)
    {
        if (subtitleView != null) {
            subtitleView.setText(text);
            int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
            if (subtitleView.getVisibility() != visibility) {
                subtitleView.setVisibility(visibility);
            }
        }
        // The subtitle changes the required toolbar height, so every subtitle change re-runs the
        // height animation.
        animateToolbarHeight(getToolbarHeights());
    }

    /**
     * Jumps straight to the larger height when the toolbar has no fixed height yet. Otherwise it
     * animates from the current height at 4 ms per pixel, so going from 56 to 72 takes 64 ms. The
     * smaller height becomes the minimum height once the target is reached.
     */
    protected void animateToolbarHeight(Pair<Integer, Integer> heightPair)
    {
        if (toolbar == null) {
            return;
        }

        final int maxHeight = Math.max(heightPair.first, heightPair.second);
        final int minHeight = Math.min(heightPair.first, heightPair.second);

        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        if (layoutParams == null) {
            // Layout params are required here because the toolbar's height is set through them; a
            // toolbar that is not attached to a parent throws.
            throw new IllegalStateException("Toolbar.getLayoutParams() returns null!");
        }

        if (layoutParams.height <= 0 || layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT || layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = maxHeight;
            toolbar.setLayoutParams(layoutParams);
        } else {
            if (layoutParams.height != maxHeight) {
                final int startHeight = layoutParams.height;
                Animation animation = new Animation()
                {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t)
                    {
                        if (toolbar == null) {
                            return;
                        }
                        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
                        if (layoutParams == null) {
                            return;
                        }
                        // The final frame sets the exact target and the minimum height, so
                        // rounding in the interpolated steps does not leave the toolbar one pixel
                        // off.
                        if (interpolatedTime >= 1) {
                            layoutParams.height = maxHeight;
                            toolbar.setMinimumHeight(minHeight);
                        } else {
                            layoutParams.height = startHeight + (int) ((maxHeight - startHeight) * interpolatedTime);
                        }
                        toolbar.setLayoutParams(layoutParams);
                        toolbar.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds()
                    {
                        return true;
                    }
                };

                animation.setDuration(Math.abs(maxHeight - startHeight) << 2);
                toolbar.startAnimation(animation);
            } else {
                toolbar.setMinimumHeight(minHeight);
            }
        }

        // Content is re-centred for the new heights right away, without waiting for the animation
        // to end.
        layoutToolbarContent(heightPair);
    }

    /**
     * Overridable hook; the default centres the navigation button and the title block.
     */
    protected void layoutToolbarContent(Pair<Integer, Integer> heights)
    {
        centerVertically(heights, toolbar, navigationButton);
    }

    /**
     * The top margin is half the space left in the smaller height: a 48 px button in 56 px gets 4
     * px, and a child taller than the height gets 0. The title block uses its fixed height, or its
     * measured height if none is fixed. It is skipped while neither is known yet, which is the
     * case before it is measured.
     */
    public static void centerVertically(Pair<Integer, Integer> heights, Toolbar toolbar, ImageButton navigationButton)
    {
        if (toolbar == null || navigationButton == null) {
            return;
        }
        final int minHeight = Math.min(heights.first, heights.second);
        ViewGroup.LayoutParams lp = navigationButton.getLayoutParams();

        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) lp;
            final int margin = Math.max(0, minHeight - lp.height) >> 1;
            if (margin != layoutParams.topMargin) {
                layoutParams.topMargin = margin;
                navigationButton.setLayoutParams(layoutParams);
            }
        }

        View content = toolbar.findViewById(R.id.toolbar_text);
        if (content != null) {
            lp = content.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) lp;
                int height = layoutParams.height > 0 ? layoutParams.height : content.getMeasuredHeight();
                if (height > 0) {
                    final int margin = Math.max(0, minHeight - height) >> 1;
                    if (margin != layoutParams.topMargin) {
                        layoutParams.topMargin = margin;
                        content.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    @Override
    public boolean shouldUpRecreateTask(Intent targetIntent)
    {
        // Returning true when this activity is the root of its task makes up navigation build a
        // new task for the parent instead of just finishing.
        return isTaskRoot() || super.shouldUpRecreateTask(targetIntent);
    }

    public void setBackNavigation()
    {
        if (navigationButton != null) {
            navigationButton.setImageResource(R.drawable.ic_back);
            navigationButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Up navigation is tried first; only if onSupportNavigateUp returns false does
                    // the button act as back, with the listener check skipped.
                    if (!ToolbarActivity.this.onSupportNavigateUp()) handleBackPress(true);
                }
            });
            if (navigationButton.getVisibility() != View.VISIBLE) {
                navigationButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setNavigationIcon(int icon, View.OnClickListener listener)
    {
        if (navigationButton != null) {
            navigationButton.setImageResource(icon);
            navigationButton.setOnClickListener(listener);
            if (navigationButton.getVisibility() != View.VISIBLE) {
                navigationButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The scroll flags let the toolbar scroll away, reappear on any upward scroll and snap to
     * fully shown or hidden. The expand or collapse step runs only when the flag equals
     * ViewCompat.isLaidOut: true acts on an already laid-out toolbar, false only before layout,
     * and null never. When it runs, it collapses a scrollable bar and expands an unscrollable one.
     */
    public void setToolbarScrollable(boolean scrollable, Boolean collapseOnScrollableAndExpandOnUnscrollable)
    {
        if (toolbar != null) {
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            if (lp instanceof AppBarLayout.LayoutParams) {
                AppBarLayout.LayoutParams blp = (AppBarLayout.LayoutParams) lp;
                blp.setScrollFlags(scrollable ? AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL : 0);
                toolbar.setLayoutParams(lp);

                if (collapseOnScrollableAndExpandOnUnscrollable != null
                        && collapseOnScrollableAndExpandOnUnscrollable == ViewCompat.isLaidOut(toolbar)) {
                    setAppBarExpanded(!scrollable, true);
                }
            }
        }
    }

    /**
     * Does nothing unless the toolbar's direct parent is an AppBarLayout.
     */
    public void setAppBarExpanded(boolean expanded, boolean animate)
    {
        if (toolbar != null) {
            ViewParent appBarLayout = toolbar.getParent();
            if (appBarLayout instanceof AppBarLayout) {
                ((AppBarLayout) appBarLayout).setExpanded(expanded, animate);
            }
        }
    }

    /**
     * Colours the enclosing AppBarLayout when there is one, since its background sits behind the
     * toolbar, otherwise the toolbar itself. Not transparent means colorPrimary.
     */
    public void setToolbarTransparent(boolean transparent)
    {
        if (toolbar != null) {
            ViewParent appBarLayout = toolbar.getParent();
            View bar = appBarLayout instanceof AppBarLayout ? (View) appBarLayout : toolbar;
            bar.setBackgroundColor(transparent ? android.graphics.Color.TRANSPARENT : ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * Elevation goes on the same view that setToolbarTransparent colours.
     */
    public void setToolbarElevation(int elevation)
    {
        if (toolbar != null) {
            ViewParent appBarLayout = toolbar.getParent();
            ViewCompat.setElevation(appBarLayout instanceof AppBarLayout ? (View) appBarLayout : toolbar, elevation);
        }
    }

    /**
     * The button toggles the drawer if one exists, and is still shown when there is no drawer. The
     * drawer's own indicator is set to the same icon.
     */
    protected void setMenuNavigation()
    {
        if (navigationButton != null) {
            navigationButton.setImageResource(R.drawable.ic_menu);
            navigationButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (drawer != null) {
                        drawer.toggle();
                    }

                }
            });
            if (navigationButton.getVisibility() != View.VISIBLE) {
                navigationButton.setVisibility(View.VISIBLE);
            }
        }

        if (drawer != null) {
            drawer.setIndicator(R.drawable.ic_menu);
        }
    }

    /**
     * The toolbar is never installed as the support action bar, so this and the overrides below
     * hand out no action bar, action mode or options menu. Menus are handled through the toolbar
     * menu methods above.
     */
    @Deprecated
    @Override
    public ActionBar getSupportActionBar()
    {
        return null;
    }

    @Deprecated
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        return null;
    }

    @Deprecated
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Deprecated
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return false;
    }

    @Deprecated
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return false;
    }

    protected void markPauseTime()
    {
        pauseTime = SystemClock.elapsedRealtime();
    }

    protected void clearPauseTime()
    {
        pauseTime = 0;
    }

    /**
     * True within 5 seconds of markPauseTime: marked at 100000 ms and checked at 103000 ms gives
     * 3000, which is under the limit. After clearPauseTime the difference is the full time since
     * boot, so the result is false except right after boot.
     */
    public boolean wasRecentlyPaused()
    {
        return SystemClock.elapsedRealtime() - pauseTime < 5_000;
    }

    @Override
    public void onLowMemory()
    {
        // Glide's memory cache is cleared on low memory and trimmed by the same level in
        // onTrimMemory. Errors are only printed so the platform callback still completes.
        super.onLowMemory();
        try {
            Glide.get(this).clearMemory();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        try {
            Glide.get(this).trimMemory(level);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returning true means the listener handled the back press, and the activity stops there.
     */
    public interface OnBackPressedListener
    {
        boolean consumeBackPress();
    }

    /**
     * Precondition: only valid when the drawer was built, since categoryGroup is assigned only on
     * that path. An id not in the current list gives -1 from getPositionById and therefore null.
     */
    public CategoryModel getCategory(int categoryId)
    {
        int position = categoryGroup.getPositionById(categoryId);
        return position != -1 ? categoryGroup.getCategory(position) : null;
    }
}
