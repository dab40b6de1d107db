/*
 * Asks the user to rate the app once per app version. showIfUpdated compares the installed
 * versionCode with the one stored under TAG in the activity's private preferences, and shows the
 * dialog only when the stored value is lower. Rate opens the store page and stores the current
 * versionCode; skip only dismisses. Any dismissal finishes the host activity.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class RateUsDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = Utils.getClassTag(RateUsDialogFragment.class);

    public static boolean showIfUpdated(FragmentActivity activity) {
        // If the lookup fails, versionCode stays 0, and a stored default of 0 then makes the check
        // below return false.
        int versionCode = 0;
        try {
            //noinspection deprecation
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Throwable ex) {
            Log.e(TAG, "show", ex);
        }
        // getPreferences is scoped to the calling activity class, so the stored version is per
        // activity. Example: stored 12 and installed 13 shows the dialog; stored 13 returns false.
        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
        int savedVersionCode = sp.getInt(TAG, 0);
        if (savedVersionCode >= versionCode) {
            return false;
        }

        RateUsDialogFragment fragment = new RateUsDialogFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return true;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.Theme_Photo_Styled_Dialog)
                .setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_text)
                .setPositiveButton(R.string.rate_button, this)
                .setNegativeButton(R.string.skip_button, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Utils.isFragmentDestroyed(this)) {
            return;
        }

        Activity activity = getActivity();
        // Any button other than positive is logged as "skip".
        AnalyticsEvent.pleaseRate(which == DialogInterface.BUTTON_POSITIVE ? "accept" : "skip");
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dismissAllowingStateLoss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    // The store intent comes from BuildConfig.MARKET and carries "result" and
                    // "rate_us_dialog" as extra arguments.
                    startActivity(BuildConfig.MARKET.getMarketIntent(activity, activity.getPackageName(), "result", "rate_us_dialog"));
                    int versionCode = 0;
                    try {
                        //noinspection deprecation
                        versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    } catch (Throwable ex) {
                        Log.e(TAG, "onClick", ex);
                    }
                    SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
                    // The version is saved only after the store opened, so skipping or a failed
                    // launch lets the dialog appear again next time.
                    if (!sp.contains(TAG) || sp.getInt(TAG, 0) != versionCode) {
                        sp.edit().putInt(TAG, versionCode).apply();
                    }
                } catch (ActivityNotFoundException e) {
                    // Thrown when no activity can handle the store intent; an error is shown and
                    // no version is saved.
                    ErrorLocalization.showError(activity, TAG, e);
                }
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity is null once detached. Otherwise every dismissal, rate or skip, closes the
        // host activity.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
