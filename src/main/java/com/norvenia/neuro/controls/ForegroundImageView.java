/*
 * Keeps one foreground drawable attached to the view as its callback, sizes it to the view on
 * every size change, passes the view's drawable state to it and draws it after the view's own
 * content. The foreground is read from the android:foreground attribute at construction and can be
 * replaced later through setForeground.
 */
package com.norvenia.neuro.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that draws the drawable of android:foreground over its image, sized to the view
 * and following the view's drawable state (pressed, checked, ...).
 */
public class ForegroundImageView extends ImageView {
    private Drawable foreground;

    public ForegroundImageView(Context context) {
        this(context, null);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.foreground});
        setForeground(a.getDrawable(0));
        a.recycle();
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same drawable again does nothing.
        if (foreground == drawable) return;
        if (foreground != null) {
            // The old drawable is detached and its scheduled frames are cancelled, so it no longer
            // redraws this view.
            foreground.setCallback(null);
            unscheduleDrawable(foreground);
        }
        foreground = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) drawable.setState(getDrawableState());
            // Inside the constructor the view has no size yet, so these bounds are 0 by 0 until
            // onSizeChanged sets them.
            drawable.setBounds(0, 0, getWidth(), getHeight());
        }
        requestLayout();
        invalidate();
    }

    @Override
    public Drawable getForeground() {
        return foreground;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foreground != null) foreground.setBounds(0, 0, w, h);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidations and animation frames coming from the foreground would be
        // ignored by the view.
        return super.verifyDrawable(who) || who == foreground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) foreground.jumpToCurrentState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful()) foreground.setState(getDrawableState());
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw, so the foreground covers the image and everything else the view
        // draws.
        super.draw(canvas);
        if (foreground != null) foreground.draw(canvas);
    }
}
