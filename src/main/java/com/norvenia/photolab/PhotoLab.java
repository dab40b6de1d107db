/*
 * Application class that initializes analytics, the Facebook SDK, remote settings, MMSDK and
 * sticker settings when the process starts. It then registers itself for activity lifecycle
 * callbacks. As activities start, stop and save state, the analytics wrapper is notified. Each
 * activity start also launches OnTerminateAppService and preloads an interstitial ad. It also
 * provides the sticker module's analytics tracker and market intent.
 */
package com.norvenia.photolab;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.millennialmedia.AppInfo;
import com.millennialmedia.MMSDK;
import com.norvenia.photolab.broadcasts.FcmTokenSenderBroadcastReceiver;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.loaders.InterstitialAdPreloader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OnTerminateAppService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.StickerAnalyticsTracker;
import com.norvenia.stickers.utils.StickerMarket;

public class PhotoLab extends MultiDexApplication implements
        Application.ActivityLifecycleCallbacks,
        StickerAnalyticsTracker.TrackerProvider, StickerMarket {

    /**
     * Set in onCreate, and later used by onTerminate to flush pending analytics.
     */
    private static AnalyticsWrapper analytics = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        analytics = AnalyticsWrapper.getInstance();
        // Init runs only when the singleton exists; the call fetches the instance again rather
        // than using the field.
        if (analytics != null) {
            AnalyticsWrapper.getInstance().init(context);
        }

        // Holds 0–15 on success, or -1 if the ID could not be read.
        androidIdFirstHex = getAndroidIdFirstHex(context);

        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp(this);

        // Settings are loaded in the background so onCreate does not block on them.
        Settings.preloadAsync(context); // fetch settings

        if (Utils.isContextAvailable(this)) {
            // Any Throwable from the ad SDK setup is printed and swallowed, so startup continues
            // without it.
            try {
                MMSDK.initialize(this);
                AppInfo appInfo = new AppInfo();
                appInfo.setSiteId(getString(com.norvenia.emoselfie.R.string.aol_site_id));
                MMSDK.setAppInfo(appInfo);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        StickSettings.init(context, BillingWrapper.getInstance(getApplicationContext()));

        // From this point on, the lifecycle methods below receive callbacks for every activity.
        registerActivityLifecycleCallbacks(this);

        // An explicit broadcast to FcmTokenSenderBroadcastReceiver, sent once per process start.
        sendBroadcast(new Intent(this, FcmTokenSenderBroadcastReceiver.class));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        analytics.flushAnalytics();
    }

    @Override
    public StickerAnalyticsTracker getTracker() {
        return AnalyticsEvent.STICKER_TRACKER;
    }

    @Override
    public Intent getMarketIntent(Context context, String packageName) {
        // The source arguments "home" and "actionbar_button" are fixed whatever the caller is.
        return BuildConfig.MARKET.getMarketIntent(context, packageName, "home", "actionbar_button");
    }

    private static int androidIdFirstHex;

    private static int getAndroidIdFirstHex(Context context) {
        // Stays -1 if the ID is null, empty or not hex, because the exception is caught below.
        int firstHex = -1;
        try {
            String android_id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            Log.d("PhotoLab", "ANDROID_ID=" + android_id);
            // Only the first character is parsed in base 16, so an ID starting with "a" gives 10.
            firstHex = Integer.parseInt(android_id.substring(0, 1), 16);
            Log.d("PhotoLab", "firstHex=" + firstHex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return firstHex;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        AnalyticsWrapper.getInstance().onActivityStarted(activity);
        // Started on every activity start; Android does not create a second copy of a service that
        // is already running.
        startService(new Intent(activity, OnTerminateAppService.class));

        // Called on every activity start, so preloading is requested again each time.
        InterstitialAdPreloader.preload(getApplicationContext());
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AnalyticsWrapper.getInstance().onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Analytics is notified when an activity saves its state, which can happen before it is
        // destroyed.
        AnalyticsWrapper.getInstance().onActivitySaveState(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
