package com.norvenia.photolab.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.net.URLDecoder;

public class ProxyDeeplinkActivity extends BaseActivity {
    public static final String TAG = Utils.getClassTag(ProxyDeeplinkActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            if (intent != null) {
                if (intent.getData() != null) {
                    Uri data = intent.getData();
                    if ("photolab".equals(data.getScheme()) && "navigate".equals(data.getHost()) && "url".equals(data.getLastPathSegment())) {
                        String url = data.getQueryParameter("url");
                        if (url != null) {
                            // getQueryParameter has already decoded the value once; URLDecoder
                            // decodes it a second time as UTF-8 form data, so "+" also becomes a
                            // space.
                            Uri uri = Uri.parse(URLDecoder.decode(url, "utf-8"));
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(viewIntent);
                            AnalyticsEvent.deeplinkReceived(data);
                        } else {
                            redirectToMain();
                        }
                    } else {
                        redirectToMain();
                    }
                } else {
                    String notificationAction = intent.getStringExtra("push_action");
                    String v1 = intent.getStringExtra("push_v1");
                    String v2 = intent.getStringExtra("push_v2");
                    boolean fg = intent.getBooleanExtra("push_in_foreground", false);
                    // analytics
                    AnalyticsEvent.pushReceived(fg, v1, v2, notificationAction);
                    Intent newIntent = null;
                    if (notificationAction != null) {
                        // The leading "?" makes the action string parse as a query; for example,
                        // "navigate=fx&id=7" gives navigate "fx" and id "7".
                        Uri uri = Uri.parse("?" + notificationAction);
                        String navigate = uri.getQueryParameter("navigate");
                        if ("url".equals(navigate)) {
                            String url = uri.getQueryParameter("url");
                            newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        } else if ("tab".equals(navigate) || "group".equals(navigate) || "fx".equals(navigate)) {
                            String id = uri.getQueryParameter("id");
                            Uri.Builder builder = new Uri.Builder().scheme("photolab").encodedAuthority("navigate");
                            builder.appendPath(navigate);
                            if (!Utils.isEmptyText(id)) {
                                builder.appendQueryParameter("id", id);
                            }
                            if (!Utils.isEmptyText(v1)) {
                                builder.appendQueryParameter("v1", v1);
                            }
                            if (!Utils.isEmptyText(v2)) {
                                builder.appendQueryParameter("v2", v2);
                            }
                            if (!Utils.isEmptyText(notificationAction)) {
                                builder.appendQueryParameter("action", notificationAction);
                            }
                            // fg is always added, even when false.
                            builder.appendQueryParameter("fg", String.valueOf(fg));
                            newIntent = new Intent(Intent.ACTION_VIEW, builder.build());
                            // Restricts the rebuilt link to this app's own activities.
                            newIntent.setPackage(getPackageName());
                        }
                    }
                    if (newIntent != null) {
                        startActivity(newIntent);
                    } else {
                        // No action, or an unknown navigate value, falls back to the main screen.
                        redirectToMain();
                    }
                }
            }
        } catch (Throwable t) {
            AnalyticsEvent.deeplinkFailed(t);
            Log.e(TAG, "Redirect failed", t);
        }
        // Runs on every path, including after an exception, so this activity never stays on
        // screen.
        finish();
    }

    /**
     * Opens MainActivity with its launch intent.
     */
    private void redirectToMain() {
        startActivity(MainActivity.createLaunchIntent(this));
    }
}
