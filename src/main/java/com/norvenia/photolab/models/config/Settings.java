package com.norvenia.photolab.models.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

/**
 * The "settings" object of the remote config: values the config server may change without an
 * update of the app. The last received settings are kept in the preferences "remote_config" as
 * their JSON and read from there once per process; fields absent from the JSON keep the defaults
 * below.
 */
public class Settings {
    private static final String logTag = "Settings";
    private static final String PREFS_NAME = "remote_config";
    private static final String KEY_SETTINGS = "settings";

    private static volatile Settings instance;

    public int analyticsFlushSeconds = 60;
    public long configMaxAgeSeconds = 3600;
    public int defaultTab = -1;
    public int interstitialInterval = 0;
    public boolean hideWatermark = false;
    public boolean goProInAppEnable = false;
    public boolean emolfiTutorialNew = false;
    public boolean allowCompositionCreate = true;
    public Postprocessing postprocessing;

    public static Settings get(Context context) {
        Settings local = instance;
        if (local == null) {
            synchronized (Settings.class) {
                local = instance;
                if (local == null) {
                    instance = local = load(context);
                }
            }
        }
        return local;
    }

    /**
     * Reads the stored settings on a background thread, so later get calls find them loaded.
     */
    public static void preloadAsync(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                get(appContext);
            }
        }, "Settings.preload").start();
    }

    /**
     * Stores the settings of a newly received config and makes them current. Null settings give the
     * defaults.
     */
    public static void edit(Context context, Config config, Settings settings) {
        Settings value = settings != null ? settings : new Settings();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_SETTINGS, Helper.getGson().toJson(value))
                .apply();
        synchronized (Settings.class) {
            instance = value;
        }
    }

    private static Settings load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_SETTINGS, null);
        Settings settings = null;
        if (json != null) {
            try {
                settings = Helper.getGson().fromJson(json, Settings.class);
            } catch (RuntimeException e) {
                Log.w(logTag, "Stored settings unreadable", e);
            }
        }
        return settings != null ? settings : new Settings();
    }

    public static long getConfigMaxAgeMillis(Context context) {
        return get(context).configMaxAgeSeconds * 1000L;
    }

    /**
     * Id of the tab the catalogue opens on, or -1 for the first one.
     */
    public static int getDefaultTab(Context context) {
        return get(context).defaultTab;
    }

    /**
     * The configured tabs of the kind that have templates; empty when there are none.
     */
    public static PostprocessingTab[] getPostprocessingTabs(Context context, Postprocessing.Kind kind, boolean faceFound) {
        Postprocessing postprocessing = get(context).postprocessing;
        PostprocessingTab[] tabs = postprocessing == null ? null : postprocessing.getTabs(kind);
        ArrayList<PostprocessingTab> result = new ArrayList<>();
        if (tabs != null) {
            for (PostprocessingTab tab : tabs) {
                if (tab != null && tab.templates != null && tab.templates.length > 0) {
                    result.add(tab);
                }
            }
        }
        return result.toArray(new PostprocessingTab[result.size()]);
    }

    /**
     * Whether an interstitial goes before the index-th (0-based) new result: every
     * interstitialInterval-th one, never when the interval is 0 or less.
     */
    public static boolean showInterstitial(Context context, int index) {
        int interval = get(context).interstitialInterval;
        return interval > 0 && index >= 0 && (index + 1) % interval == 0;
    }

    public static boolean isHideWatermark(Context context) {
        return get(context).hideWatermark;
    }

    public static boolean isGoProInAppEnable(Context context) {
        return get(context).goProInAppEnable;
    }

    public static boolean isEmolfiTutorialNew(Context context) {
        return get(context).emolfiTutorialNew;
    }

    public static boolean isAllowCompositionCreate(Context context) {
        return get(context).allowCompositionCreate;
    }
}
