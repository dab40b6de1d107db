/*
 * When Firebase refreshes the app's instance ID token, sets up analytics and registers the new
 * token again through Utils.registerFcmToken, tagging the registration as coming from the Flow
 * source rather than the Schedule source.
 */
package com.norvenia.photolab.services;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    public static final String TAG = Utils.getClassTag(MyInstanceIDListenerService.class);
    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        AnalyticsWrapper.getInstance().init(getApplicationContext());
        Utils.registerFcmToken(this, true, AnalyticsEvent.FcmTokenFrom.Flow);
    }
}
