/*
 * Builds the authentication call by pairing the provider name and token with the device's
 * advertising ID, sent through the shared RestClient. Also formats a device display name from the
 * build's manufacturer and model.
 */
package com.norvenia.neuro.client;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import retrofit2.Call;

public class ApiHelper {
    public static Call<NeuroAPI.AuthResult> auth(Context context, String provider, String accessToken) {
        final String vuid = AnalyticsDeviceInfo.getInstance(context).getAdvertisingId();
        return RestClient.getClient(context).auth(provider, accessToken, vuid);
    }

    private static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // If the model already starts with the manufacturer, only the model is used; otherwise
        // maker "acme" with model "X1" gives "Acme X1".
        return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(@Nullable String s) {
        if (s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }
}
