/*
 * Adds a checked flag to FrameLayout and merges the checked, pressed and selected states into its
 * drawable state, so state-list backgrounds and foregrounds can react to them. setChecked stores a
 * changed flag and refreshes the drawable state, which calls back into onCreateDrawableState. Only
 * then does it notify the optional listener. toggle goes through the same path.
 */
package com.norvenia.photolab.controls.statedview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class StatedFrameLayout extends FrameLayout implements StatedView {

    private boolean checked = false;
    /**
     * Single-attribute arrays that are handed to mergeDrawableStates below.
     */
    private static final int[] checkedStateSet = {android.R.attr.state_checked};
    private static final int[] pressedStateSet = {android.R.attr.state_pressed};
    private static final int[] selectedStateSet = {android.R.attr.state_selected};

    private OnCheckedChangeListener checkedChangeListener;

    public StatedFrameLayout(Context context) {
        super(context);
    }

    public StatedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, so this constructor may
     * only be called there.
     */
    @TargetApi(21)
    public StatedFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again does nothing and fires no callback, so a listener that
        // sets the same value cannot loop.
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
        // Reserves three extra slots, one for each state that may be merged below; each merge
        // appends after the entries the base class wrote.
        final int[] extendedStates = super.onCreateDrawableState(extraSpace + 3);

        if (isChecked()) {
            mergeDrawableStates(extendedStates, checkedStateSet);
        }

        if (isPressed()) {
            mergeDrawableStates(extendedStates, pressedStateSet);
        }

        if(isSelected()) {
            mergeDrawableStates(extendedStates, selectedStateSet);
        }

        return extendedStates;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }
}
