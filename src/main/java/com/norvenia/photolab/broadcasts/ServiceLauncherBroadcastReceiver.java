/*
 * Starts a service indirectly: sendServiceIntent wraps the service Intent as an extra of a
 * broadcast limited to this app's package, and onReceive unwraps it and calls startService from
 * the receiver's context. Before starting, an explicit component must belong to this package, and
 * the wrapped intent is then pinned to this package.
 */
package com.norvenia.photolab.broadcasts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvenia.photolab.utils.Utils;

public class ServiceLauncherBroadcastReceiver extends BroadcastReceiver {

    public static final String logTag = Utils.getClassTag(ServiceLauncherBroadcastReceiver.class);

    private static final String START_SERVICE_INTENT = "start_service_intent";
    private static final String ACTION = "com.norvenia.photolab.service_launcher_broadcast";

    public static void sendServiceIntent(Context context, Intent serviceIntent) {
        Intent intent = new Intent(ACTION);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(START_SERVICE_INTENT, serviceIntent);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if(extras != null) {
            Intent intentToServiceStart = extras.getParcelable(START_SERVICE_INTENT);
            if(intentToServiceStart == null) {
                Log.e(logTag, "Service intent to start = null");
                return;
            }
            String ownPackage = context.getPackageName();
            ComponentName componentName = intentToServiceStart.getComponent();
            // An implicit intent with no component passes this check and is handled by the pinning
            // below.
            if(componentName != null && !ownPackage.equals(componentName.getPackageName())) {
                Log.e(logTag, "Service intent targets another package: " + componentName.getPackageName());
                return;
            }
            // Clearing the selector and setting the package keep resolution within this app, even
            // for an implicit intent.
            intentToServiceStart.setSelector(null);
            intentToServiceStart.setPackage(ownPackage);
            if(componentName != null) {
                Log.i(logTag, "Start service: " + componentName.getClassName());
            }
            context.startService(intentToServiceStart);
            return;
        }
        // Reached when the intent is null or carries no extras.
        Log.e(logTag, "Illegal input data");
    }
}
