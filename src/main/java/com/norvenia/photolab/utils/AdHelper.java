/*
 * Builds ad requests for the ad SDK. createAdRequest marks a fixed set of device hashes as test
 * devices and attaches a mediation extras bundle that carries a site id from string resources. The
 * three static collections are filled once in the static initializer. commonTestDevices is read by
 * both the publisher path and the Facebook path, while each of the other two sets is read by only
 * one of them.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.ads.AdSettings;
import com.google.ads.mediation.nexage.NexageAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.norvenia.emoselfie.R;

import java.util.ArrayList;
import java.util.Collection;

public class AdHelper {

    public static final String TAG = Utils.getClassTag(AdHelper.class);

    private static final Collection<String> commonTestDevices = new ArrayList<String>();

    private static final Collection<String> facebookTestDevices = new ArrayList<String>();

    private static final Collection<String> publisherTestDevices = new ArrayList<String>();

    static {
        commonTestDevices.add("7FD4280DC666731E7F24CB00BD02BAAC");
        commonTestDevices.add("32659bb3eab63f2ceeb2d80fb1cdefe6");
        commonTestDevices.add("ecdc07d5f9c5d9fd1707343b638aa34c");

        publisherTestDevices.add("E2D881765CE639232F9D15A56492D4AF");
        publisherTestDevices.add("A9AB4C96832B17048B0AEB7897114B93");
        publisherTestDevices.add("0BEFFE224F6999D8C6296C2D5354675B");
        publisherTestDevices.add("13E300A859182E5AE8DFCAF1C9CA1E9F");
        publisherTestDevices.add("1DA90E96315A23BD8691493E94F3B8A1");

        facebookTestDevices.add("1DA90E96315A23BD8691493E94F3B8A1");
    }

    private AdHelper() {
    }

    /**
     * Adds the common hashes, then the publisher hashes, to the given builder and returns that
     * same builder, so the call can be chained. It never builds the request itself.
     */
    public static PublisherAdRequest.Builder addTestDevices(PublisherAdRequest.Builder builder) {
        for(String hash : commonTestDevices) {
            builder.addTestDevice(hash);
        }
        for(String hash : publisherTestDevices) {
            builder.addTestDevice(hash);
        }
        return builder;
    }

    /**
     * Registers the hashes through the static AdSettings, not through a request builder, so the
     * call is not tied to any one request. The common hashes are passed first and the
     * Facebook-only hash second.
     */
    public static void addFacebookTestDevices() {
        AdSettings.addTestDevices(commonTestDevices);
        AdSettings.addTestDevices(facebookTestDevices);
    }

    /**
     * Puts the site id resource under the "dcn" key and ties the bundle to NexageAdapter, so only
     * that mediation adapter receives it. The context must be able to resolve the app's string
     * resources.
     */
    public static PublisherAdRequest.Builder addNexageExtras(
            Context context, PublisherAdRequest.Builder builder) {
        Bundle nexageExtras = new Bundle();
        nexageExtras.putString("dcn",
                context.getString(R.string.aol_site_id));
        builder.addNetworkExtrasBundle(NexageAdapter.class, nexageExtras);
        return builder;
    }

    /**
     * Each call starts from a fresh builder, so test devices and extras never carry over from an
     * earlier request. The two add calls touch different parts of the builder.
     */
    public static PublisherAdRequest createAdRequest(Context context) {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        addTestDevices(builder);
        addNexageExtras(context, builder);
        return builder.build();
    }

    public static void setupAds(Activity activity) {
    }
}
