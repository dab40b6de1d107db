/*
 * Sends a short HEAD request to see whether the server's config version differs from the stored
 * one. If it differs, or if anything fails, it marks the config as expired by resetting
 * SyncConfigService's last update time. It never downloads the config itself; the next due fetch
 * in SyncConfigService does that. Both the service entry point and SeasonalSyncAdapter call
 * checkForNewConfig directly.
 */
package com.norvenia.photolab.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;

public class CheckNewConfigService extends IntentService {

    private static final String logTag = Utils.getClassTag(CheckNewConfigService.class);

    public CheckNewConfigService() {
        super("CheckNewConfigService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        checkForNewConfig(this.getApplicationContext());
    }

    /**
     * Returns false on every path; callers see the outcome only through the expired state.
     */
    public static boolean checkForNewConfig(Context context) {
        final String currentVersion = SyncConfigService.getConfigVersion(context);
        final boolean def = Constants.isDefaultConfigVersion(currentVersion);
        String newVersion = null;
        try {
            // The URL is built before the default-version check, so a malformed URL still expires
            // the config even when no version is stored.
            final URL url = new URL(Constants.getConfigUrl(context));
            // With the default version stored there is nothing to compare, and SyncConfigService
            // always does a full GET in that case.
            if (def) return false;

            Response response = null;
            try {
                AnalyticsEvent.configRequest(true);
                // Both client timeouts are 2000 ms, which keeps the check short.
                response = OkHttpUtils.createClient(2000L, 2000L)
                        .newCall(new Request.Builder().url(url).head().build()).execute();
                newVersion = response.header("config_id");
                AnalyticsEvent.configReceived(true, newVersion, response.code());

                // A missing config_id header gives null, which never equals the stored version, so
                // it also expires the config.
                if (!currentVersion.equals(newVersion)) {
                    Log.d(logTag, "Set config expired: current = " + currentVersion + "; new = " + newVersion);
                    expireConfig();
                } else {
                    Log.d(logTag, "Config is actual: current = " + currentVersion + "; new = " + newVersion);
                }
            } finally {
                Utils.closeQuietly(response);
            }

        } catch (Throwable e) {
            Log.e(logTag, "Exception: Force setConfigExpired()" + " current = " + currentVersion + "; new = " + newVersion, e);
            expireConfig();
        }

        return false;
    }

    private static void expireConfig() {
        SyncConfigService.resetLastUpdatedTime();
    }
}
