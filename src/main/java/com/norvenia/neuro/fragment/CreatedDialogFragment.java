/*
 * Tells the user a mix was published. showDialog shows it with an empty arguments bundle; Cancel
 * just closes it, and the positive button opens MainActivity on the user's own feed.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;

import com.norvenia.emoselfie.R;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.utils.Utils;

public class CreatedDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = Utils.getClassTag(CreatedDialogFragment.class);

    public static CreatedDialogFragment showDialog(Activity activity, NeuroAPI.Doc doc) {
        final CreatedDialogFragment fragment = new CreatedDialogFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        // The cast requires the caller to be an AppCompatActivity.
        final FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        fragment.show(fm, "created_dialog");

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        // A null bundle means the fragment was not created through showDialog; it dismisses itself
        // and returns the default dialog.
        if (getArguments() == null) {
            dismiss();
            dialog = super.onCreateDialog(savedInstanceState);
        } else {
            dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(R.string.mixes_mix_published)
                    .setPositiveButton(R.string.mixes_mix_published_see_post, this)
                    .setNegativeButton(R.string.mixes_mix_published_approve, null)
                    .create();
        }

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button uses this listener, since the negative one passes null, so the
        // button index needs no check. Clearing the top of the task reuses an existing
        // MainActivity, and the intent selects the ME feed by its ordinal.
        if (!Utils.isFragmentDestroyed(this)) {
            Intent main = MainActivity.createIntent(getActivity(), false, 1000);
            main.putExtra("feed_type", FeedFragment.FeedType.ME.ordinal());
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
        }
    }
}
