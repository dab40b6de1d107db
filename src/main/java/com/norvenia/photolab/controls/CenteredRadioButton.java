/*
 * Draws the RadioButton's button drawable centred in the view instead of where RadioButton
 * normally places it. setButtonDrawable keeps the drawable in its own field and never passes it to
 * the superclass, and onDraw paints that drawable after the normal content. The drawable's state,
 * and from Lollipop on its touch hotspot, are kept in step with the view.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.norvenia.photolab.utils.Utils;

public class CenteredRadioButton extends RadioButton {
    private Drawable buttonDrawable;

    public CenteredRadioButton(Context context) {
        super(context);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CenteredRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setButtonDrawable(Drawable buttonDrawable) {
        this.buttonDrawable = buttonDrawable;
        // A drawable set after the view already has state gets that state right away.
        if (buttonDrawable != null && buttonDrawable.isStateful()) {
            buttonDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (buttonDrawable != null && buttonDrawable.isStateful()) {
            buttonDrawable.setState(getDrawableState());
            // Redraws because onDraw is the only place this drawable is painted.
            invalidate();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Drawable.setHotspot exists only from Lollipop on, so older versions skip it.
        if (Utils.hasLollipop() && buttonDrawable != null) {
            buttonDrawable.setHotspot(x, y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable != null) {
            int drawableHeight = buttonDrawable.getIntrinsicHeight();
            int drawableWidth = buttonDrawable.getIntrinsicWidth();

            // Subtraction binds before the shift, so this is (width - drawableWidth) halved and
            // rounded down. For example, width 100 and drawable width 36 give 32, and a drawable
            // wider than the view gives a negative offset.
            int left = getWidth() - drawableWidth >> 1;
            int top = getHeight() - drawableHeight >> 1;

            // Bounds use the intrinsic size, so the drawable is never scaled to fit the view.
            buttonDrawable.setBounds(
                    left,
                    top,
                    left + drawableWidth,
                    top + drawableHeight);
            buttonDrawable.draw(canvas);
        }
    }
}
