/*
 * Forwards each size change to the one listener set by setOnSizeChangeListener, if there is one.
 * Setting a new listener replaces the old, and null stops the reports.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Toolbar that reports its size changes to an optional listener.
 */
public class Toolbar extends android.support.v7.widget.Toolbar {

    public interface OnSizeChangeListener {
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    private OnSizeChangeListener onSizeChangeListener;

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
        this.onSizeChangeListener = onSizeChangeListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called after the base class has handled the change, with the new width and height first
        // and then the old ones.
        if (onSizeChangeListener != null) {
            onSizeChangeListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
