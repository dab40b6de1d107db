/*
 * Forwards analytics events to Google Analytics as event hits through one shared instance.
 * getInstance builds that instance on the first call using double-checked locking on a volatile
 * field. send then turns each event into a hit and hands it to the tracker that
 * GoogleAnalyticsHelper returns for the stored context and tracker id.
 */
package com.norvenia.photolab.utils.vmanalytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.norvenia.photolab.utils.analytics.GoogleAnalyticsHelper;
import com.norvenia.photolab.utils.vmanalytics.IVMAnalyticProvider.VMEvent;
import com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager.Param;

public class VMGoogleAnalyticsProvider extends IVMAnalyticProvider.BaseVMAnalyticProvider {

    @SuppressLint("StaticFieldLeak")
    private static volatile VMGoogleAnalyticsProvider instance;

    Context context;
    int trackerId;

    private VMGoogleAnalyticsProvider(Context context, int trackerId){
        this.context = context;
        this.trackerId = trackerId;
    }

    /**
     * The tracker id is kept only from the call that creates the instance, so later calls with
     * another id still use the first one. The context, however, is replaced on every call.
     */
    public static VMGoogleAnalyticsProvider getInstance(Context context, int trackerId){
        VMGoogleAnalyticsProvider localInstance = instance;
        if(localInstance==null){
            synchronized (VMGoogleAnalyticsProvider.class){
                localInstance = instance;
                if(localInstance==null){
                    instance = localInstance = new VMGoogleAnalyticsProvider(context, trackerId);
                }
            }
        }
        localInstance.context = context;
        return localInstance;
    }

    @Override
    public void send(VMEvent event, boolean immediately){
        Log.d("GoogleAnalyticProvider", "sending event "+event.toString());

        try {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setAction(event.name);
            // A "label" or "category" key that appears more than once overwrites the earlier
            // value, so the last matching param wins.
            for(Param param : event.params) {
                if (param.key.equals("label")) {
                    builder.setLabel(param.value);
                }
                if (param.key.equals("category")) {
                    builder.setCategory(param.value);
                }
            }
            // Every Throwable from building or sending the hit is caught and printed here, so send
            // never throws to its caller.
            GoogleAnalyticsHelper.getTracker(context, trackerId).send(builder.build());
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
}
