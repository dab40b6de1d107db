// Stand-in for the Facebook Audience Network's NativeAdsManager (ads are not served here): ads never fill, the listener gets AdError.NO_FILL.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class NativeAdsManager {
    private final List<NativeAd> ads = new ArrayList<NativeAd>();
    private int nextIndex;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * No ad network is reachable: nothing is added and the listener is told on the main thread
     * that there is no fill.
     */
    public void loadAds(EnumSet<NativeAd.MediaCacheFlag> cacheFlags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdError(AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return !ads.isEmpty();
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    /**
     * The loaded ads in turn, or null when there are none.
     */
    public NativeAd nextNativeAd() {
        if (ads.isEmpty()) {
            return null;
        }
        return ads.get(nextIndex++ % ads.size());
    }
}
