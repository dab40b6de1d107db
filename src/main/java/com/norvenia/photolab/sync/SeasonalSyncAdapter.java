/*
 * Runs periodic sync work: it registers the FCM token if none has been sent, then refreshes the
 * remote config. The two steps sit in separate try blocks, so a failure registering the token does
 * not stop the config refresh. How the config is refreshed depends on whether the app is idle.
 */
package com.norvenia.photolab.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

public class SeasonalSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String logTag = Utils.getClassTag(SeasonalSyncAdapter.class);

    public SeasonalSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @SuppressLint({"CommitPrefEdits", "Assert"})
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        final Context context = getContext();

        try {
            // Registration runs only while the stored token sent time is zero.
            if (Utils.getTokenSentTime(context) == 0) {
                Utils.registerFcmToken(context, true, AnalyticsEvent.FcmTokenFrom.Sync);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        try {
            boolean inForeground = !AnalyticsWrapper.getInstance().isAppIdle();
            // In the foreground, only the light HEAD check runs, and at most it expires the config
            // for a later download.
            if (inForeground) {
                Log.d(logTag, "Refresh config: AppInForeground - start CheckNewConfigService");
                CheckNewConfigService.checkForNewConfig(context);
            } else {
                Log.d(logTag, "Refresh config: AppInBackground - start SyncConfigService");
                // In the background, the full download runs on this sync thread; it is skipped
                // when the service is already running, so two fetches do not overlap.
                if (!SyncConfigService.isRunning(context)) {
                    // force config update
                    SyncConfigService.resetLastUpdatedTime();
                    // updateConfigSync fetches without checking the due time, and its result is
                    // ignored here.
                    SyncConfigService.updateConfigSync(context, logTag);
                } else {
                    Log.e(logTag, "Refresh config: AppInBackground - start SyncConfigService failed (isRunning)");
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }
}
