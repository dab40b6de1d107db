/*
 * Draws a sample string with a TextStyle inside the view's padded area; setTextStyle and setText
 * store their value and call invalidate, so onDraw runs again with it.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.norvenia.stickers.models.TextStyle;

/**
 * Shows a sample text drawn with a text style, as a row of the style picker.
 */
public class TextStylePreView extends View {
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private TextStyle textStyle;
    private String text = "";

    public TextStylePreView(Context context) {
        this(context, null);
    }

    public TextStylePreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 24sp size is converted to pixels with the display metrics, so the sample keeps its
        // physical size across screen densities; drawPreview gets this same paint on every draw.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics()));
    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
        invalidate();
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until both a style and non-empty text are set; setText turns null into
        // an empty string, so text itself is never null here.
        if (textStyle == null || text.length() == 0) {
            return;
        }
        // The padded content box, e.g. width 300 with 16 padding on each side gives left 16 and
        // right 284.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        textStyle.drawPreview(getContext(), canvas, text, bounds, paint);
    }
}
