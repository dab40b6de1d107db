/*
 * Shows a paged, staggered grid of documents, with ad entries placed between them, loaded through
 * loader id 0 and refreshed by swipe. onActivityCreated starts the loader, and its onSuccess and
 * onError callbacks fill the adapter or show an error with a retry. Scrolling to the last item
 * asks the same loader for documents after the last document id. Clicking a document opens the
 * photo chooser with a shared-element transition, while ad cells and locked pro items open the pro
 * offer. Sticky like events update one cell and notify its content URI, and scrolling shows or
 * hides the parent CompositionFragment's bottom panel.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.adapters.DocRecyclerViewAdapter;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.controls.EmptyRecyclerView;
import com.norvenia.neuro.controls.HideShowScrollListener;
import com.norvenia.neuro.events.FeedRefreshEvent;
import com.norvenia.neuro.events.MixLikeEvent;
import com.norvenia.neuro.loader.Callback;
import com.norvenia.neuro.loader.FeedLoader;
import com.norvenia.neuro.loader.RetrofitLoader;
import com.norvenia.neuro.loader.RetrofitLoaderManager;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdFetcher;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Serves as its own loader callback: createLoader supplies a FeedLoader and onSuccess or onError
 * receive its results. The tab host's page-selected callback releases work that was held back
 * until the page is shown.
 */
public class FeedFragment extends ToolbarFragment
        implements DocRecyclerViewAdapter.OnImageLoadedCallback,
        Callback<List<NeuroAPI.Doc>>, MainTabsFragment.OnPageSelectedListener {

    public static final String TAG = Utils.getClassTag(FeedFragment.class);
    /**
     * Static, so it outlives fragment instances. It holds the task id for which the entry toast
     * was last shown, so that toast appears once per task; -1 means not yet shown.
     */
    public static int lastTaskId = -1;

    private EmptyRecyclerView recyclerView;
    private View emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private StaggeredGridLayoutManager layoutManager;
    private DocRecyclerViewAdapter adapter;
    private FeedType feedType;
    /**
     * False keeps hideShowListener from hiding the parent's bottom panel, so a list that fits on
     * screen keeps its panel.
     */
    private boolean contentScrollable;
    /**
     * Toast built in onImageLoaded before the page was resumed; onPageSelected2 shows it and then
     * clears it.
     */
    private Toast pendingToast;

    /**
     * Set when loadMore requests another page and cleared in onSuccess and onError; isBusy reads
     * it so repeated scroll events do not send duplicate page requests.
     */
    private boolean loading = false;

    private final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

    /**
     * USER is rejected. Every other type is stored as its ordinal, and the uid argument is always
     * 0, which createLoader passes on to FeedLoader.
     */
    public static FeedFragment newInstance(FeedType feedType) {
        if (feedType == FeedType.USER) {
            throw new IllegalArgumentException("feedType");
        }

        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        feedType.saveState(args);
        args.putInt(Intent.EXTRA_UID, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be read before setupViews, because the adapter is constructed with the feed type.
        feedType = FeedType.restoreState(getArguments());
        setupViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop; a sticky like event posted while stopped is
        // delivered on the next register.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Sticky, so a like made while this fragment was stopped still arrives later, and removing the
     * event stops it from being replayed. The loop copies the liked flag and like count into the
     * first DocModel whose doc id matches and passes its position on, or -1 when no cell matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(MixLikeEvent e) {
        if (Utils.isFragmentDestroyed(this)) return;
        EventBus.getDefault().removeStickyEvent(e);
        int positionWhereChange = -1;
        long mixId = e.mixId;
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                TypedContent c = adapter.getContent(i);
                if (c instanceof DocModel && ((DocModel) c).doc.id == mixId) {
                    ((DocModel) c).doc.setMeLiked(e.liked);
                    ((DocModel) c).doc.likes = e.likes;
                    positionWhereChange = i;
                    break;
                }
            }
        }
        notifyItemChanged(getContext().getContentResolver(), mixId, positionWhereChange);
    }

    /**
     * Falls back to the arguments before onViewCreated has run, and returns null when neither the
     * field nor the arguments hold a type.
     */
    public FeedType getFeedType() {
        return feedType != null ? feedType
                : getArguments() != null && getArguments().containsKey(FeedType.EXTRA)
                ? FeedType.restoreState(getArguments()) : null;
    }

    /**
     * Called once from onViewCreated. It wires the refresh layout, list, grid layout manager, cell
     * padding and adapter, and it needs feedType to be set already.
     */
    private void setupViews(View rootView) {
        final Activity activity = getActivity();
        Resources res = activity.getResources();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(android.R.id.widget_frame);
        swipeRefresh.setColorSchemeResources(R.color.about_link);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
            }
        });

        recyclerView = (EmptyRecyclerView) rootView.findViewById(android.R.id.list);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(hideShowListener);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        emptyView = rootView.findViewById(R.id.empty);

        final float padding = res.getDimension(R.dimen.mix_new_cell_padding);
        final int padding_i = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        final int columnCount = res.getInteger(R.integer.mix_col_num);

        // offset the refresh layout by the cell padding
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                swipeRefresh.getLayoutParams();
        // The left margin uses the padding truncated to whole pixels, the right margin twice the
        // padding rounded up. For example, a padding of 4.5px gives margins of -4 and -10.
        lp.setMargins(-padding_i, 0, -2 * ((int) Math.ceil(padding)), 0);
        swipeRefresh.setLayoutParams(lp);

        // Replaces the prefetch registry that RecyclerView passes in with a wrapper, and reuses
        // that wrapper as long as RecyclerView keeps passing the same registry object.
        layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL) {
            private LayoutPrefetchRegistryImpl prefetchRegistry;

            @Override
            public void collectAdjacentPrefetchPositions(int i, int i2, RecyclerView.State state, RecyclerView.LayoutManager.LayoutPrefetchRegistry layoutPrefetchRegistry) {
                LayoutPrefetchRegistryImpl impl;
                if (this.prefetchRegistry != null && this.prefetchRegistry.registry == layoutPrefetchRegistry) {
                    impl = this.prefetchRegistry;
                } else {
                    impl = new LayoutPrefetchRegistryImpl(layoutPrefetchRegistry);
                    this.prefetchRegistry = impl;
                }

                super.collectAdjacentPrefetchPositions(i, i2, state, impl);
            }

            // wraps the registry so that negative pixel distances are clamped to zero
            class LayoutPrefetchRegistryImpl implements RecyclerView.LayoutManager.LayoutPrefetchRegistry {
                final RecyclerView.LayoutManager.LayoutPrefetchRegistry registry;
                LayoutPrefetchRegistryImpl(RecyclerView.LayoutManager.LayoutPrefetchRegistry registry) {
                    this.registry = registry;
                    Log.i(FeedFragment.TAG, "LPRI created with " + registry);
                }

                @Override
                public void addPosition(int position, int pixel) {
                    // RecyclerView's own registry throws IllegalArgumentException for a negative
                    // distance, so the value is clamped and only that message is logged.
                    if (pixel < 0) {
                        pixel = 0;
                        Log.e(FeedFragment.TAG, "java.lang.IllegalArgumentException: Pixel distance must be non-negative");
                    }
                    registry.addPosition(position, pixel);
                }
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // All four sides of every cell get the same padding, so neighbouring cells end up
                // twice the padding apart.
                outRect.set(padding_i, padding_i, padding_i, padding_i);
            }

        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen width divided evenly across the columns, less one padding. For example, 1080px
        // over 2 columns with 8px padding gives 532px.
        int itemWidth = dm.widthPixels / columnCount - padding_i;

        AdFetcher adFetcher = AdFetcher.getInstance(getContext().getApplicationContext());
        adapter = new DocRecyclerViewAdapter(
                activity,
                adFetcher,
                34564, feedType, itemWidth,
                (float) itemWidth / (dm.heightPixels - com.norvenia.stickers.utils.Utils.dpToPx(82))
        );
        // Stable ids come from getItemId, which notifyItemChanged also compares with the mix id
        // before refreshing a single row.
        adapter.setHasStableIds(true);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder) {
                // The listener holds the activity captured during setup, so it stops if that
                // activity is destroyed or the adapter has been cleared.
                if (Utils.isActivityDestroyed(activity) || FeedFragment.this.adapter == null)
                    return;

                int position = holder.getAdapterPosition();
                // NO_POSITION arrives for a holder whose item was removed or is not yet bound to a
                // position.
                if (position != RecyclerView.NO_POSITION
                        && FeedFragment.this.adapter.isItemSelectable(position)) {
                    if (actionBlocker.isActionAllowed()) {
                        // Ad cells lead to the pro-version offer and never open a document.
                        if (holder instanceof TypedContentAdapter.AdItemHolder
                                || holder instanceof TypedContentAdapter.AdScrollItemHolder) {
                            if (activity instanceof BaseActivity) ((BaseActivity) activity)
                                    .launchProVersion(activity, "composition", "ads");
                            return;
                        }
                        TypedContent content = adapter.getContent(position);
                        if (content == null || !(content instanceof DocModel)) return;
                        NeuroAPI.Doc item = ((DocModel) adapter.getContent(position)).doc;
                        // Deleted documents and cells whose image has not finished loading ignore
                        // the click.
                        if (item.markDeleted || !((DocRecyclerViewAdapter.DocItemHolder) holder).isLoaded()) return;
                        FeedFragment.this.prepareForItemOpen();

                        // Pro items open the pro offer while the app is still locked; other items
                        // open the chooser.
                        if (item.isPro && Utils.isNotUnlocked(activity)) {
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).launchProVersion(activity, "composition", "item");
                            }
                        } else {
                            final CompositionModel model = new CompositionModel(activity, item);
                            // Counts DocModel entries before the click so analytics also gets the
                            // position among documents alone. For example, clicking position 5
                            // with one ad before it gives modelPos 4.
                            int modelPos = 0;
                            for (int i = 0; i < position; i++) {
                                if (adapter.getContent(i) instanceof DocModel) {
                                    modelPos += 1;
                                }
                            }
                            AnalyticsEvent.compositionTemplateSelected(model.id, position, modelPos);
                            final Intent intent = NewPhotoChooserActivity.createLaunchIntent(activity, model);
                            // The clicked cell's collageImage becomes the shared element under the
                            // name "preview".
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                                    Pair.create((View) ((DocRecyclerViewAdapter.DocItemHolder) holder).collageImage, "preview"));
                            ActivityCompat.startActivity(activity, intent, options.toBundle());
                            FeedFragment.this.maybeShowAd();
                        }
                    }
                }
            }
        });
        adapter.setOnImageLoadedCallback(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder instanceof DocRecyclerViewAdapter.DocItemHolder) {
                    // release the image loaded into the recycled view
                    Glide.clear(((DocRecyclerViewAdapter.DocItemHolder) holder).collageImage);
                }
            }
        });
    }

    /**
     * Ads are refreshed only when an AdFetcher instance already exists; when peekInstance returns
     * null, nothing happens.
     */
    private void maybeShowAd() {
        if (!Utils.isContextAvailable(getContext())) return;
        AdFetcher adFetcher = AdFetcher.peekInstance();
        if (adFetcher != null) {
            adFetcher.refreshAds();
        }
    }

    /**
     * Stops a running fling, so the clicked cell stays in place as the shared element of the
     * transition.
     */
    private void prepareForItemOpen() {
        recyclerView.stopScroll();
    }

    /**
     * Refreshes one row when the position is in range and still holds that id, otherwise the whole
     * list. It then notifies the document's content URI and passes the current FeedLoader's doc
     * observer as the originator, so that observer is left out unless it asks for self-change
     * notifications.
     */
    private void notifyItemChanged(ContentResolver contentResolver, long mixId, int positionWhereChange) {

        if (adapter != null) {
            if (adapter.getItemCount() > positionWhereChange && adapter.getItemId(positionWhereChange) == mixId) {
                adapter.notifyItemChanged(positionWhereChange);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        if (contentResolver != null) {
            ContentObserver observer = null;
            if (!Utils.isFragmentDestroyed(this) && getLoaderManager() != null) {
                Loader l = getLoaderManager().getLoader(0);
                if (l != null && l instanceof FeedLoader) {
                    observer = ((FeedLoader) l).getDocObserver();
                }
            }
            contentResolver.notifyChange(Uri.parse("http://feedapi.example/d/" + mixId), observer);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 51735) && (resultCode == Activity.RESULT_OK)) {
            if (getParentFragment() instanceof CompositionFragment) {
                ((CompositionFragment) getParentFragment()).updateMyTabVisibility();
                final Activity activity = getActivity();
                // The result carries the mix id under EXTRA_UID. A like is sent for it, and the
                // feed is marked as changed whether the request succeeds or fails.
                if (data != null && data.hasExtra(Intent.EXTRA_UID)) {
                    long mixId = data.getLongExtra(Intent.EXTRA_UID, -1);

                    RestClient.getClient(activity)
                            .like(mixId)
                            .enqueue(new retrofit2.Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    if (ErrorHandler.handleResponse(activity, response)) {

                                    }
                                    FeedLoader.notifyFeedChanged(activity.getContentResolver());
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    ErrorHandler.showError(activity, t, recyclerView);
                                    FeedLoader.notifyFeedChanged(activity.getContentResolver());
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The load starts here, after onViewCreated has created swipeRefresh and the adapter,
        // which the callbacks use.
        loadFeed();
    }

    /**
     * Shows the spinner and passes loader 0 to RetrofitLoaderManager, with this fragment as the
     * callback.
     */
    private void loadFeed() {
        LoaderManager loaderManager = getLoaderManager();
        swipeRefresh.setRefreshing(true);
        RetrofitLoaderManager.loadWithCallback(loaderManager, 0, this);
    }

    /**
     * Resets an existing FeedLoader. If none exists, for example after onError destroyed it, a new
     * load starts. For the ME feed a fresh sticky FeedRefreshEvent replaces any earlier one, so
     * subscribers that register later still receive it.
     */
    private void refreshFeed() {
        if (Utils.isFragmentDestroyed(this)) return;
        Loader l = getLoaderManager().getLoader(0);
        if (l instanceof FeedLoader) {
            swipeRefresh.setRefreshing(true);
            ((FeedLoader) l).resetFeed();
        } else {
            loadFeed();
        }

        if (feedType == FeedType.ME) {
            EventBus.getDefault().removeStickyEvent(FeedRefreshEvent.class);
            EventBus.getDefault().postSticky(new FeedRefreshEvent());
        }
    }

    /**
     * Asks the current FeedLoader for documents after last_mix_id unless a request is pending or
     * the loader reports its end. With no FeedLoader it falls back to a full load. last_mix_id is
     * -1 when only ads are listed.
     */
    private void loadMore(long last_mix_id) {
        if (Utils.isFragmentDestroyed(this) || isBusy()) return;
        LoaderManager loaderManager = getLoaderManager();

        if (loaderManager != null) {
            final Loader loader = loaderManager.getLoader(0);
            if (loader instanceof FeedLoader) {
                FeedLoader feedLoader = (FeedLoader) loader;
                if (!feedLoader.isEndReached()) {
                    feedLoader.loadSince(last_mix_id);
                    loading = true;
                    swipeRefresh.setRefreshing(true);
                }
            } else {
                loadFeed();
            }
        } else {
            loadFeed();
        }
    }

    /**
     * True while a page request flagged by loadMore is pending, or while loader 0 exists, has
     * started and the manager has running loaders. A destroyed fragment reports false, and
     * loadMore has already returned in that case.
     */
    private boolean isBusy() {
        if (loading)
            return true;

        if (Utils.isFragmentDestroyed(this)) return false;
        LoaderManager loaderManager = getLoaderManager();
        return loaderManager.hasRunningLoaders() && loaderManager.getLoader(0) != null && loaderManager.getLoader(0).isStarted();
    }

    @Override
    public RetrofitLoader<List<NeuroAPI.Doc>, NeuroAPI> createLoader() {

        // -1 is passed when no context is available or the parent is not a CompositionFragment.
        int screenId = -1;
        if (Utils.isContextAvailable(getContext()) && getParentFragment() instanceof CompositionFragment) {
            screenId = ((CompositionFragment) getParentFragment()).getContentId();
        }

        return new FeedLoader(getActivity(), RestClient.getClient(getContext()),
                feedType, getArguments().getInt(Intent.EXTRA_UID), screenId);
    }

    /**
     * Only a SERVER feed is replaced. The type the FeedLoader reports, or
     * CompositionFragment.DEFAULT_PAGE when there is no FeedLoader, is written to the arguments,
     * the field and the parent, so a later restoreState reads the replacement type.
     */
    private void updateFeedTypeFromLoader() {
        if (feedType != FeedType.SERVER) {
            return;
        }
        FeedType loaderType = CompositionFragment.DEFAULT_PAGE;
        if (getLoaderManager() != null) {
            Loader l = getLoaderManager().getLoader(0);
            if (l != null && l instanceof FeedLoader) {
                loaderType = ((FeedLoader) l).getFeedType();
            }
        }
        if (getArguments() != null) {
            loaderType.saveState(getArguments());
        }
        feedType = loaderType;
        if (getParentFragment() instanceof CompositionFragment) {
            ((CompositionFragment) getParentFragment()).setFeedType(loaderType);
        }
    }

    @Override
    public void onError(Exception e) {
        // Must run before destroyLoader, since afterwards loader 0 is gone and its type can no
        // longer be read. Destroying the loader makes the retry go through loadFeed and build a
        // new loader.
        updateFeedTypeFromLoader();
        getLoaderManager().destroyLoader(0);
        ErrorHandler.showError(getActivity(), e, recyclerView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFeed();
            }
        }, true);
        swipeRefresh.setRefreshing(false);
        loading = false;
    }

    @Override
    public void onSuccess(List<NeuroAPI.Doc> docs) {
        // Runs first so that the analytics event and the adapter see the feed type reported by the
        // loader.
        updateFeedTypeFromLoader();
        recyclerView.setEmptyView(emptyView);
        Log.d(TAG, "onSuccess");
        AnalyticsEvent.compositionListLoad(feedType);
        populateFeed(docs);
        loading = false;
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Replaces the adapter's items with the given documents, inserting ads from the loader's
     * AdModel. An ad follows document index i when i+1-firstPosition is a non-negative multiple of
     * interval. For example, firstPosition 3 and interval 5 put ads after indices 2, 7 and 12,
     * which gives item positions 3, 9 and 15. Ad ids count up from 60000.
     */
    private void populateFeed(List<NeuroAPI.Doc> list) {
        if (Utils.isFragmentDestroyed(this)) return;
        if (list != null) {
            AdModel adModelCache = null;
            if (Utils.isContextAvailable(getContext()) && getLoaderManager() != null) {
                Loader loader = getLoaderManager().getLoader(0);
                if (loader != null && loader instanceof FeedLoader) {
                    adModelCache = ((FeedLoader) loader).getAdModel();
                }
            }
            final List<TypedContent> items = new ArrayList<>();
            int j = 0;
            for (int i = 0; i < list.size(); i++) {
                items.add(new DocModel(list.get(i)));
                if (adModelCache != null
                        && i >= adModelCache.firstPosition - 1
                        && ((i + 1 - adModelCache.firstPosition) % adModelCache.interval == 0)) {
                    items.add(new AdModel((j++) + 60000,
                            adModelCache.provider, adModelCache.placementId,
                            adModelCache.interval, adModelCache.firstPosition));
                }
            }
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        // A null or empty list cannot scroll, so the bottom panel is shown at once. Otherwise
        // scrollability is measured 500 ms later, after the list has had a chance to lay out its
        // new items.
        if (Utils.isEmptyCollection(list)) {
            contentScrollable = false;
            if (getParentFragment() instanceof CompositionFragment) {
                ((CompositionFragment) getParentFragment()).showBottomPanel();
            }
        } else {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isFragmentDestroyed(FeedFragment.this)) {
                        contentScrollable = isScrollable(recyclerView);
                        if (!contentScrollable && getParentFragment() instanceof CompositionFragment) {
                            ((CompositionFragment) getParentFragment()).showBottomPanel();
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Fetches ads on every call, retries included. While the ToolbarActivity reports loading, it
     * calls itself again after 500 ms. Once loading is done it shows a toast held back by
     * onImageLoaded, replays the scroll state if an image load asked for that, and sets resumed so
     * that later image loads act at once.
     */
    @Override
    public void onPageSelected2() {
        if (Utils.isContextAvailable(getContext()) && adapter != null) {
            adapter.fetchAds();
            adapter.refreshAdItems();
        }
        if (!Utils.isFragmentDestroyed(this)
                && getActivity() instanceof ToolbarActivity
                && ((ToolbarActivity) getActivity()).isLoading()
                && recyclerView != null) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isFragmentDestroyed(FeedFragment.this)) {
                        onPageSelected2();
                    }
                }
            }, 500);
        } else {
            if (pendingToast != null) {
                pendingToast.show();
                pendingToast = null;
                // Recording the task stops the toast from appearing again within this task.
                lastTaskId = getActivity().getTaskId();
            }
            if (!Utils.isFragmentDestroyed(this) && !scrollRestored && pendingScrollRestore) {
                scrollListener.onScrollStateChanged(recyclerView, recyclerView.getScrollState());
                scrollRestored = true;
            }
            resumed = true;
        }
    }

    /**
     * Only the image at adapter position 0 creates the entry toast, and only for a task id other
     * than lastTaskId. Before the page is resumed, the toast waits in pendingToast for
     * onPageSelected2.
     */
    @Override
    public void onImageLoaded(RecyclerView.ViewHolder holder) {
        if (Utils.isFragmentDestroyed(this)) return;
        int taskId = getActivity().getTaskId();
        if (taskId != lastTaskId) {
            if (pendingToast == null && (holder.getAdapterPosition() == 0)) {
                Toast toast = new Toast(getContext());
                toast.setGravity(Gravity.CENTER, 0, com.norvenia.stickers.utils.Utils.dpToPx(28));
                toast.setView(LayoutInflater.from(getContext()).inflate(R.layout.enter_toast, null, false));
                toast.setDuration(Toast.LENGTH_LONG);
                if (resumed) {
                    toast.show();
                    lastTaskId = taskId;
                } else {
                    pendingToast = toast;
                }
            }
        }
        // Same deferral for the scroll-state replay: it runs now when resumed, otherwise it is
        // flagged for onPageSelected2, and either way it happens at most once.
        if (!scrollRestored) {
            if (resumed) {
                scrollListener.onScrollStateChanged(recyclerView, recyclerView.getScrollState());
                scrollRestored = true;
            } else {
                pendingScrollRestore = true;
            }
        }
    }

    /**
     * Stored by ordinal, so reordering the constants changes what previously saved bundles restore
     * to.
     */
    public static enum FeedType {
        BEST, RECENT, ME, USER, TRENDING, SERVER;

        public static final String EXTRA = "feed_type";

        public void saveState(Bundle bundle) {
            bundle.putInt(EXTRA, ordinal());
        }

        public static FeedType restoreState(Bundle bundle) {
            // A missing bundle or key gives ordinal 0, which is BEST.
            return create(bundle != null ? bundle.getInt(EXTRA, 0) : 0);
        }

        /**
         * ME maps to "my"; every other constant maps to its lower-case name.
         */
        public static String toString(final FeedType feedType) {
            final String res;
            switch (feedType) {
                case BEST:
                    res = "best";
                    break;
                case RECENT:
                    res = "recent";
                    break;
                case ME:
                    res = "my";
                    break;
                case USER:
                    res = "user";
                    break;
                case TRENDING:
                    res = "trending";
                    break;
                case SERVER:
                    res = "server";
                    break;
                default:
                    res = "recent";
                    break;
            }
            return res;
        }

        public static FeedType create(int i) {
            // Out-of-range ordinals fall back to BEST instead of throwing.
            return i < 0 || i >= values().length ? BEST : values()[i];
        }
    }

    /**
     * Set only by onPageSelected2 once the activity has finished loading, and never reset.
     */
    private boolean resumed = false;
    /**
     * Once true it stays true, so the scroll-state replay runs at most once per fragment instance.
     */
    private boolean scrollRestored = false;
    private boolean pendingScrollRestore = false;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Takes the furthest last-visible position over all columns. Reaching the final
            // adapter item triggers a backward search for the newest non-ad entry, whose id
            // becomes the point to load after.
            int lastVisibleElement = findMaxPosition(layoutManager.findLastVisibleItemPositions(null));
            if ((lastVisibleElement != RecyclerView.NO_POSITION)
                    && adapter.getItemCount() > 0
                    && (lastVisibleElement >= adapter.getItemCount() - 1)) {

                long last_mix_id = -1;
                for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
                    TypedContent c = adapter.getContent(i);
                    if (c != null && !"ads".equals(c.type) && !"ads_scroll".equals(c.type)) {
                        last_mix_id = c.id;
                        break;
                    }
                }
                loadMore(last_mix_id);
            }
        }
    };

    /**
     * Returns the largest position in the array, for example 9 for {7, 9}, and NO_POSITION when
     * Utils.isEmptyIntArray reports the array empty.
     */
    private static int findMaxPosition(int[] lastPositions) {
        int result = RecyclerView.NO_POSITION;
        if (!Utils.isEmptyIntArray(lastPositions)) {
            int max = Integer.MIN_VALUE;
            for (int pos : lastPositions) {
                max = pos > max ? pos : max;
            }
            result = max == Integer.MIN_VALUE ? RecyclerView.NO_POSITION : max;
        }
        return result;
    }

    /**
     * True when the content extends beyond the view either horizontally or vertically.
     */
    private static boolean isScrollable(RecyclerView v) {
        return v.computeHorizontalScrollRange() > v.getWidth()
                || v.computeVerticalScrollRange() > v.getHeight();
    }

    /**
     * Hiding depends on contentScrollable, but showing always happens, so the bottom panel never
     * stays hidden over a list that cannot scroll.
     */
    private HideShowScrollListener hideShowListener = new HideShowScrollListener() {
        @Override
        public void onHide() {
            if (getParentFragment() instanceof CompositionFragment && contentScrollable) {
                ((CompositionFragment) getParentFragment()).hideBottomPanel();
            }
        }

        @Override
        public void onShow() {
            if (getParentFragment() instanceof CompositionFragment) {
                ((CompositionFragment) getParentFragment()).showBottomPanel();
            }
        }
    };
}
