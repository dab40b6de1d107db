package com.norvenia.photolab.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvenia.photolab.services.FcmTokenSenderService;

/**
 * Woken by the token alarm (and once at start-up): starts the FCM token sender.
 */
public class FcmTokenSenderBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FcmTokenSenderService.start(context);
    }
}
