/*
 * Takes a batch of numbered analytics events from an intent, hands each one to the Norvenia
 * analytics provider, and then either sends them or saves them. createIntent packs the list under
 * the same key that onHandleIntent reads. The wrapper has to be initialised before its provider
 * field is read.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.vmanalytics.IVMAnalyticProvider;
import com.norvenia.photolab.utils.vmanalytics.VMNorveniaAnalyticProvider;

import java.util.ArrayList;

/**
 * process mobile analytics events
 */
public class SendAnalyticsEventsService extends BaseIntentService {
    public static final String logTag = Utils.getClassTag(SendAnalyticsEventsService.class);

    public static Intent createIntent(Context context, ArrayList<IVMAnalyticProvider.EventWithNum> events) {
        Intent intent = new Intent(context, SendAnalyticsEventsService.class);
        intent.putParcelableArrayListExtra("extra_events", events);
        return intent;
    }

    public SendAnalyticsEventsService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        ArrayList<IVMAnalyticProvider.EventWithNum> events
                = intent.getParcelableArrayListExtra("extra_events");

        // A missing or empty list ends the work before the analytics wrapper is touched.
        if (events == null || events.size() <= 0) return;

        AnalyticsWrapper.getInstance().init(getApplicationContext());
        VMNorveniaAnalyticProvider vmAnalyticProvider = AnalyticsWrapper.getInstance().vmAnalyticProvider;
        for (IVMAnalyticProvider.EventWithNum eventWithNum : events) {
            vmAnalyticProvider.addEventWithNum(eventWithNum);
        }

        // With a connection, the queued events are sent asynchronously; offline,
        // saveImportantEventsAndClean is called instead, so this service never starts a send
        // without a connection.
        if (Utils.isNetworkConnected(this)) {
            vmAnalyticProvider.sendRequestsAsync(false, true);
        } else {
            vmAnalyticProvider.saveImportantEventsAndClean();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
