/*
 * A dialog listing the alternative emotion names carried by the Emotion in its arguments. Tapping
 * a name calls ShareActivity.openResult with it, and cancel only dismisses. show packs the
 * arguments and adds the fragment under TAG, so the activity passed in must be a FragmentActivity.
 */
package com.norvenia.emoselfie.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.norvenia.emoselfie.R;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.fragments.BaseDialogFragment;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

/**
 * Lists the other emotions the server offered for the face; the chosen one processes the photo
 * again with it.
 */
public class ChooseEmotionDialogFragment extends BaseDialogFragment {
    public static final String TAG = Utils.getClassTag(ChooseEmotionDialogFragment.class);

    public static void show(Activity activity, Emotion emotion, TemplateModel template) {
        ChooseEmotionDialogFragment fragment = new ChooseEmotionDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(Emotion.EXTRA, emotion);
        args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, template);
        fragment.setArguments(args);
        fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Emotion is read from the arguments, so the dialog can be rebuilt after recreation.
        // The fragment must therefore be created through show, which sets those arguments.
        Emotion emotion = getArguments().getParcelable(Emotion.EXTRA);
        // A missing Emotion or a missing name list falls back to an empty array, giving a dialog
        // with only the title and the cancel button.
        final String[] names = emotion != null && emotion.alternativeNames != null
                ? emotion.alternativeNames : new String[0];
        return new AlertDialog.Builder(getActivity(), R.style.Theme_Photo_Styled_Dialog)
                .setTitle(R.string.choose_emotion_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the host is not a ShareActivity, a tap just closes the dialog.
                        if (getActivity() instanceof ShareActivity) {
                            ((ShareActivity) getActivity()).openResult(names[which]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
