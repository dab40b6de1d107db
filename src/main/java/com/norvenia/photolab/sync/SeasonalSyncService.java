/*
 * Builds one process-wide SeasonalSyncAdapter the first time the service is created, and returns
 * that adapter's binder on every bind.
 */
package com.norvenia.photolab.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands {@link SeasonalSyncAdapter} to the sync framework.
 */
public class SeasonalSyncService extends Service {
    private static SeasonalSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The class lock and null check make later service instances reuse the adapter built
        // first.
        synchronized (SeasonalSyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new SeasonalSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
