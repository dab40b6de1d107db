/*
 * Adds the advertising ID to the basic device info and keeps one shared instance. getInstance
 * reuses the cached instance while network type, country, language and config ID still match the
 * current values. If any of them differs, it builds a new instance. The advertising ID is looked
 * up on a background thread, and fetchAdvertisingId also hands it to VMAnalyticManager. Parceling
 * and equality extend the parent's with this ID.
 */
package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager;

import java.util.HashMap;

public class AnalyticsDeviceInfo extends AnalyticsDeviceBasicInfo {

    public static final String TAG = Utils.getClassTag(AnalyticsDeviceInfo.class);

    private static volatile AnalyticsDeviceInfo instance;

    public static AnalyticsDeviceInfo getInstance(Context context) {
        // Reads the volatile field once, so the checks and the return all use the same object.
        AnalyticsDeviceInfo instance = AnalyticsDeviceInfo.instance;

        if (instance != null) {
            final Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            // The Android ID is not rechecked. For example, moving from wifi to mobile data
            // changes the network string, so a new instance is built.
            if (instance.network.equals(getNetworkType(context))
                    && instance.country.equals(getCountry(config))
                    && instance.language.equals(getLanguage(config))
                    && instance.configId.equals(getConfigId(context))) {
                return instance;
            }
        }

        synchronized (AnalyticsDeviceInfo.class) {
            instance = new AnalyticsDeviceInfo(context);
            AnalyticsDeviceInfo.instance = instance;
        }
        return instance;
    }

    private String advertisingId;

    private AnalyticsDeviceInfo(Context context) {
        super(context);
        // Asynchronous mode returns the ID held by the previous cached instance if it has one;
        // otherwise it returns null and the background thread fills the field in later.
        this.advertisingId = fetchAdvertisingId(context, true);
    }

    public static String fetchAdvertisingId(Context context, boolean async) {
        AnalyticsDeviceInfo instance = AnalyticsDeviceInfo.instance;
        // Once any cached instance holds an ID, that ID is returned without a new lookup.
        if (instance != null && instance.advertisingId != null) {
            return instance.advertisingId;
        }

        String adId = "";

        if (async) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsDeviceInfo.fetchAdvertisingId(context, false);
                    }
                }).start();
            } catch (Throwable t) {
                Log.i(TAG, "updateIdfa", t);
            }
            // A null result tells the caller that the lookup is still running.
            adId = null;
        } else {
            try {
                // Blocking call; it runs only on the thread started above or when a caller passes
                // false.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (info != null) {
                    adId = info.getId();

                    if (!TextUtils.isEmpty(adId)) {
                        adId = adId.replace(' ', '_');
                    }
                }
            } catch (Throwable t) {
                // On failure adId stays the empty string. That empty string is stored below, so
                // later calls return it instead of looking again.
                Log.e(TAG, "updateIdfa thread", t);
            }

            synchronized (AnalyticsDeviceInfo.class) {
                AnalyticsDeviceInfo current = AnalyticsDeviceInfo.instance;
                // Only the first completed lookup is stored. With no cached instance, the ID still
                // goes to VMAnalyticManager but is kept nowhere, so the next call looks it up
                // again.
                if (current == null || current.advertisingId == null) {
                    VMAnalyticManager.getInstance().setIdfa(adId);
                    if (current != null) {
                        current.advertisingId = adId;
                    }
                }
            }
        }

        return adId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    @Override
    public HashMap<String, String> toMap(Context context) {
        HashMap<String, String> map = super.toMap(context);
        map.put("idfa", advertisingId);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnalyticsDeviceInfo that = (AnalyticsDeviceInfo) o;

        // Null-safe comparison: two instances that both lack an ID count as equal on this field.
        if (advertisingId != null ? !advertisingId.equals(that.advertisingId) : that.advertisingId != null)
            return false;

        return super.equals(o);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the parent's five strings and read back in the same position.
        dest.writeString(advertisingId);
    }

    private AnalyticsDeviceInfo(Parcel in) {
        super(in);
        advertisingId = in.readString();
    }

    public static final Creator<AnalyticsDeviceInfo> CREATOR = new Creator<AnalyticsDeviceInfo>() {
        @Override
        public AnalyticsDeviceInfo createFromParcel(Parcel in) {
            return new AnalyticsDeviceInfo(in);
        }

        @Override
        public AnalyticsDeviceInfo[] newArray(int size) {
            return new AnalyticsDeviceInfo[size];
        }
    };
}
