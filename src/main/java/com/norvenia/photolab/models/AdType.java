package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.norvenia.photolab.inapp.BillingWrapper;

/**
 * The ad that goes with a result screen: a full-screen interstitial before it, a banner on it, or
 * none.
 */
public enum AdType implements Parcelable {
    NONE, BANNER, INTERSTITIAL;

    public static final String EXTRA = AdType.class.getName();

    /**
     * NONE for a pro user; INTERSTITIAL when an interstitial is loaded and the template's ads
     * setting does not ask for a banner ("banner") or no ad ("none"); else BANNER.
     */
    public static AdType getNext(Context context, PublisherInterstitialAd interstitialAd, String adsConfig) {
        if (BillingWrapper.isPro(context) || "none".equals(adsConfig)) {
            return NONE;
        }
        if (interstitialAd != null && interstitialAd.isLoaded() && !"banner".equals(adsConfig)) {
            return INTERSTITIAL;
        }
        return BANNER;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<AdType> CREATOR = new Creator<AdType>() {
        @Override
        public AdType createFromParcel(Parcel in) {
            return AdType.values()[in.readInt()];
        }

        @Override
        public AdType[] newArray(int size) {
            return new AdType[size];
        }
    };
}
