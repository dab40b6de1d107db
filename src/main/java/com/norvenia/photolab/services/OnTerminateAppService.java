/*
 * A started service whose main work happens in onTaskRemoved, which Android calls when the user
 * removes the app's task. It then takes the analytics events the provider still holds, records an
 * app termination when the last of them is not app_enter_background, and passes the events to
 * SendAnalyticsEventsService before stopping itself.
 */
package com.norvenia.photolab.services;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.vmanalytics.IVMAnalyticProvider;

import java.util.ArrayList;

public class OnTerminateAppService extends BaseService {

    public static final String TAG = Utils.getClassTag(OnTerminateAppService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("VMAnalyticManager", TAG + " started");
        AnalyticsWrapper.getInstance().init(getApplicationContext());
        // START_NOT_STICKY means the system does not recreate this service after killing the
        // process; it runs again only when started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("VMAnalyticManager", TAG + " destroyed");
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        Log.d("VMAnalyticManager", TAG + ".onTaskRemoved start with " + rootIntent);
        try {
            // Transfer is stopped and the events are removed from the provider, so from here on
            // this method holds them and passes them on below; a null result is treated as zero
            // events.
            ArrayList<IVMAnalyticProvider.EventWithNum> events = AnalyticsWrapper.getInstance().vmAnalyticProvider.stopTransferAndRemoveEvents();
            int size = events == null ? 0 : events.size();
            Log.d("VMAnalyticManager", TAG + " " + size + " events received");

            if (size > 0) {
                // the last event is not "app_enter_background"
                if (!"app_enter_background".equals(events.get(size - 1).event.name)) {
                    AnalyticsWrapper.getInstance().onAppTerminated();
                }

                // The events go out as extras of SendAnalyticsEventsService's intent, so sending
                // continues in that service after this one stops.
                startService(SendAnalyticsEventsService.createIntent(this, events));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // In finally, so the service stops even when collecting or passing on the events
            // throws.
            stopSelf();
        }
        Log.d("VMAnalyticManager", TAG + ".onTaskRemoved end");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
