/*
 * Turns incoming FCM data messages into a system notification that opens the app.
 * onMessageReceived reads title, body, action, an attachment URI and an optional JSON field "p",
 * reports the push to analytics, and drops it when title or body is empty. createLaunchIntent
 * builds the app's launch intent carrying the push fields, and showNotification posts it, with the
 * attachment as a big picture when it can be loaded or as expandable text otherwise.
 */
package com.norvenia.photolab.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.util.Map;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = Utils.getClassTag(MyFcmListenerService.class);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AnalyticsWrapper.getInstance().init(getApplicationContext());

        String from = remoteMessage.getFrom();

        Map data = remoteMessage.getData();

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "data: " + data);
        // A message without a data map produces no notification and no analytics event.
        if (data == null)
            return;

        try {
            String action = (String) data.get("action");
            final String attachment = (String) data.get("attachment");
            final String title = (String) data.get("title");
            final String body = (String) data.get("body");
            String v1 = null;
            String v2 = null;
            // "p" is optional: a missing or malformed value leaves v1 and v2 null, while valid
            // JSON lacking a key gives an empty string from optString.
            try {
                JSONObject p = new JSONObject((String) data.get("p"));
                v1 = p.optString("v1");
                v2 = p.optString("v2");
            } catch (Throwable ignored) {
            }

            // The receipt is reported even when it fails this check, so analytics counts pushes
            // that produce no notification.
            final boolean success = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(body);
            AnalyticsEvent.pushReceived(success, v1, v2, action);
            if (!success) {
                return;
            }

            final Intent intent = createLaunchIntent(this, action, v1, v2);
            if(intent == null)
                return;

            boolean hasAttachment = false;

            // The picture is fetched synchronously at 512x512, which this callback's background
            // thread allows; if loading fails for any reason, the same notification is still
            // posted, only without a picture.
            try {
                final Bitmap bitmap = Glide.with(this)
                        .load(Uri.parse(attachment))
                        .asBitmap()
                        .into(512, 512)
                        .get();

                showNotification(title, body, bitmap, intent);

                hasAttachment = true;
            } catch (Throwable ex) {
                ex.printStackTrace();
                showNotification(title, body, null, intent);
            }

            // hasAttachment is true only when posting with the picture did not throw.
            AnalyticsEvent.pushExtDownloadDone(hasAttachment, v1, v2, action);

        } catch (Throwable ex) {
            Log.e(TAG, "onMessageReceived", ex);
        }
    }

    /**
     * The extras copy the push fields into the app's own launch intent; push_in_foreground records
     * whether analytics considered the app active at the moment the intent was built.
     */
    public static Intent createLaunchIntent(Context context, String action, String v1, String v2) {
        final boolean inForeground =  !AnalyticsWrapper.getInstance().isAppIdle();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("push_action", action);
        intent.putExtra("push_v1", v1);
        intent.putExtra("push_v2", v2);
        intent.putExtra("push_in_foreground", inForeground);
        return intent;
    }

    private void showNotification(String messageTitle, String messageBody, Bitmap bitmapLarge, Intent intent) {
        // A fixed request code and notification id mean each new push replaces the previous
        // notification; FLAG_UPDATE_CURRENT gives the kept PendingIntent the new push's extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1807492692, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ResourcesCompat.getColor(getResources(), R.color.about_link, null))
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                ;

        // With a picture, the large icon shows while collapsed; bigLargeIcon(null) hides it when
        // expanded so only the big picture shows, with the body as summary text beneath.
        if (bitmapLarge != null) {
            builder.setLargeIcon(bitmapLarge);
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmapLarge)
                    .bigLargeIcon(null)
                    .setSummaryText(messageBody));
        } else {
            // Without a picture, the text style lets a long body expand instead of being cut to
            // one line.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(1807492692, notification);
    }
}
