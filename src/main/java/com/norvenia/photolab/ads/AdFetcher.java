/*
 * Keeps one shared loader of Facebook native ads per placement ID and hands them to views. getAd
 * serves single ads from a per-placement pool of AdHolder objects, while getScrollAd serves an
 * AdScrollHolder backed by a NativeAdsManager. Loads start from the getters and from refillPool
 * until a pool reaches its limit. A success clears the failure counts and notifies listeners on
 * the main thread; a failure records a count and a timestamp that hold off new requests from the
 * getters for 5 seconds. refreshAds reloads holders that are older than 30 seconds when bound or
 * one hour otherwise, and the adLoading and scrollLoading flags let only one request of each kind
 * run at a time.
 */
package com.norvenia.photolab.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdFetcher {

    private static final String logTag = Utils.getClassTag(AdFetcher.class);
    /**
     * Set once by getInstance under the class lock; volatile so the double-checked read outside
     * the lock sees a fully built object.
     */
    private static volatile AdFetcher instance;
    /**
     * Upper bound applied to every placement limit in getAdLimit, taken from Utils.getMemoryTier
     * at construction.
     */
    public final int maxAds;

    /**
     * Notified on the main looper by notifyListeners with the placement whose ads changed.
     */
    private List<AdListener> listeners = new ArrayList<AdListener>();
    /**
     * Held weakly; once cleared, loadAd and loadScrollAds record a failure instead of requesting,
     * and notifyListeners does nothing.
     */
    private WeakReference<Context> contextRef = new WeakReference<>(null);
    /**
     * True while a single NativeAd request is in flight; set in loadAd and cleared by its onError
     * and onAdLoaded callbacks.
     */
    private AtomicBoolean adLoading = new AtomicBoolean();
    private AtomicBoolean scrollLoading = new AtomicBoolean();
    /**
     * Accumulated by addAdLimits; a missing or non-positive entry counts as 1 in getAdLimit.
     */
    private Map<String, Integer> adLimits = new HashMap<>();
    private Map<String, List<AdHolder>> adPools = new HashMap<>();
    private Map<String, AdScrollHolder> scrollHolders = new HashMap<>();
    /**
     * Per-placement failure count; every successful load clears the whole map, so one placement's
     * success also resets the others.
     */
    private Map<String, Integer> failureCounts = new HashMap<>();
    /**
     * Used only to attribute ad clicks in analytics; replaced on each getInstanceForActivity call.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Shared by all placements, so a failure on one placement restarts the 5-second hold-off for
     * all of them.
     */
    public long lastFailureTime;
    /**
     * Compared with the position arguments and stored holder positions in getAd and getScrollAd.
     */
    private int sessionId;

    private AdFetcher(Context context) {
        AdHelper.addFacebookTestDevices();

        this.maxAds = Utils.getMemoryTier(context);
        // Only a weak reference is kept, so the singleton does not hold the context alive.
        this.contextRef = new WeakReference<>(context);
    }

    public static AdFetcher peekInstance() {
        return instance;
    }

    /**
     * The context is only used if the singleton does not exist yet; the activity reference is
     * overwritten on every call.
     */
    public static AdFetcher getInstanceForActivity(Context context, Activity activity) {
        AdFetcher res = getInstance(context);
        res.activity = new WeakReference<>(activity);
        return res;
    }

    /**
     * Double-checked locking: the first caller's context is the one kept, and contexts passed
     * later are ignored.
     */
    public static AdFetcher getInstance(Context context) {
        if (instance == null) {
            synchronized (AdFetcher.class) {
                if (instance == null) {
                    instance = new AdFetcher(context);
                }
            }
        }
        return instance;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Worked example: a stored limit of 3 with maxAds 2 gives 2; a missing or zero limit becomes
     * 1, then min(maxAds, 1).
     */
    private int getAdLimit(String placement) {
        Integer limit = adLimits.get(placement);
        limit = limit != null && limit > 0 ? limit : 1; // never go below 1
        return Math.min(maxAds, limit);
    }

    /**
     * Limits add to what is already stored rather than replacing it, e.g. an existing 2 plus an
     * additional 3 gives 5.
     */
    public void addAdLimits(Map<String, Integer> additionalLimits) {
        if (additionalLimits.isEmpty()) {
            return;
        }
        for (String placement : additionalLimits.keySet()) {
            Integer limit = adLimits.get(placement);
            limit = limit == null ? 0 : limit;
            limit += additionalLimits.get(placement);
            adLimits.put(placement, limit);
        }
    }

    /**
     * Creates and stores an empty list on first use, so callers never receive null.
     */
    private List<AdHolder> getAdPool(String placement) {
        List<AdHolder> res = adPools.get(placement);
        if (res == null) {
            res = new ArrayList<>();
            adPools.put(placement, res);
        }
        return res;
    }

    /**
     * Reading also stores a 0 entry for an unseen placement as a side effect.
     */
    private int getFailureCount(String placement) {
        Integer res = failureCounts.get(placement);
        if (res == null) {
            res = 0;
            failureCounts.put(placement, res);
        }
        return res;
    }

    private void recordFailure(String placement) {
        failureCounts.put(placement, getFailureCount(placement) + 1);
        lastFailureTime = System.currentTimeMillis();
    }

    /**
     * Stores the save time so restoreInstanceState can tell a quick recreation, such as a
     * rotation, from a real restart.
     */
    public void saveInstanceState(Bundle outState) {
        outState.putLong("prerotate_time", System.currentTimeMillis());
    }

    public void restoreInstanceState(Bundle bundle) {
        // A null bundle, a missing key or a save more than 3000 ms ago all lead to refreshAds.
        boolean suppressAdReloading = bundle != null &&
                bundle.containsKey("prerotate_time") &&
                System.currentTimeMillis() - bundle.getLong("prerotate_time") < 3000;
        Log.d(logTag, "restoreInstanceState suppressAdReloading = " + suppressAdReloading);
        if (!suppressAdReloading) {
            refreshAds();
        }
    }

    /**
     * The view is only used for logging. The slot is offset modulo the placement limit, e.g. limit
     * 3 and offset 7 give slot 1, and null is returned while the pool is not yet that large.
     */
    public synchronized AdHolder getAd(final String placement, View view, int position, int offset) {
        List<AdHolder> pool = getAdPool(placement);
        AdHolder ad = null;
        int idx = offset % getAdLimit(placement);
        if (pool.size() > idx) {
            ad = pool.get(idx);
        }
        // A holder whose position equals sessionId is only handed out for a request whose position
        // is also sessionId.
        if (ad != null && position != sessionId && ad.position == sessionId) {
            // holder is already bound at the current session position, don't hand it out for another one
            ad = null;
        }
        // On a hit the pool is topped up; on a miss a new load starts only if the pool is below
        // its limit and either no failure is recorded or the last one was over 5000 ms ago.
        if (ad != null) {
            refillPool(placement);
        } else if (getAdPool(placement).size() < getAdLimit(placement) &&
                (!hasRecentFailure(placement) || System.currentTimeMillis() - lastFailureTime > 5000)
                ) {
            loadAd(placement, null);
        }
        Log.d(logTag, "Ad: " + placement +
                " getAd for: " + Integer.toHexString(view.hashCode()) +
                "; result:" + (ad != null ? Integer.toHexString(ad.hashCode()) : "null"));
        return ad;
    }

    /**
     * With a null adHolder a successful load adds a new pool entry; otherwise it replaces the ad
     * inside that holder.
     */
    private synchronized void loadAd(final String placement, final AdHolder adHolder) {
        final String logPrefix = "Ad: " + (adHolder != null ? "(RELOAD) " : "") + placement + " ";
        final Context context = contextRef.get();
        if (context == null) {
            recordFailure(placement);
            Log.d(logTag, logPrefix + "Context is null, not fetching Ad");
            return;
        }
        AnalyticsEvent.adRequestSend(placement);
        final NativeAd nativeAd = new NativeAd(context, placement);
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            /**
             * Invoked when an ad has failed to load.
             *
             * @param error The error that occurred loading the ad.
             */
            @Override
            public void onError(Ad ad, AdError error) {
                Log.d(logTag, logPrefix + "onAdFailedToLoad " + error);
                AnalyticsEvent.adRequestDone(ad.getPlacementId(), 0, Integer.toString(error.getErrorCode()), error.getErrorMessage());
                // Right after recordFailure the count is at least one, so refillPool does not load
                // again and the listeners are told the placement has changed.
                adLoading.set(false);
                recordFailure(placement);
                refillPool(placement);
                if (hasRecentFailure(placement)) {
                    // notify listener to update
                    notifyListeners(placement);
                }
            }

            /**
             * Callback for when an ad is received from the server.
             */
            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(logTag, logPrefix + "onAdFetched");
                AnalyticsEvent.adRequestDone(ad.getPlacementId(), 1, "", null);
                // A fresh load grows the pool, while a reload swaps the ad into the existing
                // holder so its pool slot and container stay the same.
                if (adHolder == null) {
                    // add this ad to a pool
                    AdHolder newHolder = new AdHolder(nativeAd);
                    getAdPool(placement).add(newHolder);
                } else {
                    // replace previous ad with a new one
                    adHolder.setNativeAd(nativeAd);
                }
                adLoading.set(false);
                failureCounts.clear();
                // Chains the next request, so a placement with limit 3 fills through three
                // sequential loads.
                refillPool(placement);
                notifyListeners(placement);
                // refreshAds may have found several stale holders, but only the first one loaded
                // because of adLoading; calling it again moves on to the next stale holder, since
                // this one now has a fresh loadTime.
                if (adHolder != null) {
                    refreshAds();
                }
            }

            /**
             * Callback for when the ad is clicked.
             */
            @Override
            public void onAdClicked(Ad ad) {
                // Clicks are attributed to the activity when it is still alive, otherwise reported
                // with an empty first argument.
                Activity clickActivity = AdFetcher.this.activity.get();
                if (clickActivity != null) {
                    AnalyticsEvent.shareAdsClick(clickActivity, placement);
                } else {
                    AnalyticsEvent.adsClick("", placement);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // The listener is attached before this check, but if a request is already running this
        // NativeAd is dropped without loading.
        if (adLoading.getAndSet(true)) {
            Log.d(logTag, logPrefix + "Skip loading, already runs");
            return;
        }
        Log.d(logTag, logPrefix + "Load now");
        nativeAd.loadAd();
    }

    /**
     * Only the failure count matters here, not its age, so after a failure the pool only grows
     * again through getAd's 5-second retry or a success.
     */
    private synchronized void refillPool(String placement) {
        if (getAdPool(placement).size() < getAdLimit(placement) && !hasRecentFailure(placement)) {
            // load more only while no failure is recorded for this placement
            loadAd(placement, null);
        }
    }

    /**
     * Not time-based: true from the first recorded failure until any success clears failureCounts;
     * callers add the 5-second check against lastFailureTime themselves.
     */
    public boolean hasRecentFailure(String placement) {
        return getFailureCount(placement) >= 1;
    }

    public synchronized void addListener(AdListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(AdListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(final String placement) {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }

        Log.d(logTag, "notifyObservers()");
        // Posting to the main looper lets load callbacks that run on any thread update listener
        // views safely.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AdListener listener : listeners) {
                    Log.d(logTag, "listener.onAdChanged");
                    listener.onAdChanged(placement);
                }
            }
        });
    }

    /**
     * A holder is stale after 30000 ms if it is bound or attached, otherwise after one hour; for
     * example an unbound ad loaded 61 minutes ago is reloaded in place.
     */
    public void refreshAds() {
        Log.d(logTag, "refreshAd()");
        final long loadLimit = 1000 * 60 * 60; // 1 hour
        for (Map.Entry<String, List<AdHolder>> placementAds : adPools.entrySet()) {
            ListIterator<AdHolder> iterator = placementAds.getValue().listIterator();
            while (iterator.hasNext()) {
                AdHolder adHolder = iterator.next();
                if (System.currentTimeMillis() - adHolder.loadTime >= (adHolder.bound ? 30000 : loadLimit)) {
                    loadAd(placementAds.getKey(), adHolder);
                }
            }
        }
        for (Map.Entry<String, AdScrollHolder> placementAds : scrollHolders.entrySet()) {
            AdScrollHolder adHolder = placementAds.getValue();
            if (System.currentTimeMillis() - adHolder.loadTimeMillis >= (adHolder.attached ? 30000 : loadLimit)) {
                // Passing true makes loadScrollAds build a new manager and swap the loaded ads in
                // only on success.
                loadScrollAds(adHolder, true);
            }
        }
    }

    /**
     * Creates the holder on first request and returns null until its ads have loaded, starting a
     * load under the same 5-second failure hold-off as getAd.
     */
    public synchronized AdScrollHolder getScrollAd(final String placement, View view, int position, int offset) {
        AdScrollHolder holder = scrollHolders.get(placement);
        String logPrefix = "Ad scroll: " + placement + " ";
        if (holder == null || !holder.isAdsLoaded()) {
            if (holder == null) {
                Context context = contextRef.get();
                if (context == null) {
                    return null;
                }
                holder = new AdScrollHolder(context, placement);
                scrollHolders.put(placement, holder);
            }
            Log.d(logTag, logPrefix + "get cached " + Integer.toHexString(view.hashCode()) + "; result: null");
            if (!hasRecentFailure(placement) || System.currentTimeMillis() - lastFailureTime > 5000) {
                loadScrollAds(holder, false);
            }
            return null;
        }
        // Same position rule as getAd: a holder at sessionId is refused for any other position.
        if (position != sessionId && holder.position == sessionId) {
            // holder is already bound at the current session position
            holder = null;
        }
        Log.d(logTag, logPrefix + "get cached " + Integer.toHexString(view.hashCode()) +
                "; result:" + (holder != null ? Integer.toHexString(holder.hashCode()) : "null"));
        return holder;
    }

    private synchronized void loadScrollAds(
            final AdScrollHolder holder, final boolean reloading) {
        final String placement = holder.placementId;
        final String logPrefix = "Ad scroll: " + (reloading ? "(RELOAD) " : "") + placement + " ";
        final Context context = contextRef.get();
        AnalyticsEvent.adRequestSend(placement);
        // A reload gets a new manager from the holder so the current ads stay shown until
        // swapPendingAds replaces them.
        final NativeAdsManager adsManager = reloading ? holder.createAdsManager(context) : holder.getAdsManager();
        if (context != null) {
            adsManager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    Log.d(logTag, logPrefix + "onAdFetched");
                    AnalyticsEvent.adRequestDone(holder.placementId, 1, "", null);
                    if (reloading) {
                        // Swap only on reload; a first load fills the holder's own manager
                        // directly.
                        holder.swapPendingAds();
                    }
                    scrollLoading.set(false);
                    failureCounts.clear();
                    notifyListeners(placement);
                    if (reloading) {
                        refreshAds();
                    }
                }

                @Override
                public void onAdError(AdError error) {
                    Log.d(logTag, logPrefix + "onAdFailedToLoad" + error);
                    AnalyticsEvent.adRequestDone(holder.placementId, 0, Integer.toString(error.getErrorCode()), error.getErrorMessage());
                    scrollLoading.set(false);
                    recordFailure(placement);
                    // recordFailure has just raised the count to at least one, so the notify
                    // branch is the one taken.
                    if (hasRecentFailure(placement)) {
                        notifyListeners(placement);
                    } else {
                        loadScrollAds(holder, reloading);
                    }
                }
            });
            // As in loadAd, the listener is set before this check, so a skipped request leaves the
            // manager unloaded.
            if (scrollLoading.getAndSet(true)) {
                Log.d(logTag, logPrefix + "Skip loading, already runs");
                return;
            }
            Log.d(logTag, logPrefix + "Load now");
            adsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
        } else {
            recordFailure(placement);
            Log.d(logTag, logPrefix + "Context is null, not fetching Ad");
        }
    }

    /**
     * Called on the main thread with the placement whose ads changed or failed.
     */
    public interface AdListener {
        void onAdChanged(String placement);
    }
}
