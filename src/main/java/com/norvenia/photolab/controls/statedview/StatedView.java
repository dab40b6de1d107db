package com.norvenia.photolab.controls.statedview;

import android.widget.Checkable;

/**
 * A view with a checked state that it shows in its drawable state.
 */
public interface StatedView extends Checkable {

    interface OnCheckedChangeListener {
        void onCheckedChanged(StatedView view, boolean isChecked);
    }
}
