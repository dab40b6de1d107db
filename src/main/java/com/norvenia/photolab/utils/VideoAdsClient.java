/*
 * Wraps a rewarded video ad object and passes its listener events on to an optional
 * VideoAdCallback. loadAd starts at most one request at a time. It sets a flag under lock before
 * it asks for an ad, and the loaded and failed-to-load events clear that flag, so calls made while
 * a request is pending do nothing. When an ad is closed, the next load starts. resume and pause
 * pass the host activity's lifecycle to the ad object.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.ApplovinAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class VideoAdsClient implements RewardedVideoAdListener {
    public static final String TAG = Utils.getClassTag(VideoAdsClient.class);

    private RewardedVideoAd rewardedVideoAd;

    private String adUnitId;

    private boolean loading;
    /**
     * Guards loading, which is written both by loadAd and by the load-result listener events.
     */
    private Object lock = new Object();

    private VideoAdCallback callback;

    public void setCallback(VideoAdCallback callback) {
        this.callback = callback;
    }

    public void loadAd() {
        // Without an ad object there is nothing to load, so no flag is set and no callback fires.
        if (rewardedVideoAd == null) {
            return;
        }
        try {
            synchronized (lock) {
                if (loading) {
                    return;
                }
                Log.d(TAG, "Start loading Ad");
                // Set before the request so that a second call made during it returns at the check
                // above.
                loading = true;

                AdRequest adRequest = new AdRequest.Builder().build();

                rewardedVideoAd.loadAd(adUnitId,
                        adRequest);
            }
        } catch (Throwable e) {
            // Any throwable, including one from building the request, is logged here and does not
            // reach the caller.
            Log.e(TAG, "loadAd failed", e);
        }
    }

    public void resume(Activity activity) {
        Log.d(TAG, "onResume");
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(activity);
        }
    }

    public void pause(Activity activity) {
        Log.d(TAG, "onPause");
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(activity);
        }
    }

    public void destroy(Activity activity) {
        Log.d(TAG, "onDestroy");
        if (rewardedVideoAd != null) {
        }

        // Runs whether or not an ad object is held.
        ApplovinAdapter.clearHackCurrentActivity();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Log.d(TAG, "onRewarded");
        if (callback != null) {
            // Only the event is forwarded; the reward item's type and amount are not passed on.
            callback.onRewarded2();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d(TAG, "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed");
        if (callback != null) {
            callback.onClosed();
        }
        // The callback runs first, then the next request starts so an ad can be ready for the next
        // showing.
        loadAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Log.d(TAG, "onRewardedVideoAdFailedToLoad: " + i);
        synchronized (lock) {
            // Clearing the flag lets a later loadAd retry; the error code goes to the callback
            // unchanged.
            loading = false;
        }
        if (callback != null) {
            callback.onFailedToLoad(i);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(TAG, "onRewardedVideoAdLoaded");
        synchronized (lock) {
            loading = false;
        }
        if (callback != null) {
            callback.onLoaded();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(TAG, "onRewardedVideoStarted");
    }


    public interface VideoAdCallback {
        void onRewarded2();

        void onFailedToLoad(int i);

        void onClosed();

        void onLoaded();
    }
}
