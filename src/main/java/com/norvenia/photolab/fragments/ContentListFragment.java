/*
 * Shows a grid of typed content (templates, categories, links and ad rows) for one content type
 * and id read from the fragment arguments. onViewCreated builds the grid, wraps a single content
 * adapter in an EmbeddedRecyclerViewAdapter and starts a loader whose id is derived from type and
 * id. onLoadFinished reorders ad rows, fills the adapter, attaches it to the RecyclerView and sets
 * the toolbar title and subtitle. Clicks go through itemClickListener, which maps the outer
 * position back to the inner adapter before acting. For content type 2100000 a
 * FavoriteTemplatesGroup adds multi-selection driving a floating button, back-press handling and a
 * toolbar listener, all switched by setActive.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.EmbeddedRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.embeddeds.EmbeddedPhotoColladaBanner;
import com.norvenia.photolab.adapters.embeddeds.EmbeddedPhotoLabBanner;
import com.norvenia.photolab.adapters.groups.FavoriteTemplatesGroup;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdFetcher;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FullSpanCategoryGridSpacingItemDecoration;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.loaders.ContentCursorLoader;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.ExtendedTemplateModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContentListFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Pair<Cursor, List<TypedContent>>>, MainTabsFragment.OnPageSelectedListener {

    /**
     * Bundle keys shared by the create*Args factories, onViewCreated and the loader arguments, so
     * all of them must stay in sync.
     */
    private static final String CONTENT_TYPE = "content_type";
    private static final String CONTENT_ID = "content_id";
    private static final String LEGACY_ID = "legacy_id";

    public static final String TAG = Utils.getClassTag(ContentListFragment.class);

    /**
     * Throttles item clicks so rapid repeated taps do not start several screens.
     */
    private final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

    /**
     * Outer adapter given to the RecyclerView; it holds the content adapter and maps outer
     * positions to it. It is nulled in onDestroyView and onLoaderReset, and most methods treat
     * null as "no view".
     */
    private EmbeddedRecyclerViewAdapter embeddedAdapter;
    private TypedContentAdapter adapter;

    private EmptyRecyclerView recyclerView;
    private FullSpanGridLayoutManager layoutManager;
    private EmbeddedPhotoColladaBanner colladaBanner;
    private EmbeddedPhotoLabBanner labBanner;

    private int contentType;
    private int contentId;
    private String legacyId;

    private Toolbar.OnMenuItemClickListener menuItemClickListener;
    private boolean pendingUpdate;
    private FloatingActionButton fab;

    /**
     * Handles a tap on any grid item. It returns early if the activity is gone, the fragment is
     * not resumed, the blocker rejects the tap or the adapters are not built yet. Otherwise it
     * dispatches on the item kind.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        @TargetApi(17)
        @SuppressLint("SwitchIntDef")
        public void onItemClick(RecyclerView.ViewHolder holder) {
            Activity activity = getActivity();
            if (Utils.isActivityDestroyed(activity)
                    || !(ContentListFragment.this.isResumed())
                    || !actionBlocker.isActionAllowed() || adapter == null || embeddedAdapter == null) {
                return;
            }

            // NO_POSITION means the holder is being removed or rebound, so the tap is ignored.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || !embeddedAdapter.isSelectableAt(position)) {
                return;
            }

            // Ad rows open the pro-version offer instead of content. The source label depends only
            // on whether the content type is 2400000.
            if (holder instanceof TypedContentAdapter.AdItemHolder || holder instanceof TypedContentAdapter.AdScrollItemHolder) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).launchProVersion(activity,
                            contentType == 2400000 ? "categories_grid" : "templates_grid", "ads");
                }
                return;
            }

            // The outer position includes items of other embedded adapters. Only taps that resolve
            // to this fragment's adapter with a non-negative inner position continue. For example,
            // outer position 7 may map to inner position 5.
            GroupRecyclerViewAdapter.PositionInfo positionInfo = embeddedAdapter.getPositionInfo(position);
            if (positionInfo == null || positionInfo.adapter != adapter || positionInfo.innerPosition < 0) {
                return;
            }
            TypedContent content = adapter.getContent(positionInfo.innerPosition);
            if (content == null) {
                return;
            }

            if (content instanceof ExtendedTemplateModel) {
                ExtendedTemplateModel et = (ExtendedTemplateModel) content;
                AnalyticsEvent.TemplateSelectedFrom templateSelectedFrom = null;
                // Only content types 2100000 and 2200000 (Tab) and 2300000 (Category) log a
                // template-selected event; any other type skips analytics but still opens the
                // template.
                switch (contentType) {
                    case 2100000:
                    case 2200000:
                        templateSelectedFrom = AnalyticsEvent.TemplateSelectedFrom.Tab;
                        break;
                    case 2300000:
                        templateSelectedFrom = AnalyticsEvent.TemplateSelectedFrom.Category;
                        break;
                }

                if (templateSelectedFrom != null) {
                    AnalyticsEvent.templateSelected(et.legacyId, templateSelectedFrom, legacyId);
                }
                // Without a network the chooser is not opened and only a toast is shown.
                if (!Utils.isNetworkConnected(activity)) {
                    Utils.showToast(activity, R.string.no_connection, Utils.ToastType.MESSAGE);
                } else {
                    showAd();
                    Intent intent = NewPhotoChooserActivity.createLaunchIntent(activity, et.toTemplateModel());
                    // The shared-element transition casts the holder to FxItemHolder, so template
                    // items must be bound with that holder type; its image view is matched under
                    // the name "preview".
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                            Pair.create(((TypedContentAdapter.FxItemHolder) holder).imageView, "preview"));
                    ActivityCompat.startActivity(activity, intent, options.toBundle());
                }
            } else if (content instanceof CategoryModel) {
                // The analytics event is sent even for a disabled category; only the navigation is
                // skipped.
                CategoryModel category = (CategoryModel) content;
                if (!TextUtils.isEmpty(category.legacyId)) {
                    AnalyticsEvent.categorySelected(category.legacyId, AnalyticsEvent.CategorySelectedFrom.CATEGORIES);
                }
                if (!category.isDisabled()) {
                    Bundle args = ContentListFragment.createCategoryArgs((int) category.id, category);
                    ((MainActivity) activity).openCategory((int) category.id, args);
                }
            } else if (content instanceof LinkModel) {
                // The whole link branch is wrapped in a Throwable catch, so a bad URL or a missing
                // market app only logs an error.
                LinkModel model = (LinkModel) content;
                AnalyticsEvent.linkClicked(activity, Long.toString(model.id));
                try {
                    // With no app bundle the link URL is opened with ACTION_VIEW. Otherwise the
                    // installed app is launched, falling back to the market intent when the
                    // package has no launch intent.
                    if (Utils.isEmptyText(model.appBundle)) {
                        ContentListFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Utils.parseUri(model.linkUrl)));
                    } else {
                        AnalyticsEvent.adClicked("banner_house_ad");
                        Intent marketIntent = activity.getPackageManager().getLaunchIntentForPackage(model.appBundle);
                        if (null == marketIntent) {
                            marketIntent = BuildConfig.MARKET.getMarketIntent(activity, model.appBundle, "banner", "house_ad");
                        }
                        activity.startActivity(marketIntent);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "house_ad click", t);
                }
            }
        }
    };

    /**
     * Asks an already existing AdFetcher to refresh its ads; peekInstance may return null, in
     * which case nothing is created or refreshed.
     */
    private void showAd() {
        if (Utils.isContextAvailable(getContext())) {
            AdFetcher adFetcher = AdFetcher.peekInstance();
            if (adFetcher != null) {
               adFetcher.refreshAds();
            }
        }
    }

    /**
     * Fixed, unmodifiable set of template ids checked by isSpecialTemplate.
     */
    private final static List<Integer> templateIds = Collections.unmodifiableList(
            Arrays.asList(1672, 1673, 1744, 1745, 1746, 1747, 1748));

    /**
     * Narrows the model id to int before the lookup, so only ids within the int range can match.
     */
    public static boolean isSpecialTemplate(TemplateModel tm) {
        return templateIds.contains((int) tm.id);
    }

    public ContentListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.templ_list, container, false);
    }

    /**
     * Requires fragment arguments from one of the create*Args factories, since getArguments is
     * used without a null check. It must run before the loader callbacks, because it creates the
     * adapters they fill.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final MainActivity mainActivity = (MainActivity) getActivity();

        Resources resources = getResources();
        Bundle args = getArguments();
        contentType = args.getInt(CONTENT_TYPE);
        contentId = args.getInt(CONTENT_ID);
        legacyId = args.getString(LEGACY_ID);

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The column count comes from resources, so it can differ by screen configuration, and it
        // becomes the span count used for ad placement in onLoadFinished.
        int gridColNum = getResources().getInteger(R.integer.grid_col_num);
        layoutManager = new FullSpanGridLayoutManager(mainActivity, gridColNum);
        recyclerView.setLayoutManager(layoutManager);

        ArrayList<GroupAdapter> adapters = new ArrayList<>(4);

        final int gridItemDivider;
        final int gridEdge;
        FullSpanProportionalGridSpacingItemDecoration gridSpacingItemDecoration;

        // Content type 2400000 uses the category spacing decoration and, when the edge is wider
        // than the divider, extra horizontal padding. For example, an edge of 24 px and a divider
        // of 8 px give 16 px of padding on each side.
        int paddingHor = 0;
        if (contentType == 2400000) {
            gridItemDivider = resources.getDimensionPixelSize(R.dimen.group_grid_divider);
            gridEdge = resources.getDimensionPixelSize(R.dimen.group_grid_edge);
            gridSpacingItemDecoration = new FullSpanCategoryGridSpacingItemDecoration(getContext(),
                    gridColNum, gridItemDivider, true, gridEdge, false);
            if (gridEdge > gridItemDivider) {
                paddingHor = gridEdge - gridItemDivider;
            }
        }
        else {
            gridItemDivider = resources.getDimensionPixelSize(R.dimen.effect_grid_divider);
            gridEdge = resources.getDimensionPixelSize(R.dimen.effect_grid_edge);
            gridSpacingItemDecoration = new FullSpanProportionalGridSpacingItemDecoration(gridColNum, gridItemDivider,
                    false, gridEdge, false, 1f);
        }
        recyclerView.addItemDecoration(gridSpacingItemDecoration);

        // Clip-to-padding is turned off so items scroll under the padding instead of being cut at
        // it.
        if (paddingHor > 0) {
            recyclerView.setPadding(paddingHor, 0, paddingHor, 0);
            recyclerView.setClipToPadding(false);
        }

        AdFetcher adFetcher = AdFetcher.getInstanceForActivity(getContext().getApplicationContext(), mainActivity);
        // Cell width is the screen width minus both edges, shared among the columns. For example,
        // 1080 px wide, 16 px edge, 8 px divider and 3 columns give (1080 - 32 + 8) / 3 - 8 = 344
        // px.
        int width = (int)((float)(Utils.getScreenSize(mainActivity).x - 2 * gridEdge + gridItemDivider) / gridColNum - gridItemDivider);

        // Only content type 2100000 gets the selection adapter and a FAB. The FAB comes from the
        // activity on the Amazon market and from this layout otherwise.
        if (contentType == 2100000) {
            if (Utils.isAmazonMarket()) {
                fab = mainActivity.getFab();
            } else {
                fab = (FloatingActionButton) view.findViewById(R.id.delete_fab);
            }
            // The FAB click deletes the selection. Qualifying templates (ExtendedTemplateModel
            // with an id other than -1) are first copied into a separate list, then the selection
            // is cleared and the database updates run on a new background thread.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fab.hide();
                    final FavoriteTemplatesGroup adapter1 = (FavoriteTemplatesGroup) adapter;
                    final List<Integer> selected = adapter1.getSelectedPositions();
                    final List<TypedContent> selectedTemplates = new ArrayList<>();
                    for (int index : selected) {
                        if (index != RecyclerView.NO_POSITION) {
                            TypedContent cm = adapter.getContent(index);
                            if (cm instanceof ExtendedTemplateModel && cm.id != -1L) {
                                selectedTemplates.add(cm);
                            }
                        }
                    }
                    if (selected.size() > 0) {
                        adapter1.clearSelection();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The thread checks the fragment once before opening the database;
                                // the getContext call that follows depends on that check.
                                if (Utils.isFragmentDestroyed(ContentListFragment.this)) {
                                    return;
                                }
                                DbHelper dbHelper = new DbHelper(getContext());
                                for (TypedContent cm : selectedTemplates) {
                                    dbHelper.ignoreTemplateChange(cm.id, false);
                                }
                            }
                        }).start();
                    }
                }
            });

            // The multi-choice callbacks show the FAB when a selection starts and hide it when it
            // ends; count changes are ignored.
            adapter = new FavoriteTemplatesGroup(mainActivity, savedInstanceState , width,
                    new MultiChoiceController.OnMultiChoiceListener() {
                        @Override
                        public void onSelectionStarted() {
                            fab.show();
                        }
                        @Override
                        public void onSelectionEnded() {
                            fab.hide();
                        }
                        @Override
                        public void onSelectionCountChanged(int count) {

                        }
                    }, adFetcher, getLoaderId());

            // Back is consumed only while a selection exists: it clears the selection and hides
            // the FAB instead of leaving the screen. onDestroyView unregisters this listener.
            mainActivity.setOnBackPressedListener(new ToolbarActivity.OnBackPressedListener() {
                @Override
                public boolean consumeBackPress() {
                    if (adapter != null) {
                        FavoriteTemplatesGroup adapter1 = (FavoriteTemplatesGroup) adapter;
                        if (adapter1.getSelectedPositions().size() > 0) {
                            adapter1.clearSelection();
                            fab.hide();
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Any toolbar menu click clears the selection but returns false, so the item is still
            // handled elsewhere. setActive installs it only on the Amazon market.
            menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    clearFavoriteSelection();
                    return false;
                }
            };
        } else {
            adapter = new TypedContentAdapter(mainActivity, width, adFetcher, getLoaderId());
        }
        adapter.setOnItemClickListener(itemClickListener);
        adapters.add(adapter);

        if (Utils.isContextAvailable(mainActivity)) {
        }

        // Stable ids let the RecyclerView keep item views across setItems calls, which matters
        // together with the disabled change animations.
        embeddedAdapter = new EmbeddedRecyclerViewAdapter(adapters);
        embeddedAdapter.setHasStableIds(true);

        // For content type 2100000 an empty list shows the favoriteEmpty text view instead of the
        // grid.
        if (contentType == 2100000) {
            TextView favoriteEmpty = (TextView) view.findViewById(R.id.favoriteEmpty);
            favoriteEmpty.setTypeface(AssetTypefaceManager.getRobotoLight(mainActivity));

            recyclerView.setEmptyView(favoriteEmpty);
        }

        if (Utils.isAmazonMarket() && !isTabContent()) {
            mainActivity.setTitleText(null);
            mainActivity.setSubtitleText(null);
        }

        // The loader gets type and id in its own bundle because onCreateLoader reads them from
        // there, not from the fragment arguments.
        Bundle loaderArgs = new Bundle();
        loaderArgs.putInt(CONTENT_TYPE, contentType);
        loaderArgs.putInt(CONTENT_ID, contentId);
        getLoaderManager().initLoader(getLoaderId(), loaderArgs, this);
    }

    /**
     * Combines type and id with bitwise OR, for example 2300000 | 5 = 2300005. onCreateLoader and
     * onLoadFinished drop any loader whose id differs from this value.
     */
    private int getLoaderId() {
        return contentType | contentId;
    }

    /**
     * fab is set only in the 2100000 branch, where the adapter is a FavoriteTemplatesGroup, so the
     * cast holds whenever fab is non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fab != null) {
            FavoriteTemplatesGroup adapter1 = (FavoriteTemplatesGroup) adapter;
            adapter1.saveInstanceState(outState);
        }
    }

    /**
     * Content type 2400000 shows the main menu and ads only when not unlocked and not on the
     * Amazon market. Non-tab content shows or clears them by unlock state. Tab content leaves the
     * toolbar alone.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (contentType == 2400000) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (Utils.isNotUnlocked(mainActivity) && !Utils.isAmazonMarket()) {
                mainActivity.inflateToolbarMenu(R.menu.main);
                mainActivity.setAdsShown(true);
            }
        } else if (!isTabContent()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (Utils.isNotUnlocked(mainActivity)) {
                mainActivity.inflateToolbarMenu(R.menu.main);
                mainActivity.setAdsShown(true);
            } else {
                mainActivity.clearToolbarMenu();
                mainActivity.setAdsShown(false);
            }
        }
    }

    /**
     * Any pending update is applied before setActive, which would otherwise apply it again.
     * Content type 2300000 also refreshes its ads on each resume.
     */
    @Override
    public void onResume() {
       super.onResume();

       if (pendingUpdate) {
           applyPendingUpdate();
       }

       setActive(true);
        if (contentType == 2300000) {
            onPageSelected2();
        }
    }

    /**
     * setActive(false) runs first so the FAB and selection are reset while the adapters still
     * exist. The RecyclerView adapter is cleared before the items, and the outer adapter is
     * detached so it stops observing the inner one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setActive(false);
        if (contentType == 2100000 && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setOnBackPressedListener(null);
        }
        if (embeddedAdapter != null) {
            recyclerView.setAdapter(null);
            adapter.setItems(null);

            embeddedAdapter.detachFromAdapters();
            embeddedAdapter = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        releaseAds();
    }

    /**
     * Returns null for a destroyed fragment or a foreign id, so no loader is created in those
     * cases.
     */
    @Override
    public Loader<Pair<Cursor, List<TypedContent>>> onCreateLoader(int id, Bundle args) {
        if (Utils.isFragmentDestroyed(this) || id != getLoaderId()) {
            return null;
        }
        return new ContentCursorLoader(getContext(), args.getInt(CONTENT_TYPE), args.getInt(CONTENT_ID));
    }

    /**
     * Every guard returns silently: a destroyed fragment, a foreign loader, a null result or a
     * view that was already torn down.
     */
    @Override
    public void onLoadFinished(Loader<Pair<Cursor, List<TypedContent>>> loader, Pair<Cursor, List<TypedContent>> data) {
        if (Utils.isFragmentDestroyed(this)) {
            return;
        }
        if (loader == null || loader.getId() != getLoaderId() || data == null) {
            return;
        }
        List<TypedContent> templateModels = data.second;
        if (templateModels == null || embeddedAdapter == null) {
            return;
        }

        try {
            final MainActivity activity = (MainActivity) getActivity();
            if (Utils.isActivityDestroyed(activity)) {
                return;
            }

            // Indexes of AdScrollModel entries are collected in ascending order; the rearrangement
            // below depends on that order.
            ArrayList<Integer> ads = null;

            for (int i = 0; i < templateModels.size(); i++) {
                if (templateModels.get(i) instanceof AdScrollModel) {
                    if (ads == null) {
                        ads = new ArrayList<>();
                    }
                    ads.add(i);
                }
            }

            layoutManager.clearFullSpanPositions();
            int spanCount = 0;
            // The list is copied before editing so the loader's own list is left unchanged. With
            // more than 2 columns each ad is removed, and later indexes are shifted by the count
            // already removed: ads at 4 and 9 remove index 4, then index 8.
            if (!Utils.isEmptyCollection(ads)) {
                templateModels = new ArrayList<>(templateModels);

                // ad rows are dropped on wide grids, otherwise moved to the start of their row and spanned fully
                spanCount = layoutManager.getSpanCount();
                int removed = 0;
                for (int pos : ads) {
                    if (spanCount > 2) {
                        templateModels.remove(pos - removed);
                        removed++;
                        continue;
                    }
                    // With 1 or 2 columns an ad not at a row start moves to that start and is
                    // marked full span. For example, with 2 columns an ad at 3 goes to 2 and
                    // position 2 spans both columns.
                    if (pos % spanCount != 0) {
                        TypedContent temp = templateModels.remove(pos);
                        templateModels.add(pos - (pos % spanCount), temp);
                        pos -= (pos % spanCount);
                    }
                    layoutManager.addFullSpanPosition(pos);
                }
            }
            // The outer adapter is attached only after the first data set, and is not reattached
            // on later loads.
            adapter.setItems(templateModels);
            if (recyclerView.getAdapter() != embeddedAdapter) {
                recyclerView.setAdapter(embeddedAdapter);
            }
            if (BillingWrapper.isPro(activity)) {
                activity.clearToolbarMenu();
                activity.setAdsShown(false);
            }

            // Only non-tab content (any content outside the Amazon market) updates the toolbar and
            // may leave the screen when empty.
            if (!isTabContent()) {
                if (templateModels.isEmpty()) {
                    Log.w(TAG, "Load category with empty content. Go Home (showDefaultPage)");
                    // The return to the default page is posted to the view's queue and rechecks
                    // the fragment, since it may be gone by then.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Utils.isFragmentDestroyed(ContentListFragment.this)) {
                                return;
                            }
                            activity.showDefaultPage();
                        }
                    });
                    return;
                }

                Bundle args = getArguments();
                // When the activity has no model for this id, the title and news count come from
                // the arguments set by createCategoryArgs.
                CategoryModel model = activity.getCategory(contentId);

                int news;
                String title;
                if (model != null) {
                    title = model.title;
                    news = model.newsCount;
                } else {
                    title = args.getString(Intent.EXTRA_TITLE);
                    news = args.getInt("news");
                }

                Resources resources = activity.getResources();
                int templateCount = 0;
                // The subtitle counts only template items, not links, categories or ads. For
                // example, 12 templates with 3 news give the two plural strings joined by a space;
                // news of 0 or less adds nothing.
                for (int i = 0; i < templateModels.size(); i++) {
                    if (templateModels.get(i) instanceof ExtendedTemplateModel) {
                        templateCount++;
                    }
                }
                String subtitle = resources.getQuantityString(R.plurals.effects, templateCount, templateCount);
                if (news > 0) {
                    String newStr = resources.getQuantityString(R.plurals.new_effects, news, news);
                    subtitle += " " + newStr;
                }

                activity.setTitleText(LocalizedString.getLocalized(activity, title));
                activity.setSubtitleText(subtitle);
            }

            updateBannerPositions();

        } catch (Throwable error) {
            // Any failure while applying the result is only logged with the category id, and the
            // list keeps its previous state.
            Log.i(TAG, "TemplateGroupId=" + getCategoryId(), error);
        }
    }

    /**
     * Places banners relative to the adapter's item count: the first at half the adjusted count
     * and the second at the end. For example, 10 items with a first banner present give 12, so
     * that banner goes to 6. With no context, no outer adapter or no items, both get -1.
     */
    private void updateBannerPositions() {
        if (Utils.isContextAvailable(getContext()) && embeddedAdapter != null) {
            int itemCount = adapter.getItemCount();
            if (itemCount > 0) {
                int currentLabCount = (colladaBanner == null ? 0 : 1) ;
                int updatedLabCount =  (colladaBanner == null ? 0 : 1) ;

                itemCount = itemCount + currentLabCount;
                int updatedCount = itemCount + updatedLabCount;

                if (colladaBanner != null) {
                    colladaBanner.setPosition(updatedCount >> 1);
                }

                if (labBanner != null) {
                    labBanner.setPosition(updatedCount - labBanner.getItemCount());
                }

                return;
            }
        }

        // nothing to show: hide banners
        if (colladaBanner != null) {
            colladaBanner.setPosition(-1);
        }

        if (labBanner != null) {
            labBanner.setPosition(-1);
        }
    }

    /**
     * The pro check comes first and returns without clearing pendingUpdate. The update is applied
     * only when the flag is set and the fragment is resumed.
     */
    private boolean applyPendingUpdate() {
        if (BillingWrapper.isPro(getContext())) {
            return false;
        }

        if (!pendingUpdate || !isResumed()) {
            return false;
        }

        pendingUpdate = false;
        updateBannerPositions();

        return true;
    }

    /**
     * Drops the loader's data by detaching the outer adapter from the view and emptying the inner
     * one.
     */
    @Override
    public void onLoaderReset(Loader<Pair<Cursor, List<TypedContent>>> loader) {
        if (embeddedAdapter != null) {

            recyclerView.setAdapter(null);
            adapter.setItems(null);
            embeddedAdapter = null;
        }
    }

    /**
     * Only clears selections on the outer adapter; it does nothing once the view is destroyed.
     */
    public void releaseAds() {
        if (embeddedAdapter != null) {
            embeddedAdapter.clearSelections();
        }
    }

    /**
     * Becoming visible always activates. Becoming hidden deactivates only on the Amazon market,
     * and only when the parent tabs fragment's current tab type is not FREE_STICKERS.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            setActive(true);
        } else if (Utils.isAmazonMarket()) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof MainTabsFragment
                    && ((MainTabsFragment) parentFragment).getCurrentTabType(Tab.FX) != Tab.FREE_STICKERS) {
                setActive(false);
            }
        }
    }

    /**
     * The FAB is shown only if the fragment is both active and resumed. For content type 2100000,
     * deactivating also clears the selection, and on the Amazon market the toolbar listener is
     * installed or removed.
     */
    public void setActive(boolean isActive) {
        updateFabState(isActive && isResumed());
        if (contentType == 2100000) {
            if (Utils.isAmazonMarket()) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.setToolbarMenuItemClickListener(isActive ? menuItemClickListener : null);
                }
            }
            if (!isActive) {
                clearFavoriteSelection();
            }
        }

        if (pendingUpdate) {
            applyPendingUpdate();
        }
        // Banner positions are recomputed on every activation, even with no pending update.
        if (isActive) {
            updateBannerPositions();
        }
    }

    /**
     * Returns "group" plus the id for type 2300000 and "tab" plus the id otherwise. For example,
     * type 2300000 with id 12 gives "group12", a missing id gives "tab-1", and no arguments give
     * "undefined".
     */
    public String getContentKey() {
        Bundle args = getArguments();
        return args == null ? "undefined" : ((args.getInt(CONTENT_TYPE) != 2300000 ? "tab" : "group")
                + args.getInt(CONTENT_ID, -1));
    }

    /**
     * Returns -1 unless the arguments hold content type 2300000.
     */
    public int getCategoryId() {
        int categoryId = -1;
        Bundle args = getArguments();
        if (args != null && args.getInt(CONTENT_TYPE) == 2300000) {
            categoryId = args.getInt(CONTENT_ID, categoryId);
        }
        return categoryId;
    }

    /**
     * Fixed to content type 2100000, so the fragment built from these arguments gets the selection
     * adapter and the FAB.
     */
    public static Bundle createLegacyArgs(String legacyContentId, int contentId) {
        Bundle bundle = new Bundle();
        bundle.putInt(CONTENT_TYPE, 2100000);
        bundle.putInt(CONTENT_ID, contentId);
        bundle.putString(LEGACY_ID, legacyContentId);
        return bundle;
    }

    public static Bundle createArgs(int contentType, int contentId, String legacyId) {
        Bundle bundle = new Bundle();
        bundle.putInt(CONTENT_TYPE, contentType);
        bundle.putInt(CONTENT_ID, contentId);
        bundle.putString(LEGACY_ID, legacyId);
        return bundle;
    }

    /**
     * Title and news count are stored only when a model is given; without one, onLoadFinished
     * falls back to a null title and 0 news when the activity has no model either.
     */
    public static Bundle createCategoryArgs(int categoryId, CategoryModel cm) {
        Bundle bundle = new Bundle();
        bundle.putInt(CONTENT_TYPE, 2300000);
        bundle.putInt(CONTENT_ID, categoryId);
        if (cm != null) {
            bundle.putString(LEGACY_ID, cm.legacyId);
            bundle.putInt("news", cm.newsCount);
            bundle.putString(Intent.EXTRA_TITLE, cm.title);
        }
        return bundle;
    }

    /**
     * Always false outside the Amazon market; there, every type except 2300000 counts as tab
     * content.
     */
    public boolean isTabContent() {
        if (Utils.isAmazonMarket()) {
            Bundle bundle = getArguments();
            return bundle != null && bundle.getInt(CONTENT_TYPE) != 2300000;
        }
        return false;
    }

    /**
     * Like onSaveInstanceState, the cast relies on fab being set only together with a
     * FavoriteTemplatesGroup.
     */
    private void updateFabState(boolean isActive) {
        if (fab != null) {
            // An empty selection or an inactive fragment hides the FAB. Only an active fragment with a
            // selection shows it.
            if (!isActive || ((FavoriteTemplatesGroup) adapter).getSelectedPositions().size() <= 0) {
                fab.hide();
            } else {
                fab.show();
            }
        }
    }

    /**
     * The content type check guards both the cast and fab, which are set only for type 2100000.
     */
    private void clearFavoriteSelection() {
        if (contentType == 2100000 && adapter != null) {
            ((FavoriteTemplatesGroup) adapter).clearSelection();
            fab.hide();
        }
    }

    /**
     * Fetches ads first and then refreshes the ad items already in the list, and only while a
     * context and the adapter exist.
     */
    @Override
    public void onPageSelected2() {
        if (Utils.isContextAvailable(getContext()) && adapter != null) {
           adapter.fetchAds();
           adapter.refreshAdItems();
        }
    }
}
