// Stand-in for Google Mobile Ads' PublisherAdRequest (play-services-ads is not served here): keeps the request's test devices and network extras.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PublisherAdRequest {
    private final Set<String> testDevices;
    private final Map<Class<?>, Bundle> networkExtras;

    private PublisherAdRequest(Builder builder) {
        testDevices = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.testDevices));
        networkExtras = Collections.unmodifiableMap(new HashMap<Class<?>, Bundle>(builder.networkExtras));
    }

    @Override
    public String toString() {
        return "PublisherAdRequest{testDevices=" + testDevices + ", networkExtras=" + networkExtras.keySet() + "}";
    }

    public static final class Builder {
        private final Set<String> testDevices = new LinkedHashSet<String>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        /**
         * Any class is taken as the key here, while the Google Mobile Ads builder accepts only
         * mediation adapter classes.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
