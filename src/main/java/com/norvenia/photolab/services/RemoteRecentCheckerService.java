/*
 * Checks whether the remote copy of a recent image can still be reached, and schedules a re-upload
 * when it cannot. The service receives a local image uri, asks RecentImageSource for the remote
 * uri stored for it, and sends a HEAD request to that address through checkUrlExists. When the
 * address is missing, the stored remote uri is cleared and a CacheAndUpload intent for the local
 * uri is sent through ServiceLauncherBroadcastReceiver. When the check itself throws, nothing
 * changes. checkUrlExists is public and static, so other code can run the same probe with its own
 * client and analytics stage.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.norvenia.photolab.broadcasts.ServiceLauncherBroadcastReceiver;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RemoteRecentCheckerService extends BaseIntentService {
    private static final String logTag = Utils.getClassTag(RemoteRecentCheckerService.class);
    private final OkHttpClient httpClient = OkHttpUtils.createClient();
    private RecentImageSource recentImageSource;

    public static Intent createIntent(Context context, Uri uri, AnalyticsInfo processingInfo) {
        Intent intent = new Intent(context, RemoteRecentCheckerService.class);
        intent.setData(uri);
        intent.putExtra(AnalyticsInfo.EXTRA, processingInfo);
        return intent;
    }

    public static void startCheck(Context context, Uri uri, AnalyticsInfo processingInfo) {
        AnalyticsWrapper.getInstance().init(context);
        context.startService(createIntent(context, uri, processingInfo));
    }

    public RemoteRecentCheckerService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || Utils.isEmptyUri(intent.getData())) {
            Log.e(logTag, "Invalid args");
            return;
        }

        Uri uri = intent.getData();
        String urlStr = uri.toString();
        AnalyticsInfo processingInfo = intent.getParcelableExtra(AnalyticsInfo.EXTRA);
        // Created on the first intent and kept for later intents handled by the same service
        // instance.
        if (recentImageSource == null) {
            recentImageSource = new RecentImageSource(this);
        }

        Uri remoteUri = recentImageSource.getRemoteUri(uri);
        boolean urlExists;

        // A network or other failure leaves availability unknown, so the method returns without
        // clearing the stored uri or starting an upload; only a definite missing answer leads to a
        // re-upload.
        try {
            urlExists = checkUrlExists(this, httpClient, remoteUri, processingInfo,
                    AnalyticsEvent.ProcessingStage.Check);
        } catch (Throwable e) {
            Log.d(logTag, "Availability unknown for url: " + remoteUri);
            e.printStackTrace();
            return;
        }

        // An empty remote uri also lands here, because checkUrlExists returns false for it without
        // a request; there is nothing stored to clear, but the upload still starts.
        if (!urlExists) {
            if (!Utils.isEmptyUri(remoteUri)) {
                recentImageSource.clearRemoteUri(remoteUri);
            }

            Log.d(logTag, "Upload url: " + urlStr);
            // The upload gets a new session id and a pair that holds only the local uri.
            ServiceLauncherBroadcastReceiver.sendServiceIntent(this, CacheAndUpload.createIntent(
                    this, BaseEvent.newSessionId(), new ImageUriPair(uri, null, null), false, processingInfo,
                    AnalyticsEvent.ProcessingStage.UploadBg_1));
        }
    }

    public static boolean checkUrlExists(Context context, OkHttpClient httpClient,
                                         Uri uri, AnalyticsInfo info, AnalyticsEvent.ProcessingStage processingStage) throws IOException {
        // An empty uri counts as missing, with no network call made.
        if (Utils.isEmptyUri(uri)) {
            return false;
        }

        String url = uri.toString();
        boolean result = false;
        okhttp3.Response response = null;
        try {
            // HEAD fetches only the status and headers, so the image body is never downloaded.
            response = httpClient.newCall(new Request.Builder().url(url).head().build()).execute();
            result = response.isSuccessful();
            // isSuccessful covers codes 200 to 299. A 404 is not reported. Any other failing code,
            // for example 500, is reported to analytics with its message and still yields false.
            if (!result) {
                int code = response.code();
                if (code != 404) {
                    info.reportFailure(context, processingStage, code, response.message());
                }
            }
            Log.d(logTag, (result ? "Url exists: " : "Missing url: ") + url);
        } finally {
            // The response is closed on every path, including when execute or reporting throws; an
            // IOException then propagates to the caller.
            Utils.closeQuietly(response);
        }

        return result;
    }
}
