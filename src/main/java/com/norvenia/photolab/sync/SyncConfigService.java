/*
 * Downloads the remote JSON config, applies its settings and stores its version, gated by an
 * in-memory timestamp and a maximum config age. requestUpdate decides whether to start the
 * service. onHandleIntent and updateConfigSync both run fetchConfig, which sends a HEAD request to
 * read the server's config_id and follows with a GET only when no version is stored or the id has
 * changed. The whole fetch is held to 7000 ms of uptime counted from the start stamp, and
 * TimeoutThread closes a slow response. onDestroy posts ConfigLoadingEndEvent with any error.
 */
package com.norvenia.photolab.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class SyncConfigService extends IntentService {
    private static final String logTag = Utils.getClassTag(SyncConfigService.class);
    /**
     * Held only in memory and starting at zero, so the first check in each process is due. It is
     * volatile because the service worker and other threads, such as the sync adapter, read and
     * write it.
     */
    private static volatile long lastConfigUpdatedTime = 0;
    /**
     * Result of the last fetch run by this instance, read by onDestroy; it stays null unless a
     * fetch returned an error.
     */
    private Throwable updateError;

    /**
     * Returns true when a run is already in progress (nothing new is started) or when an update is
     * due and the network is up; in that second case the service starts only if start is true.
     * Returns false when no update is due or there is no connection.
     */
    public static boolean requestUpdate(Context context, boolean start, String from) {
        if (isRunning(context)) {
            Log.d(logTag, "Skip update config: Running");
        } else if (!isUpdateDue(context) || !Utils.isNetworkConnected(context)) {
            Log.d(logTag, "Skip update config: too often");
            return false;
        } else {
            Log.d(logTag, "Start update config: sLastConfigUpdatedTime = " + lastConfigUpdatedTime + "; caller = " + from);
            if (start) {
                Intent intent = new Intent(context, SyncConfigService.class);
                // The uptime stamp starts the 7000 ms budget here, so time spent waiting in the
                // service queue counts against it.
                intent.putExtra("start_uptime_millis", SystemClock.uptimeMillis());
                intent.putExtra("caller", from);
                context.startService(intent);
            }
        }
        return true;
    }

    private static final String CONFIG_FILE = "remote_config";

    /**
     * Chooses the testing base URL in Constants.getConfigUrl.
     */
    public static boolean getUseTestUrl(Context context) {
        return context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
                .getBoolean("use_test_url", false);
    }

    public static void setUseTestUrl(Context context, boolean test) {
        context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("use_test_url", test)
                .apply();
    }

    public static long getLastUpdatedTime() {
        return lastConfigUpdatedTime;
    }

    /**
     * Zero makes the next isUpdateDue check pass, which forces a fetch on the next request.
     */
    public static void resetLastUpdatedTime() {
        lastConfigUpdatedTime = 0;
    }

    private static void markUpdated() {
        lastConfigUpdatedTime = System.currentTimeMillis();
    }

    public static String getConfigVersion(Context context) {
        return context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).
                getString("config_version", Constants.DEFAULT_CONFIG_VERSION);
    }

    /**
     * A missing config or rules section stores the default version, which forces a full GET on the
     * next fetch.
     */
    public static void saveConfigVersionFromConfig(Context context, Config config) {
        String version = config != null && config.rules != null ? config.rules.version : null;
        saveConfigVersion(context, version);
    }

    public static void saveConfigVersion(Context context, String version) {
        if (version == null) {
            version = Constants.DEFAULT_CONFIG_VERSION;
        }
        context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).
                edit().
                putString("config_version", version).
                apply();
    }

    public SyncConfigService() {
        super("SyncConfigService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Log.e(logTag, "onHandleIntent: intent is NULL");
            return;
        }

        Context context = this.getApplicationContext();

        // Checked again here because another fetch may have finished between requestUpdate and the
        // handling of this intent.
        if (!isUpdateDue(context)) {
            Log.d(logTag, "Skip update config: too often");
            return;
        }

        // Without the extra, the budget starts now.
        long uptimeMillis = intent.getLongExtra("start_uptime_millis", SystemClock.uptimeMillis());
        this.updateError = fetchConfig(context, uptimeMillis, intent.getStringExtra("caller"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted after the intent queue empties, carrying the error of the last handled fetch, or
        // null.
        EventBus.getDefault().post(
                new ConfigLoadingEndEvent(updateError));
    }

    private static boolean isUpdateDue(Context context) {
        // Example: a last update at 1,000,000 ms with a max age of 3,600,000 ms makes the next
        // update due at 4,600,000 ms; after a reset to zero, an update is due at once.
        final long nextUpdate = getLastUpdatedTime() + Settings.getConfigMaxAgeMillis(context);
        return System.currentTimeMillis() >= nextUpdate;
    }

    public static boolean isRunning(Context context) {
        return Utils.isServiceRunning(context, SyncConfigService.class);
    }

    public static boolean updateConfigSync(Context context, String caller) {
        // Returns true also when the fetch was skipped or answered 204 or 304, since only a
        // returned error counts as failure.
        return null == fetchConfig(context, SystemClock.uptimeMillis(), caller);
    }

    private static Throwable fetchConfig(Context context, long uptimeMillis, String caller) {
        Throwable error = null;
        DbHelper dbHelper = new DbHelper(context);
        final String oldVersion = getConfigVersion(context);
        final boolean def = Constants.isDefaultConfigVersion(oldVersion);
        String newVersion = null;

        try {
            URL url = new URL(Constants.getConfigUrl(context));

            Response response = null;
            try {
                // With the default version stored, the HEAD request is skipped and the GET below
                // always runs.
                if (!def) {
                    AnalyticsEvent.configRequest(true);
                    Log.d(logTag, "HEAD: caller = " + caller);
                    response = OkHttpUtils.createClient(2000L, 2000L)
                            .newCall(new Request.Builder().url(url).head().build()).execute();
                    newVersion = response.header("config_id");
                    AnalyticsEvent.configReceived(true, newVersion, response.code());
                }
            } finally {
                // The HEAD response is closed before the GET reuses the variable.
                Utils.closeQuietly(response);
            }

            // With a non-default stored version and no config_id header in the HEAD answer,
            // newVersion is null here and the download is skipped.
            if (def || (newVersion != null && !oldVersion.equals(newVersion))) {
                try {
                    AnalyticsEvent.configRequest(false);
                    Log.d(logTag, "GET: caller = " + caller);
                    // Remaining budget: a fetch stamped at uptime 10,000 that reaches this line at
                    // 11,500 gets 7000 - 1500 = 5500 ms, and the first client timeout becomes
                    // min(2000, 5500) = 2000.
                    final long timeout = 7000L - (SystemClock.uptimeMillis() - uptimeMillis);
                    response = OkHttpUtils.createClient(
                            Math.min(2000L, timeout),
                            timeout)
                            .newCall(new Request.Builder().url(url).header("Accept-Encoding", "gzip").get().build()).execute();

                    // The watchdog closes the response at the absolute deadline, so a stalled body
                    // read ends with an exception; it is interrupted once parsing finishes.
                    TimeoutThread timeoutThread = new TimeoutThread(response, 7000L + uptimeMillis);
                    timeoutThread.start();
                    final int responseCode = response.code();
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            // The version saved is the one in the GET headers; if that header is
                            // absent, saveConfigVersion stores the default, and the next fetch
                            // does a full GET again.
                            newVersion = response.header("config_id");
                            InputStream inputStream = decodeStream(response.header("Content-Encoding"), response.body().byteStream());
                            Config config = Helper.getGson().fromJson(new InputStreamReader(inputStream), Config.class);
                            timeoutThread.interrupt();
                            // Settings, then the version, then the timestamp are written before
                            // database observers are told everything changed, so the observers see
                            // the new settings.
                            Settings.edit(context, config, config.settings);
                            saveConfigVersion(context, newVersion);
                            markUpdated();
                            dbHelper.notifyAllChanged();
                            AnalyticsEvent.configReceived(false, newVersion, responseCode);
                            Log.d(logTag, "Config updated: old = " + oldVersion + "; new = " + newVersion);
                            // Returning here skips the markUpdated at the end, which has already
                            // been done above.
                            return null;
                        case HttpURLConnection.HTTP_NO_CONTENT:
                        // There is no body to apply, but the attempt still counts as an update
                        // below and returns no error.
                        case HttpURLConnection.HTTP_NOT_MODIFIED:
                            break;
                        default:
                            Log.e(logTag, "server response:" + responseCode);
                            error = new HttpException(responseCode, response.message());
                            break;
                    }
                } finally {
                    Utils.closeQuietly(response);
                }
            } else {
                Log.d(logTag, "Skip update config: current = " + oldVersion + "; new = " + newVersion);
            }
        } catch (Throwable e) {
            error = e;
            Log.e(logTag, "Exception: current = " + oldVersion + "; new = " + newVersion, e);
        }

        // Skips, non-200 answers and exceptions all reach this line, so a failed attempt also
        // waits a full max age before the next due fetch, unless the time is reset.
        markUpdated();
        return error;
    }

    private static InputStream decodeStream(String encoding, InputStream inputStream) throws IOException {
        // Only identity and gzip are handled; any other encoding throws, and fetchConfig returns
        // that exception as the error.
        if (encoding == null || "identity".equalsIgnoreCase(encoding)) {
            return inputStream;
        } else if ("gzip".equalsIgnoreCase(encoding)) {
            return new GZIPInputStream(inputStream);
        } else {
            throw new RuntimeException("unsupported content-encoding: " + encoding);
        }
    }

    private static class TimeoutThread extends Thread {
        private final Response response;
        private final long limitUptimeMillis;

        public TimeoutThread(Response response, long limitUptimeMillis) {
            this.response = response;
            this.limitUptimeMillis = limitUptimeMillis;
        }

        @Override
        public void run() {
            // The limit is an absolute uptime, so any time that has already passed is subtracted
            // from the sleep.
            long timeout = limitUptimeMillis - SystemClock.uptimeMillis();
            try {
                // If the thread is interrupted while sleeping, sleep throws and the thread exits
                // without closing the response.
                if (timeout > 0) sleep(timeout);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                return;
            }
            // Covers an interrupt that arrives after sleep returns, or when no sleep was needed.
            if (isInterrupted()) return;

            Log.d(logTag, "GET input stream timeout: " + timeout);
            Utils.closeQuietly(response);
        }
    }
}
