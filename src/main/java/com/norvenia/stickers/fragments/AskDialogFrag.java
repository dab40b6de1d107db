/*
 * Shows an alert that asks whether to buy or to download a sticker group. show packs the choice
 * and the uri into the fragment's arguments and keeps the listener in a plain field, which is not
 * saved with the fragment, so after the activity is recreated attachListener has to hand it back.
 * Every button and a cancel pass the same argument bundle to the listener, which reads it with
 * isBuy and getUri.
 */
package com.norvenia.stickers.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.norvenia.stickers.R;

/**
 * Asks whether to buy or to download a sticker group. The answer goes to the listener with the
 * dialog's arguments (read them with {@link #isBuy} and {@link #getUri}).
 */
public class AskDialogFrag extends DialogFragment {
    public static final String TAG = AskDialogFrag.class.getSimpleName();

    /**
     * Argument keys; isBuy and getUri read the values that show writes under these keys, so all
     * three must use the same names.
     */
    private static final String EXTRA_BUY = "buy";
    private static final String EXTRA_URI = "uri";

    public interface PositiveClickListener {
        void onPositive(Bundle args);

        void onNegative(Bundle args);

        void onNeutral(Bundle args);
    }

    /**
     * Not saved with the fragment, so it is null after recreation until attachListener sets it,
     * and answers given meanwhile reach no one.
     */
    private PositiveClickListener listener;

    public static void show(FragmentActivity activity, boolean buy, Uri uri, PositiveClickListener listener) {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_BUY, buy);
        args.putParcelable(EXTRA_URI, uri);
        AskDialogFrag fragment = new AskDialogFrag();
        fragment.setArguments(args);
        fragment.listener = listener;
        // commitAllowingStateLoss lets the dialog be added even after the activity saved its
        // state; TAG is what attachListener searches for later.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /**
     * Hands the listener to a dialog that survived the recreation of the activity.
     */
    public static void attachListener(FragmentActivity activity, PositiveClickListener listener) {
        // Finds the dialog by the tag show gave it; when no such dialog exists, nothing changes.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment instanceof AskDialogFrag) {
            ((AskDialogFrag) fragment).listener = listener;
        }
    }

    public static boolean isBuy(Bundle args) {
        // A missing bundle reads as false, the download case.
        return args != null && args.getBoolean(EXTRA_BUY);
    }

    public static Uri getUri(Bundle args) {
        return args == null ? null : (Uri) args.getParcelable(EXTRA_URI);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        boolean buy = isBuy(args);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener the click just closes the dialog.
                if (listener == null) {
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onPositive(args);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    listener.onNegative(args);
                } else {
                    listener.onNeutral(args);
                }
            }
        };
        // The message and the positive label follow the buy flag; the negative button is cancel in
        // both cases.
        return new AlertDialog.Builder(getActivity())
                .setMessage(buy ? R.string.stckr_ask_buy : R.string.stckr_ask_download)
                .setPositiveButton(buy ? R.string.stckr_buy : R.string.stckr_download, clickListener)
                .setNegativeButton(R.string.stckr_cancel, clickListener)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or a tap outside the dialog counts as a negative answer, with the same
        // arguments.
        if (listener != null) {
            listener.onNegative(getArguments());
        }
    }
}
