/*
 * Runs one sticker sync at a time. The sync framework reaches it through the adapter's binder, and
 * startSync starts the service, which then syncs on its own thread. Both paths meet in runSync,
 * which holds a static lock for the whole sync, raises the syncing flag and notifies observers of
 * the sync-state uri before and after the work. The adapter is created once per process in
 * onCreate and handed out by every bind.
 */
package com.norvenia.stickers.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Runs {@link StickerSyncAdapter}: for the sync framework through its binder, and on demand
 * (started with {@link #startSync}) on a worker thread. Observers of {@link #CONTENT_URI} are told
 * when a sync starts and ends.
 */
public class SyncStickerService extends Service {
    public static final Uri CONTENT_URI = Uri.parse("content://com.norvenia.stickers/sync_state");

    private static final Object lock = new Object();
    /**
     * Volatile so that isSyncing, which reads it on any thread without the lock, sees the value
     * set inside runSync.
     */
    private static volatile boolean syncing;
    private static SyncAdapter syncAdapter;

    private static class SyncAdapter extends AbstractThreadedSyncAdapter {
        SyncAdapter(Context context) {
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            runSync(getContext(), syncResult);
        }
    }

    public static boolean isSyncing(Context context) {
        return syncing;
    }

    public static void startSync(Context context) {
        context.startService(new Intent(context, SyncStickerService.class));
    }

    private static void runSync(Context context, SyncResult syncResult) {
        synchronized (lock) {
            syncing = true;
            context.getContentResolver().notifyChange(CONTENT_URI, null);
            try {
                new StickerSyncAdapter().performSync(context, syncResult);
            } finally {
                syncing = false;
                context.getContentResolver().notifyChange(CONTENT_URI, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runSync(context, new SyncResult());
                } finally {
                    // Stops only for this start id, so a startSync that arrived in the meantime
                    // keeps the service alive for its own run.
                    stopSelf(startId);
                }
            }
        }, "SyncStickerService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
