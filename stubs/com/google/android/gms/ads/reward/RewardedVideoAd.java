// Stand-in for Google Mobile Ads' RewardedVideoAd (play-services-ads is not served here).
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void loadAd(String adUnitId, AdRequest adRequest);

    void resume(Context context);

    void pause(Context context);
}
