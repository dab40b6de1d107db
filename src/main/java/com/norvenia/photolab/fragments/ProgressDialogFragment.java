/*
 * Shows an indeterminate, non-cancelable progress dialog as a fragment tagged TAG, with its
 * message taken from a string resource passed in the arguments. show adds it, and dismissIfShown
 * looks it up by the same tag and dismisses it. An optional listener is told when the dialog is
 * cancelled.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.Utils;

public class ProgressDialogFragment extends BaseDialogFragment {

    public static final String TAG = Utils.getClassTag(ProgressDialogFragment.class);

    private OnCancelListener cancelListener;

    /**
     * commitAllowingStateLoss lets this run after state is saved. The commit is asynchronous, so
     * the fragment may not be findable by TAG until the transaction executes.
     */
    public static ProgressDialogFragment show(Context context, FragmentManager fm, int message) {
        Bundle args = new Bundle();
        args.putString(Intent.EXTRA_TEXT, context.getString(message));
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    public static boolean dismissIfShown(FragmentManager fm) {
        Fragment alreadyInstalled = fm.findFragmentByTag(TAG);
        // instanceof is false for null, so this returns false when nothing carries the tag.
        boolean fragmentExist = alreadyInstalled instanceof ProgressDialogFragment;
        if (fragmentExist) {
            ProgressDialogFragment fragment = (ProgressDialogFragment) alreadyInstalled;
            fragment.dismiss();
        }
        return fragmentExist;

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ProgressDialog dlg = new ProgressDialog(getActivity());

        final Bundle args = getArguments();
        if (null != args) {
            String message = args.getString(Intent.EXTRA_TEXT);
            // A null or empty message leaves the dialog without text.
            if (message != null && message.length() > 0) {
                dlg.setMessage(message);
            }
        }

        // mutate() gives this drawable its own state, so the color filter does not tint other
        // progress bars that share it.
        Drawable indeterminateDrawable = new ProgressBar(getActivity()).getIndeterminateDrawable().mutate();
        indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(getContext(), R.color.result_processing_progress),
                PorterDuff.Mode.SRC_IN);
        dlg.setIndeterminateDrawable(indeterminateDrawable);

        // Back presses and outside touches do not cancel, so the dialog is normally closed through
        // dismissIfShown.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(false);
        dlg.show();
        return dlg;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            // Called after the superclass has handled the cancel.
            cancelListener.onCancelled();
        }
    }

    public void setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public interface OnCancelListener {
        void onCancelled();
    }
}
