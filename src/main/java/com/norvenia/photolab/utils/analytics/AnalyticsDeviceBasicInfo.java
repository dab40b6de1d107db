/*
 * Gathers device and app facts for analytics. Country, language, network type, a shortened Android
 * ID and the synced config version are read per instance from a Context. App version, version
 * code, device model and OS version are static and shared by the whole process. toMap turns these,
 * plus screen metrics, into string pairs, with spaces replaced by underscores in the derived
 * values. Only the five per-instance fields are parceled and compared in equals.
 */
package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;

import java.util.HashMap;

public class AnalyticsDeviceBasicInfo implements Parcelable {

    public static final String TAG = Utils.getClassTag(AnalyticsDeviceBasicInfo.class);

    protected final String country;
    protected final String language;

    protected static final String appVersion = "1.0.2".replace(' ', '_');
    protected static final String versionCode = Integer.toString(97);
    /**
     * The manufacturer is prefixed only when the model does not already start with it:
     * manufacturer "Acme" with model "Acme X1" gives "Acme_X1", and with model "Z 2" gives
     * "Acme_Z_2".
     */
    protected static final String device = (Build.MODEL.startsWith(Build.MANUFACTURER)
            ? Build.MODEL : (Build.MANUFACTURER + '_' + Build.MODEL)).replace(' ', '_');

    protected static final String osVersion = Build.VERSION.RELEASE.replace(' ', '_');

    protected final String network;

    protected String androidId;

    protected String configId;

    public AnalyticsDeviceBasicInfo(Context context) {
        final Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        country = getCountry(config);
        language = getLanguage(config);
        network = getNetworkType(context);

        androidId = getAndroidId(context);

        configId = getConfigId(context);
    }

    /**
     * Ignores the context and always returns the same value.
     */
    private int getAppId(Context context) {
        return 55;
    }

    private static String getAndroidId(Context context) {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ID, or one shorter than five characters, becomes the empty string. Longer IDs
        // are cut to their first five characters and lowercased, so "9A3F12BC" gives "9a3f1".
        if (androidId == null || androidId.length() < 5) {
            return "";
        }
        return androidId.substring(0, 5).toLowerCase();
    }

    protected static String getCountry(Configuration config) {
        return config.locale.getCountry().replace(' ', '_');
    }

    protected static String getLanguage(Configuration config) {
        return config.locale.getLanguage().replace(' ', '_');
    }

    protected static String getNetworkType(Context context) {
        // Stays "unknown" when there is no connectivity service or no active network, when the
        // network is neither connected nor connecting, or when its type is neither mobile nor
        // wifi.
        String networkType = "unknown";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        // A mobile network reports its subtype name, such as "LTE", rather than a
                        // fixed word.
                        networkType = activeNetwork.getSubtypeName().replace(' ', '_');
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        networkType = "wifi";
                        break;
                }
            }
        }
        return networkType;
    }

    protected static String getConfigId(Context context) {
        return SyncConfigService.getConfigVersion(context).replace(' ', '_');
    }

    public HashMap<String, String> toMap(Context context) {
        HashMap<String, String> map = new HashMap<>();

        //COUNTRY
        map.put("country", country);

        //LANG
        map.put("lang", language);

        // Written as a decimal string, for example "55".
        map.put("appId", String.valueOf(getAppId(context)));

        //APP_VERSION
        map.put("app_version", appVersion);

        //VERSION_CODE
        map.put("version_code", versionCode);

        //DEVICE
        map.put("device", device);

        //OS
        map.put("os", "android");

        //OS_VERSION
        map.put("os_version", osVersion);

        // Screen metrics are fetched on each call and not stored, so they are neither parceled nor
        // compared in equals.
        final AnalyticsDeviceScreenValues screenValues = AnalyticsDeviceScreenValues.getInstance(context);

        //SCREEN_DENSITY
        map.put("screen_density", String.valueOf(screenValues.density));

        //SCREEN_W
        map.put("screen_w", String.valueOf(screenValues.width));

        //SCREEN_H
        map.put("screen_h", String.valueOf(screenValues.height));

        //NETWORK
        map.put("network", network);

        //ANDROID_ID
        map.put("android_id", androidId);

        //CONFIG_ID
        map.put("config_id", configId);

        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;

        AnalyticsDeviceBasicInfo values = (AnalyticsDeviceBasicInfo) o;

        // Static fields are identical for every instance in the process, so only the five instance
        // fields are compared.
        if (!country.equals(values.country)) return false;
        if (!language.equals(values.language)) return false;

        if (!network.equals(values.network)) return false;
        if (!androidId.equals(values.androidId)) return false;

        return configId.equals(values.configId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor below; changing one
        // without the other mixes up the fields.
        dest.writeString(country);
        dest.writeString(language);
        dest.writeString(network);
        dest.writeString(androidId);
        dest.writeString(configId);
    }

    protected AnalyticsDeviceBasicInfo(Parcel in) {
        country = in.readString();
        language = in.readString();
        network = in.readString();
        androidId = in.readString();
        configId = in.readString();
    }

    public static final Creator<AnalyticsDeviceBasicInfo> CREATOR = new Creator<AnalyticsDeviceBasicInfo>() {
        @Override
        public AnalyticsDeviceBasicInfo createFromParcel(Parcel in) {
            return new AnalyticsDeviceBasicInfo(in);
        }

        @Override
        public AnalyticsDeviceBasicInfo[] newArray(int size) {
            return new AnalyticsDeviceBasicInfo[size];
        }
    };
}
