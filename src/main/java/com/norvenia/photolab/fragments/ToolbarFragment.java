package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import icepick.Icepick;

/**
 * Base of the screens' fragments: a support Fragment whose @State fields Icepick restores in
 * onCreate and saves in onSaveInstanceState, as ToolbarActivity does for the activities.
 */
public class ToolbarFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }
}
