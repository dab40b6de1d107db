// Stand-in for Google Mobile Ads' PublisherAdView (play-services-ads is not served here): a banner that never fills, its listener gets ERROR_CODE_NO_FILL.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class PublisherAdView extends FrameLayout {
    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    /**
     * The ad unit id comes from the layout's app:adUnitId, when it has one.
     */
    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            adUnitId = attrs.getAttributeValue(RES_AUTO, "adUnitId");
        }
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * No ad network is reachable: the listener is told on the main thread that there is no fill.
     */
    public void loadAd(PublisherAdRequest request) {
        Log.d("PublisherAdView", "loadAd " + adUnitId + " " + request);
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && !destroyed) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
