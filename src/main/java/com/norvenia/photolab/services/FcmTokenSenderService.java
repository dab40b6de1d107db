/*
 * Reschedules the periodic upload of the FCM token: each run cancels the pending alarm for
 * FcmTokenSenderBroadcastReceiver, sends the token if Utils reports the last send as expired, and
 * sets a new wake-up alarm. A successful send schedules the next run one day from now, a failed
 * send or any exception six hours from now, and a token that has not expired one day after its
 * recorded send time.
 */
package com.norvenia.photolab.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvenia.photolab.broadcasts.FcmTokenSenderBroadcastReceiver;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class FcmTokenSenderService extends BaseIntentService {
    public static final String TAG = Utils.getClassTag(FcmTokenSenderService.class);

    public static void start(Context context) {
        AnalyticsWrapper.getInstance().init(context);
        context.startService(new Intent(context, FcmTokenSenderService.class));
    }

    public FcmTokenSenderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        Intent broadcastIntent = new Intent(this, FcmTokenSenderBroadcastReceiver.class);
        // The same component and request code 0 yield a matching PendingIntent on every run, so
        // cancel removes the alarm set by the previous run before a new one is set.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);

        // Starts at the current time; each branch below moves it forward, except the unexpired
        // case, which first resets it to the last send time.
        Calendar calendar = new GregorianCalendar();
        try {
            long timeInMillis = Utils.getTokenSentTime(this);
            if (Utils.isTokenExpired(timeInMillis)) {
                if (Utils.registerFcmToken(this, true, AnalyticsEvent.FcmTokenFrom.Schedule)) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    Log.d(TAG, "The token is sent, next time the token will be sent after 24 hours");
                } else {
                    calendar.add(Calendar.HOUR_OF_DAY, 6);
                    Log.d(TAG, "the token has NOT been sent, the token will be sent after 6 hours");
                }
            } else {
                calendar.setTimeInMillis(timeInMillis);
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                Log.d(TAG, "The token will be sent in " + calendar.toString());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            calendar.add(Calendar.HOUR_OF_DAY, 6);
            Log.d(TAG, "The token will be sent after 6 hours");
        }

        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
    }
}
