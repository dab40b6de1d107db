/*
 * Builds the config request URL from a production or testing base, chosen by a stored preference,
 * followed by device info as query parameters and passed through BuildConfig.server. Also defines
 * which version strings count as default.
 */
package com.norvenia.photolab.sync;

import android.content.Context;

import com.norvenia.photolab.BuildConfig;

import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import java.util.Map;

public class Constants {
    public static final String DEFAULT_CONFIG_VERSION = "default";

    private static String getProductionConfigUrl(Context context) {
        return "https://config.example/androidemolfi/v1/conf.json?";
    }

    private static String getTestingConfigUrl(Context context) {
        return "https://test-config.example/androidemolfi/v1/conf.json?";
    }

    public static boolean isDefaultConfigVersion(String version) {
        // Both null and the literal default mean no downloaded config version is known, which
        // makes SyncConfigService skip the HEAD check and do a full GET.
        return version == null || DEFAULT_CONFIG_VERSION.equals(version);
    }

    public static String getConfigUrl(Context context) {
        final boolean testUrl = SyncConfigService.getUseTestUrl(context);
        String url = testUrl ? getTestingConfigUrl(context) : getProductionConfigUrl(context);

        StringBuilder out = new StringBuilder(url);

        // Each pair is appended as &key=value after a base that already ends in a question mark,
        // so a map holding os=android gives ...conf.json?&os=android.
        for (Map.Entry<String, String> entry : AnalyticsDeviceInfo.getInstance(context).toMap(context).entrySet()) {
            out.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }

        return BuildConfig.server(out.toString());
    }
}
