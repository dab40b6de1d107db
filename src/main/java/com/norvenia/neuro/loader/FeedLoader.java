/*
 * Loads pages of feed documents for one feed type in the background, handling paging, in-place
 * refresh of single documents and the attachment of local template data. Each load consumes
 * one-shot state set by loadSince, resetFeed or the document observer (sinceId and pendingIds).
 * Depending on that state, it refreshes likes on the cached list, returns the cached list, or
 * fetches a page from the service and places the cached items in front of it. Fetched documents
 * get template models from the local database through a cache kept across loads, and documents
 * whose templates are missing are dropped. Ad placement options for the screen are read from the
 * database on the first load only.
 */
package com.norvenia.neuro.loader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.facebook.login.LoginManager;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.NeuroAPI.DefaultFeed;
import com.norvenia.neuro.client.NeuroAPI.Doc;
import com.norvenia.neuro.client.NeuroAPI.Step;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.exceptions.ErrorServerResponse;
import com.norvenia.neuro.exceptions.IllegalServerAnswer;
import com.norvenia.neuro.fragment.CompositionFragment;
import com.norvenia.neuro.fragment.FeedFragment.FeedType;
import com.norvenia.neuro.utils.Constants;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;

public class FeedLoader extends RetrofitLoader<List<Doc>, NeuroAPI> {
    private final int userId;
    private final int screenId;
    private FeedType feedType;

    private boolean reachedEnd;
    /**
     * Cursor for the next page, where -1 means load from the start. It is set by loadSince and
     * cleared at the start of each load, so it applies to one load only.
     */
    private long sinceId = -1;
    private ContentObserver docObserver;
    /**
     * Ids of documents changed since the last load. The set is concurrent because the observer
     * adds to it while load drains it on the loader's background thread.
     */
    private Set<Long> pendingIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Template models keyed by id, filled from the database and kept across loads, so templates
     * already cached are not queried again.
     */
    final HashMap<Integer, TemplateModel> templateCache = new HashMap<>();
    /**
     * Set after the first loadAdOptions call whether or not an ad model was found, so the database
     * is read once.
     */
    private boolean adsChecked;
    private AdModel adModel;
    private DbHelper dbHelper;

    public FeedLoader(Context context, NeuroAPI service, FeedType feedType, int userId, int screenId) {
        // The base loader also observes the feed URI, so a change notified on that URI forces a
        // reload.
        super(context, service, feedUri(feedType, userId));
        this.feedType = feedType;
        this.userId = userId;
        this.screenId = screenId;
        dbHelper = new DbHelper(context);
    }

    public FeedType getFeedType() {
        return feedType;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Registered once on the document URI with descendants included, so a change to a single
        // document's URI reaches onChange together with that URI.
        if (docObserver == null) {
            docObserver = new DocChangeObserver();
            getContext().getContentResolver().registerContentObserver(Uri.parse("http://feedapi.example/d/"), true, docObserver);
        }
    }

    @Override
    protected void onReset() {
        // Unregistering before super.onReset stops document changes from triggering loads on a
        // reset loader.
        if (docObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(docObserver);
        }
        super.onReset();
    }

    public ContentObserver getDocObserver() {
        return docObserver;
    }

    /**
     * Maps each feed type to the URI whose change notifications make the loader reload. USER
     * builds a per-user URI from userId, and any other type throws.
     */
    public static Uri feedUri(FeedType feedType, int userId) {
        switch (feedType) {
            case SERVER:
                return Constants.feedUri;
            case BEST:
                return Constants.bestFeedUri;
            case TRENDING:
                return Constants.trendingFeedUri;
            case RECENT:
                return Constants.recentFeedUri;
            case ME:
                return Constants.myFeedUri;
            case USER:
                return Uri.parse("http://feedapi.example/feed/user/" + userId);
            default:
                throw new IllegalArgumentException("feedType");
        }
    }

    @Override
    public List<Doc> load(NeuroAPI service) throws IOException {
        loadAdOptions();

        // The cursor and the pending ids are both taken and cleared at the start, so a change that
        // arrives during this load is kept for the next load rather than lost.
        long since = sinceId;
        sinceId = -1;

        List<Long> ids = new ArrayList<>(pendingIds);
        pendingIds.removeAll(ids);

        // The previous successful result, or null after an error or a reset.
        List<Doc> feedList = getResult();
        // Refresh path: each cached document whose id is pending is fetched again, and only its
        // likes and like state are copied, keeping its position and templates. Example: pending
        // {42} with cached docs 41, 42 and 43 makes one fetchDoc(42) call.
        if (!Utils.isEmptyCollection(feedList) && !Utils.isEmptyCollection(ids)) {
            for (Doc doc : feedList) {
                if (doc != null && ids.contains(doc.id)) {
                    Doc result = service.fetchDoc(doc.id).execute().body();
                    if (result != null) {
                        doc.likes = result.likes;
                        doc.setMeLiked(result.isMeLiked());
                    }
                }
            }

            // With no paging request, the refreshed cached list is returned as a new list object.
            // With a cursor, loading goes on to fetch the next page.
            if (since == -1L) {
                return new ArrayList<>(feedList);
            }
        }

        List<Doc> savedList = null;
        // Paging keeps the cached items so the new page can follow them. Once the end has been
        // reached, the cached list is returned without any request.
        if (!Utils.isEmptyCollection(feedList) && since > -1) {
            savedList = new ArrayList<>(feedList);
            if (reachedEnd) {
                return savedList;
            }
        }

        // Cleared before fetching, then set again from whether the page comes back empty.
        reachedEnd = false;

        // SERVER first asks the service which feed to show, switches feedType to the returned type
        // for later loads, and returns the first page embedded in that answer. Any failure,
        // including an unknown type name, falls back to the default page type and continues with
        // the regular request below.
        if (feedType == FeedType.SERVER) {
            try {
                retrofit2.Response<DefaultFeed> defaultFeedResponse = service.defaultFeed().execute();
                DefaultFeed defaultFeed = defaultFeedResponse.body();
                feedType = FeedType.valueOf(defaultFeed.type.toUpperCase());
                feedList = defaultFeed.feed;

                attachTemplates(feedList);

                return feedList;
            } catch (Throwable e) {
                e.printStackTrace();
                feedType = CompositionFragment.DEFAULT_PAGE;
            }
        }

        // Each type picks the first-page call when since is -1 and the paged call otherwise. A
        // type without a case here, or USER without a positive userId, leaves call null, which
        // throws below.
        Call<List<Doc>> call = null;
        switch (feedType) {
            case BEST:
                call = since == -1L ? service.bestFeed() : service.bestFeed(since);
                break;
            case TRENDING:
                call = since == -1L ? service.trendingFeed() : service.trendingFeed(since);
                break;
            case RECENT:
                call = since == -1L ? service.recentFeed() : service.recentFeed(since);
                break;
            case ME:
                call = since == -1L ? service.meFeed() : service.meFeed(since);
                break;
            case USER:
                if (userId > 0) {
                    call = since == -1L ? service.userFeed(userId) : service.userFeed(userId, since);
                }
                break;
        }

        if (call == null) {
            throw new IllegalArgumentException("Bad FeedType");
        }

        retrofit2.Response<List<Doc>> response = call.execute();
        if (!response.isSuccessful()) {
            // A 401 means the stored session is no longer accepted. The code logs out of Facebook,
            // clears the token and notifies the own-feed URI so its observers reload, then still
            // throws.
            if (response.code() == 401) {
                //unauthorized
                LoginManager.getInstance().logOut();
                UserToken.clear();
                getContext().getContentResolver().notifyChange(Constants.myFeedUri, null);
            }
            throw new ErrorServerResponse(response);
        }
        feedList = response.body();
        if (feedList == null) {
            throw new IllegalServerAnswer();
        }

        // An empty page marks the end, so later paging loads return the cached list without making
        // requests.
        reachedEnd = Utils.isEmptyCollection(feedList);

        attachTemplates(feedList);

        // Cached items go in front, so the returned list holds the whole feed loaded so far.
        if (!Utils.isEmptyCollection(savedList)) {
            feedList.addAll(0, savedList);
        }

        return feedList;
    }

    /**
     * First gathers the template ids that steps reference and the cache lacks, then loads them
     * from the database in one call. It then walks the documents again to attach their templates
     * and merge the template flags.
     */
    private void attachTemplates(List<Doc> feedList) {
        if (Utils.isEmptyCollection(feedList)) {
            return;
        }

        Set<Integer> templates = new HashSet<>();
        for (Doc doc : feedList) {
            if (doc != null && doc.hasSteps()) {
                for (Step step : doc.steps) {
                    // The step id is narrowed to int to serve as the cache key.
                    if (step != null && step.type == Step.Type.template && !templateCache.containsKey((int) step.id)) {
                        templates.add((int) step.id);
                    }
                }
            }
        }

        if (!templates.isEmpty()) {
            // Copies the set into the int array that the database helper takes.
            int[] tIds = new int[templates.size()];
            int i = 0;
            for (int id : templates) {
                tIds[i] = id;
                i++;
            }

            dbHelper.loadTemplatesInto(tIds, templateCache);
        }

        // docs referring to templates that are not available are dropped
        docs:
        for (Iterator<Doc> iterator = feedList.iterator(); iterator.hasNext(); ) {
            Doc doc = iterator.next();
            if (doc != null && doc.hasSteps()) {
                List<TemplateModel> templatesList = new ArrayList<>();
                for (Step step : doc.steps) {
                    if (step != null && step.type == Step.Type.template) {
                        if (templateCache.containsKey((int) step.id)) {
                            TemplateModel template = templateCache.get((int) step.id);

                            templatesList.add(template);

                            // A document is flagged for face detection, animation or pro if any
                            // one of its templates is.
                            doc.faceDetection |= template.faceDetection;
                            doc.animated |= template.isAnimated;
                            doc.isPro |= template.isLocked;
                        } else {
                            // A single unknown template drops the whole document, and the labelled
                            // continue moves on to the next one. Example: a document with
                            // templates 5 and 9, where only 5 is cached, is removed.
                            iterator.remove();
                            continue docs;
                        }
                    }
                }

                // Documents without steps are kept but get no template list here.
                doc.templateModels = templatesList;
            }
        }
    }

    /**
     * Reads the screen's stored options JSON and uses only the first ad entry. The model is kept
     * only when the first position is non-negative and the interval is above 1: a first position
     * of 3 with interval 5 passes, but interval 1 does not. Parse errors are printed and leave no
     * ad model.
     */
    private void loadAdOptions() {
        if (!adsChecked) {
            // Skipped when there is no screen (-1) or no usable context. adsChecked is still set
            // afterwards, so the read is not retried.
            if (Utils.isContextAvailable(getContext()) && screenId != -1 && dbHelper != null) {
                try {
                    String json = dbHelper.getTabExtras(screenId);
                    Content.Screen.Options result = Helper.getGson().fromJson(json, Content.Screen.Options.class);
                    if (result != null && result.ads != null && result.ads.length > 0) {
                        Content.Ads ads = result.ads[0];

                        AdModel adModel = new AdModel(ads);
                        if (adModel.firstPosition >= 0 && adModel.interval > 1) {
                            this.adModel = adModel;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            adsChecked = true;
        }
    }

    public AdModel getAdModel() {
        return adModel;
    }

    /**
     * Requests the page after the given id. onContentChanged starts a load if the loader is
     * started, and otherwise marks the content as changed for the next start.
     */
    public void loadSince(long since) {
        sinceId = since;
        onContentChanged();
    }

    /**
     * Clears the cursor and any pending refresh ids, so the next load fetches the first page from
     * scratch instead of appending to the cached list.
     */
    public void resetFeed() {
        sinceId = -1;
        pendingIds.clear();
        onContentChanged();
    }

    private void addPendingId(long id) {
        pendingIds.add(id);
        onContentChanged();
    }

    public boolean isEndReached() {
        return reachedEnd;
    }

    /**
     * Notifies every fixed feed URI. Per-user feed URIs are not included, so user feeds do not
     * reload from this call.
     */
    public static void notifyFeedChanged(ContentResolver contentResolver) {
        contentResolver.notifyChange(Constants.myFeedUri, null);
        contentResolver.notifyChange(Constants.bestFeedUri, null);
        contentResolver.notifyChange(Constants.recentFeedUri, null);
        contentResolver.notifyChange(Constants.trendingFeedUri, null);
        contentResolver.notifyChange(Constants.feedUri, null);
    }

    /**
     * Created on the main thread in onStartLoading, so its Handler delivers callbacks on that
     * thread's looper.
     */
    private class DocChangeObserver extends ContentObserver {

        public DocChangeObserver() {
            super(new Handler());
        }

        /**
         * A change with no document id resets the whole feed.
         */
        @Override
        public void onChange(boolean selfChange) {
            resetFeed();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A URI ending in a document id queues that id for an in-place refresh. If the URI has
            // no parsable id, this falls back to a full reset.
            try {
                addPendingId(ContentUris.parseId(uri));
            } catch (Throwable e) {
                e.printStackTrace();
                onChange(selfChange);
            }
        }
    }
}
