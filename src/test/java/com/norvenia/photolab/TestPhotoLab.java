package com.norvenia.photolab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app under Robolectric (which uses a Test-prefixed Application class when there is one): the
 * device first gets what a real one has and Robolectric's lacks, an ANDROID_ID and a network with
 * its type name (here Wi-Fi); and, as each test is a new start of the app, the app's singletons
 * of the test before are dropped.
 */
public class TestPhotoLab extends PhotoLab {
    @Override
    public void onCreate() {
        // each test starts the app as a new process would: without the singletons of the last one
        reset("com.norvenia.photolab.db.DbImpl", "instance");
        reset("com.norvenia.photolab.db.RecentImageSource", "instance");
        reset("com.norvenia.photolab.db.FacesSource", "instance");
        reset("com.norvenia.photolab.db.DbHelper", "cachedPaidCount");
        reset("com.norvenia.photolab.models.config.Settings", "instance");
        reset("com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo", "instance");
        reset("com.norvenia.photolab.utils.analytics.AnalyticsWrapper", "instance");
        reset("com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager", "instance");
        reset("com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager", "initResolver");
        reset("com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager", "idfa");
        // and its event bus, whose main-thread poster stays "active" when a test ends with its message unhandled
        reset("org.greenrobot.eventbus.EventBus", "defaultInstance");
        reset("com.bumptech.glide.Glide", "glide"); // and its image loader, bound to the last app's files
        reset("com.norvenia.stickers.utils.AssetTypefaceManager", "typefaces"); // and the sticker fonts, read from its assets
        com.norvenia.photolab.sync.SyncConfigService.resetLastUpdatedTime();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a2c1b7e6d5a40");
        shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        super.onCreate();
    }

    private static void reset(String type, String name) {
        try {
            java.lang.reflect.Field field = Class.forName(type).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
