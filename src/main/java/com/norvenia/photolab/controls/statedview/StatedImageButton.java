/*
 * AppCompatImageButton with a checked flag that is added to its drawable state, so a selector can
 * draw checked and unchecked looks. setChecked and toggle share one path: store the flag, rebuild
 * the drawable state through onCreateDrawableState, then tell the optional listener.
 */
package com.norvenia.photolab.controls.statedview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class StatedImageButton extends AppCompatImageButton implements
        StatedView {

    private boolean checked = false;
    private static final int[] checkedStateSet = {android.R.attr.state_checked};

    private OnCheckedChangeListener checkedChangeListener;

    public StatedImageButton(Context context) {
        super(context);
    }

    public StatedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes and notifies; repeating the current value is ignored.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, this.checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks the base class for three extra slots; only the checked state is merged here, into
        // the first free one.
        final int[] extendedStates = super.onCreateDrawableState(extraSpace + 3);

        if (isChecked()) {
            mergeDrawableStates(extendedStates, checkedStateSet);
        }

        return extendedStates;
    }

    /**
     * Holds one listener at a time; passing null stops the callbacks from setChecked.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }
}
