/*
 * Shows a delete-confirmation dialog and passes the positive-button click to a listener given at
 * creation. newInstance stores that listener in a field, not in the arguments, and shows the
 * fragment at once. onCreateDialog then builds the dialog, or dismisses the fragment when it was
 * recreated without the listener.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;

import com.norvenia.emoselfie.R;

public class DeleteDialogFragment extends AppCompatDialogFragment {

    /**
     * Kept only in memory, so it is null when the system recreates the fragment from saved state;
     * onCreateDialog checks for that case.
     */
    private DialogInterface.OnClickListener listener;

    /**
     * ctx must be an AppCompatActivity, or the cast throws ClassCastException. The empty bundle
     * only marks the fragment as built here, which onCreateDialog requires.
     */
    public static DeleteDialogFragment newInstance(Activity ctx, DialogInterface.OnClickListener listener) {
        DeleteDialogFragment fragment = new DeleteDialogFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.show(((AppCompatActivity)ctx).getSupportFragmentManager(), "delete_dialog");
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        // Without arguments, or when restored without its listener, the fragment dismisses itself,
        // and the base dialog is returned only because a non-null dialog is required.
        if (getArguments() == null || (savedInstanceState != null && listener == null)) {
            dismiss();
            dialog = super.onCreateDialog(savedInstanceState);
        } else {
            dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(R.string.mixes_delete_ask)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
        return dialog;
    }
}
