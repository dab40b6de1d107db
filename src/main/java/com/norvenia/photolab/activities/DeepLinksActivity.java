package com.norvenia.photolab.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.services.DeepLinksService;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeepLinksActivity extends BaseActivity {

    private static final String TAG = Utils.getClassTag(DeepLinksActivity.class);
    /**
     * Set only in onCreate, so the EventBus register in onStart and the unregister in onStop stay
     * paired.
     */
    private boolean waitingForConfig = false;

    private boolean handled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null ignores saved state, so a recreated instance starts the flow again from the
        // beginning.
        super.onCreate(null);

        if(SyncConfigService.requestUpdate(getApplicationContext(), false, TAG)){
            setTheme(R.style.Theme_Photo_Styled);
            setContentView(R.layout.loading_fullscreen_content);
            findViewById(R.id.fullscreen_loading).setVisibility(View.VISIBLE);
            waitingForConfig = true;
        }
        else {
            openTargetAndFinish();
        }
    }

    private void openTargetAndFinish() {
        if (handled) {
            return;
        }

        // Up to three paths reach here: onCreate, onStart and the config event. Setting the flag
        // before doing any work keeps the target from being started twice.
        handled = true;

        Intent intent = null;
        try {
            intent = parseDeepLink(getIntent());
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsEvent.deeplinkFailed(e);
        }

        // Any parse failure, including an exception, falls back to the main screen.
        startTargetActivity(intent == null ? MainActivity.newIntent(this) : intent);

        if (!waitingForConfig) {
            finish();
        } else {
            final Handler timer = new Handler();
            // The first check runs after 500 ms. If DeepLinksService is running, it waits 1500 ms
            // more, once, so the screen finishes after about 500 ms or 2000 ms. A destroyed
            // activity stops the checks.
            timer.postDelayed(new Runnable() {
                private boolean waitingForService = true;
                @Override
                public void run() {
                    if (Utils.isActivityDestroyed(DeepLinksActivity.this)) return;
                    if(waitingForService && Utils.isServiceRunning(getApplicationContext(), DeepLinksService.class)){
                        waitingForService = false;
                        timer.postDelayed(this, 1500);
                    }
                    else {
                        finish();
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(waitingForConfig) {

            // Registering here and then checking again in the next step covers a config load that
            // ended before the subscription existed.
            EventBus.getDefault().register(this);

            //check twice in case of subscribing after config loading
            if(!SyncConfigService.requestUpdate(getApplicationContext(), true, TAG)){
                openTargetAndFinish();
            }
        }
    }

    @Override
    protected void onStop() {
        if(waitingForConfig) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingEndEvent event) {
        // Events that arrive after destruction, or when this instance never waited for config, are
        // ignored.
        if (Utils.isActivityDestroyed(this) || !waitingForConfig) {
            return;
        }
        openTargetAndFinish();
    }

    private void startTargetActivity(Intent intent) {
        // When the launcher flow is enabled, the launcher screen or then the subscribe screen can
        // take over and carry the target intent on. Otherwise the target starts only if something
        // resolves it.
        if (LauncherActivity.isEnabled()) {
            if (LauncherActivity.isNeededFor(this)) {
                LauncherActivity.launchWith(this, intent);
                return;
            }

            if (SubscribeActivity.isNeededFor(this)) {
                SubscribeActivity.launchWith(this, intent);
                return;
            }
        }
        Utils.startIfResolvable(this, intent);
    }

    private Intent parseDeepLink(Intent intent){
        if (intent == null || Utils.isEmptyUri(intent.getData())) {
            Log.e(TAG, "Missing DeepLink info");
            return null;
        }

        Uri deepLinkUri = intent.getData();
        Log.d(TAG, "DeepLink uri: " + deepLinkUri);
        AnalyticsEvent.deeplinkReceived(deepLinkUri);

        if (!"photolab".equals(deepLinkUri.getScheme())
                || !"navigate".equals(deepLinkUri.getHost())) {

            Log.e(TAG, "DeepLink corrupted");
            return null;
        }

        try {
            // A missing or non-numeric id makes parseInt throw. The catch below logs and reports
            // it and then returns null.
            int id = Integer.parseInt(deepLinkUri.getQueryParameter("id"));
            if (id < 0) {
                Log.e(TAG, "Incorrect id: " + id);
                return null;
            }

            String text1 = deepLinkUri.getQueryParameter("v1");
            String text2 = deepLinkUri.getQueryParameter("v2");
            String inForegroundString = deepLinkUri.getQueryParameter("fg");
            // An empty fg gives null, meaning no preference. Any value other than "true" in any
            // case parses as false.
            Boolean inForeground = Utils.isEmptyText(inForegroundString) ? null : Boolean.parseBoolean(inForegroundString);
            String eventToLog = deepLinkUri.getQueryParameter("action");

            // The last path segment picks the link type, and unknown segments fall through to
            // null. A path with no segments gives null here, which throws and is caught below.
            switch (deepLinkUri.getLastPathSegment()) {
                case "fx":
                    return DeepLinksService.newPushIntent(this, DeepLinksService.LinkType.Template, id, text1, text2, inForeground, eventToLog);

                case "group":
                    return DeepLinksService.newPushIntent(this, DeepLinksService.LinkType.Category, id, text1, text2, inForeground, eventToLog);

                case "tab":
                    return DeepLinksService.newPushIntent(this, DeepLinksService.LinkType.Tab, id, text1, text2, inForeground, eventToLog);

                default:
                    break;
            }
        } catch (Throwable tr) {
            Log.e(TAG, deepLinkUri.toString(), tr);
            AnalyticsEvent.deeplinkFailed(tr);
        }

        return null;
    }
}
