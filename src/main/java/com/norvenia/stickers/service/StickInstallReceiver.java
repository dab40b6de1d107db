/*
 * Watches package broadcasts. For matching sticker packages it notifies observers that the sticker
 * collection content URI has changed, and after an install it opens the collection screen.
 */
package com.norvenia.stickers.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.data.StickerCollectionSource;

/**
 * Reacts to package broadcasts for packages whose name starts with "com.norvenia.stickers_group.".
 */
public class StickInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("StickInstallReceiver", "" + intent.getAction() + "; " + intent.getData() + "; replacing:" + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));

        if (intent.getData() != null) {
            // A package broadcast carries a "package:" URI whose scheme-specific part is the
            // package name.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            if (packageName != null && packageName.startsWith("com.norvenia.stickers_group.")) {
                Log.d("StickInstallReceiver", "Notify change");
                // Sent for every broadcast action with a matching name, not only for installs.
                context.getContentResolver().notifyChange(StickerCollectionSource.CONTENT_URI, null);

                // EXTRA_REPLACING is only logged, so an added broadcast sent during an update also
                // opens the screen.
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    Log.d("StickInstallReceiver", "Start SticksCollection Activity");
                    Intent startIntent = new Intent(context, SticksCollection.class);
                    // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP
                    // with SINGLE_TOP reuses an existing instance.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startIntent.putExtra("installed_pkg", packageName);
                    context.startActivity(startIntent);
                }
            }
        }
    }
}
