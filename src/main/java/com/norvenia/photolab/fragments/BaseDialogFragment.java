package com.norvenia.photolab.fragments;

import android.support.v7.app.AppCompatDialogFragment;

/**
 * Base of the app's dialogs (text entry, progress, rate us): an AppCompat dialog fragment whose
 * dialog each subclass builds in onCreateDialog.
 */
public class BaseDialogFragment extends AppCompatDialogFragment {
}
