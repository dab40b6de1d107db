package com.norvenia.photolab.loaders;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.utils.AdHelper;

/**
 * Keeps one interstitial ad loaded in advance, so a screen can show it at once. Used from the
 * main thread.
 */
public class InterstitialAdPreloader {
    private static PublisherInterstitialAd ad;
    private static boolean loading;

    /**
     * Starts loading an ad unless one is loaded or loading; pro users get none.
     */
    public static void preload(Context context) {
        if (loading || (ad != null && ad.isLoaded()) || BillingWrapper.isPro(context)) {
            return;
        }
        final PublisherInterstitialAd newAd = new PublisherInterstitialAd(context.getApplicationContext());
        newAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        newAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
                if (ad == newAd) {
                    ad = null;
                }
            }
        });
        ad = newAd;
        loading = true;
        PublisherAdRequest.Builder builder = AdHelper.addTestDevices(new PublisherAdRequest.Builder());
        newAd.loadAd(AdHelper.addNexageExtras(context, builder).build());
    }

    /**
     * The loaded ad, or null when none is ready.
     */
    public static PublisherInterstitialAd getAd() {
        return ad != null && ad.isLoaded() ? ad : null;
    }

    /**
     * Hands the ad's events to the listener; once the ad is closed it is used up and the next one
     * is loaded.
     */
    public static void setListener(final Activity activity, final PublisherInterstitialAd shownAd, final AdListener listener) {
        final Context appContext = activity.getApplicationContext();
        shownAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                listener.onAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
                listener.onAdLeftApplication();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
                if (ad == shownAd) {
                    ad = null;
                }
                preload(appContext);
            }
        });
    }
}
