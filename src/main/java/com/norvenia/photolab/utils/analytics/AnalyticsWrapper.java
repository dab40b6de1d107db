/*
 * Connects the app's activity lifecycle to VMAnalyticManager. init stores the context and hands
 * this object to the manager, which then calls onInitialize to register three providers, apply the
 * analytics.json asset and set device and install parameters. Activity start and stop callbacks
 * share a count of started activities, the current screen and uptime timestamps, and use them to
 * emit screen-duration events. When the count drops to zero, an OnShutdownThread waits 2000 ms
 * and, if the app is still in background, sends the background event and queued requests. init
 * must run first, since every callback reads context.
 */
package com.norvenia.photolab.utils.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OnTerminateAppService;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.utils.vmanalytics.VMFacebookAnalyticProvider;
import com.norvenia.photolab.utils.vmanalytics.VMGoogleAnalyticsProvider;
import com.norvenia.photolab.utils.vmanalytics.VMNorveniaAnalyticProvider;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;
import okhttp3.Request;
import okhttp3.Response;

public class AnalyticsWrapper implements VMAnalyticManager.IInitializeResolver, VMNorveniaAnalyticProvider.IVMAnalyticsUtils {

    /**
     * Created in onInitialize and used by OnShutdownThread to send queued requests asynchronously.
     */
    public VMNorveniaAnalyticProvider vmAnalyticProvider;
    /**
     * Replaced in init by the manager that VMAnalyticManager.init returns.
     */
    VMAnalyticManager analyticManager = VMAnalyticManager.getInstance();
    @SuppressLint("StaticFieldLeak")
    private static volatile AnalyticsWrapper instance;
    /**
     * Uptime in ms at which timing of the current screen began, or -1 when no screen is timed; it
     * is shifted forward by time spent in background so that time is not counted.
     */
    private volatile long screenStartTime = -1;
    /**
     * Uptime when the last activity stopped, or -1 while an activity is started.
     */
    private volatile long backgroundTime = -1;
    private volatile String currentScreen;
    private volatile String previousScreen;
    /**
     * Number of activities started and not yet stopped; zero or less means the app is in
     * background.
     */
    private AtomicInteger activityCount = new AtomicInteger(0);
    /**
     * Guards creating, interrupting and replacing shutdownThread.
     */
    private final Object lock = new Object();
    private volatile OnShutdownThread shutdownThread;
    private boolean isInitialized = false;
    /**
     * Screen that was visible when the app went to background; OnShutdownThread clears it once it
     * has read it, and while it is set a first activity start sends no screen event.
     */
    private volatile String pendingCloseScreen;
    /**
     * Orientation of the current screen; a change is treated like a switch to another screen.
     */
    private volatile int orientation;
    Context context;
    /**
     * Set by onActivitySaveState and cleared at the end of every onActivityStopped; while set, the
     * last-stop duration event is skipped.
     */
    private volatile boolean savingState;

    private AnalyticsWrapper() {

    }

    /**
     * Double-checked locking: reading the volatile field once into a local avoids locking after
     * creation, and the second check inside the lock stops two threads from each building an
     * instance.
     */
    public static AnalyticsWrapper getInstance() {
        AnalyticsWrapper inst = instance;
        if (inst == null) {
            synchronized (AnalyticsWrapper.class) {
                inst = instance;
                if (inst == null) {
                    instance = inst = new AnalyticsWrapper();
                }
            }
        }
        return inst;
    }

    @Override
    @SneakyThrows
    public boolean sendUrl(String s) {
        Log.e("AnalyticsWrapper", "makeRequest: request url = " + s);
        Request request = new Request.Builder().url(s).build();
        Response response = OkHttpUtils.createClient().newCall(request).execute();
        try {
            if (response.isSuccessful()) {
                return true;
            } else {
                Log.e("AnalyticsWrapper", "responseCode: " + response.code() + ", responseMessage: " + response.message());
            }
        } finally {
            Utils.closeQuietly(response);
        }
        return false;
    }

    @Override
    public boolean isInternetAvailable() {
        return Utils.isNetworkConnected(context);
    }

    @Override
    public void onQueueEmpty() {
        // Stops OnTerminateAppService once the provider reports nothing left to send.
        context.stopService(new Intent(context, OnTerminateAppService.class));
    }

    @Override
    public int getFlushIntervalSeconds() {
        return Settings.get(context).analyticsFlushSeconds;
    }

    @Override
    public void onInitialize() {

        Log.e("AnalyticsWrapper", "OnVMAnalyticsInitialize");

        String jsonConfig = null;
        try {
            // The whole asset is read in one read sized by available(); on any exception
            // jsonConfig stays null and parseConfig is skipped below.
            InputStream is = context.getAssets().open("analytics.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonConfig = new String(buffer, "UTF-8");
        } catch (Exception e) {
            Log.e("AnalyticsWrapper", "error reading param tree");
            e.printStackTrace();
        }

        // The provider receives this object as its utils, so its HTTP, connectivity,
        // flush-interval and queue callbacks come back to this class.
        vmAnalyticProvider = new VMNorveniaAnalyticProvider(context, this);

        analyticManager.registerProvider("facebook", VMFacebookAnalyticProvider.getInstance(context));
        analyticManager.registerProvider("google", VMGoogleAnalyticsProvider.getInstance(context, R.xml.analytics_tracker));
        analyticManager.registerProvider("vmanalytics", vmAnalyticProvider);

        String appId = String.valueOf(55);
        analyticManager.configure(context, appId);

        if (jsonConfig != null) {
            analyticManager.parseConfig(jsonConfig);
        }

        // Spaces in parameter values are replaced by underscores.
        analyticManager.putParam("app_version", "1.0.2".replace(' ', '_'));
        analyticManager.putParam("version_code", Integer.toString(97));
        analyticManager.putParam("os_version", Build.VERSION.RELEASE.replace(' ', '_'));

        final DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Build.MODEL sometimes already includes Build.MANUFACTURER at the beginning
        String device = Build.MODEL.startsWith(Build.MANUFACTURER)
                ? Build.MODEL : Build.MANUFACTURER + "_" + Build.MODEL;

        analyticManager.putParamPersist("device", device.replace(' ', '_'), true);

        // These values, including a random uuid, are written only while the manager reports that
        // it is storing params, and storing is then switched off.
        if (analyticManager.isStoringParams()) {

            analyticManager.putParamPersist("os", "android", true);
            analyticManager.putParamPersist("uuid", UUID.randomUUID().toString(), true);
            analyticManager.putParamPersist("screen_density", Float.toString(dm.density), true);
            analyticManager.putParamPersist("screen_w", Integer.toString(dm.widthPixels), true);
            analyticManager.putParamPersist("screen_h", Integer.toString(dm.heightPixels), true);

            analyticManager.disableStoredParams();
        }

        // The id comes from app preferences, so it stays the same until the preference is removed.
        String photoLabId = getPhotolabId();
        analyticManager.putParamPersist("photolab_id", photoLabId, true);

        String androidIdHash = getAndroidIdHash();
        analyticManager.putParamPersist("android_id_md5", androidIdHash, true);

        Log.e("AnalyticsWrapper", "OnVMAnalyticsInitialize end");
    }

    @Override
    public void onIdfaNeeded (){
        // Creates the device-info singleton before asking it to fetch the advertising id.
        AnalyticsDeviceInfo.getInstance(context);
        AnalyticsDeviceInfo.fetchAdvertisingId(context, true);
    }

    @Override
    public void onEventSend() {
        // Called before each event is sent, so these per-event params and the wall-clock timestamp
        // are refreshed every time.
        analyticManager.putParam("country", AnalyticsDeviceInfo.getInstance(context).country);
        analyticManager.putParam("lang", AnalyticsDeviceInfo.getInstance(context).language);
        analyticManager.putParam("network", AnalyticsDeviceInfo.getInstance(context).network);
        analyticManager.putParam("config_id", AnalyticsDeviceInfo.getInstance(context).configId);
        analyticManager.putParam("android_id", AnalyticsDeviceInfo.getInstance(context).androidId);
        analyticManager.putParam("timestamp", System.currentTimeMillis());
    }

    private String getPhotolabId() {
        SharedPreferences prefs = context.getSharedPreferences("AnalyticsWrapper", Context.MODE_PRIVATE);
        String id = prefs.getString("prefs_photolab_id", null);
        // First call creates a random UUID and stores it; later calls return the stored value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("prefs_photolab_id", id).apply();
        }
        return id;
    }

    private String getAndroidIdHash() {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        return md5(androidId);
    }

    /**
     * Hex-encodes the MD5 digest of the input's default-charset bytes; each byte is masked to
     * 0..255 and left-padded to two digits, so byte 0x0A becomes "0a" and the result is 32
     * lowercase hex characters. Returns an empty string if MD5 is unavailable.
     */
    public String md5(String input) {
        String md5 = "";
        try{
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //Update input string in message digest
            digest.update(input.getBytes());
            //Converts message digest value in base 16 (hex)
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for(byte cur : messageDigest) {
                String h = Integer.toHexString(0xFF & cur);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            md5 = hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Stores the context used by every callback, then lets the manager call back into
     * onInitialize.
     */
    public void init(Context c) {
        this.context = c;
        analyticManager = VMAnalyticManager.init(this);
    }

    public void flushAnalytics() {
        analyticManager.terminate();
    }

    public void sendScreenEvent(String screenName) {
        AnalyticsEvent.appBecomeActive(context, screenName);
    }

    private void sendDurationEvent(String name, String nextScreen, boolean isClose) {
        // Callers shift screenStartTime past any background time before this is called, so the
        // duration counts only foreground time.
        long duration = SystemClock.uptimeMillis() - this.screenStartTime;
        AnalyticsEvent.activitySession(context, name, nextScreen, duration, isClose);
    }

    @Override
    public boolean isFlushNeeded() {
        long currentTimeInMs = SystemClock.uptimeMillis();
        // True only when no activity is started and the last stop was at least 2000 ms ago. For
        // example, a stop at uptime 10000 gives true from 12000 on.
        return activityCount.get() <= 0 && backgroundTime != -1 && backgroundTime + 2000 <= currentTimeInMs;
    }

    //----------------------------
    // Activity callbacks //
    //----------------------------

    public void onActivityStarted(Activity activity) {
        String screenName = AnalyticsUtils.getActivityName(activity);
        // With no screen yet, or timing reset, timing starts now.
        if (currentScreen == null || screenStartTime == -1) {
            screenStartTime = SystemClock.uptimeMillis();
            orientation = activity.getResources().getConfiguration().orientation;
        } else {
            // Returning after a background spell pushes the start forward by that spell. For
            // example, start 1000, background at 5000 and return at 8000 give a start of 4000, so
            // 4000 ms of foreground time is kept.
            screenStartTime += (backgroundTime == -1 ? 0 : SystemClock.uptimeMillis() - backgroundTime);

            // A different activity or a rotation closes the previous screen's timing with a
            // duration event and starts new timing.
            if (!screenName.equals(currentScreen) ||
                    orientation != activity.getResources().getConfiguration().orientation) {
                sendDurationEvent(currentScreen, screenName, true);
                screenStartTime = SystemClock.uptimeMillis();
                previousScreen = currentScreen;
                orientation = activity.getResources().getConfiguration().orientation;
            }
        }

        backgroundTime = -1;
        currentScreen = screenName;

        int count = activityCount.incrementAndGet();
        Log.d("AnalyticsWrapper", screenName + ".onStart() count = " + count);

        // A count at or below zero after the increment means more stops than starts, so the
        // counter is reset to zero. A count of 1 with no pending close screen is a fresh app
        // start, which sends a screen event and token info.
        if (count <= 0) {
            Log.e("AnalyticsWrapper", "count < 0 !!!");
            activityCount.compareAndSet(count, 0);
        } else if (count == 1 && pendingCloseScreen == null) {
            // First activity
            sendScreenEvent(screenName);

            try {
                // Any failure getting the FCM token is caught, so it cannot break lifecycle
                // handling.
                AnalyticsEvent.tokenInfoIfPresent(FirebaseInstanceId.getInstance().getToken(), false, AnalyticsEvent.FcmTokenFrom.Flow);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // A start within the shutdown wait raises activityCount, so that thread's isFlushNeeded
        // check fails and it sends nothing. The thread is also interrupted and dropped.
        synchronized (lock) {
            try {
                if (shutdownThread != null && shutdownThread.isAlive()) {
                    shutdownThread.interrupt();
                    shutdownThread = null;
                }
            } catch (Throwable e) {
                Log.d("AnalyticsWrapper", "onStart", e);
            }
        }

    }

    public void onActivityStopped(Activity activity) {
        String screenName = AnalyticsUtils.getActivityName(activity);

        int count = activityCount.decrementAndGet();
        Log.d("AnalyticsWrapper", screenName + ".onStop() count = " + count);

        // The last started activity stopped, so the app is treated as going to background. The
        // screen closes with "close" as its next screen unless onSaveInstanceState came just
        // before.
        if (count <= 0) {

            // Last activity stopped
            if (!savingState) {
                sendDurationEvent(screenName, "close", true);
            }
            backgroundTime = SystemClock.uptimeMillis();

            // Kept for OnShutdownThread's background event.
            pendingCloseScreen = screenName;

            // Each last stop replaces any running shutdown thread with a new one, which waits 2000
            // ms from this moment.
            synchronized (lock) {
                try {
                    if (shutdownThread != null && shutdownThread.isAlive()) {
                        shutdownThread.interrupt();
                    }
                    shutdownThread = new OnShutdownThread();
                    shutdownThread.start();
                } catch (Throwable e) {
                    Log.e("AnalyticsWrapper", "onStart", e);
                }
            }

            if (count < 0) {
                Log.e("AnalyticsWrapper", "count < 0 !!!");
                activityCount.compareAndSet(count, 0);
            }
        }

        // Cleared here so the flag only affects the stop directly after a save.
        savingState = false;
    }

    public boolean isAppIdle() {
        long currentTimeInMs = SystemClock.uptimeMillis();
        // Unlike isFlushNeeded, this is also true when backgroundTime is -1 with no started
        // activity, for example before any activity has started.
        return activityCount.get() <= 0
                && (backgroundTime == -1 || (backgroundTime + 2000) <= currentTimeInMs);
    }

    public void onActivitySaveState(Activity activity) {
        String screenName = AnalyticsUtils.getActivityName(activity);
        // Marks the coming stop as part of saving state, which suppresses its duration event.
        savingState = true;
        Log.d("AnalyticsWrapper", screenName + ".onSaveInstanceState()");
    }

    @Override
    public void cancelPendingTransfers() {
        // Sends a "kill" duration for the timed screen, counting only foreground time, when it
        // differs from previousScreen.
        if (currentScreen != null && !currentScreen.equals(previousScreen) && screenStartTime != -1) {
            screenStartTime += (backgroundTime == -1 ? 0 : SystemClock.uptimeMillis() - backgroundTime);
            sendDurationEvent(currentScreen, "kill", false);
        }
    }

    public String getCurrentScreen() {
        return currentScreen;
    }

    // The app task was removed without the background event: the current screen ends as killed
    public void onAppTerminated() {
        AnalyticsEvent.appEnterBackground(context, currentScreen, "kill");
    }

    /**
     * Sleeps 2000 ms after a last stop, then acts only if isFlushNeeded still holds.
     * pendingCloseScreen is read and cleared before the background event, so that screen is
     * reported once. If sendRequestsAsync returns false, OnTerminateAppService is stopped here.
     */
    private class OnShutdownThread extends Thread {
        @Override
        public void run() {
            SystemClock.sleep(2000);
            Log.d("AnalyticsWrapper", "OnShutdownThread run()");
            boolean appInBackground = isFlushNeeded();
            Log.d("AnalyticsWrapper", "OnShutdownThread: isAppEnterBackground() return " + String.valueOf(appInBackground));
            if (appInBackground) {
                String pendingScreen = pendingCloseScreen;
                pendingCloseScreen = null;
                if (!TextUtils.isEmpty(pendingScreen)) {
                    AnalyticsEvent.appEnterBackground(context, pendingScreen, null);
                }
                if (!vmAnalyticProvider.sendRequestsAsync(false, true)) {
                    context.stopService(new Intent(context, OnTerminateAppService.class));
                }
                Log.d("AnalyticsWrapper", "OnShutdownThread end");
            }
        }
    }
}
