/*
 * A seek bar on a panel background that turns its progress into an alpha from MIN_ALPHA to 255 and
 * reports the user's moves to one listener. Static helpers read and replace the alpha byte of an
 * ARGB colour.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.Utils;

/**
 * A slider for the opacity (alpha 0..255) of a sticker or a text colour.
 */
public class OpacityPicker extends FrameLayout {

    public interface OnOpacityChangedListener {
        void onOpacityChanged(int opacity);
    }

    /** The lowest opacity offered, so a sticker never vanishes completely. */
    private static final int MIN_ALPHA = 0x1A;

    private final SeekBar seekBar;
    private OnOpacityChangedListener listener;

    public OpacityPicker(Context context) {
        super(context);
        setBackgroundColor(ContextCompat.getColor(context, R.color.stckr_panel_background));
        seekBar = new SeekBar(context);
        // Progress runs 0..229 (255 - 0x1A), so adding MIN_ALPHA back gives alphas 26..255.
        seekBar.setMax(255 - MIN_ALPHA);
        int padding = Utils.dpToPx(16);
        seekBar.setPadding(padding, padding, padding, padding);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags notify the listener, so the progress change made by setAlpha
                // stays silent.
                if (fromUser && listener != null) {
                    listener.onOpacityChanged(progress + MIN_ALPHA);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnOpacityChangeListener(OnOpacityChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the slider to alpha (0..255) without notifying the listener.
     */
    public void setAlpha(int alpha) {
        // Caps alpha at 255 and subtracts MIN_ALPHA, pinning anything below MIN_ALPHA to progress
        // 0: alpha 10 gives 0, and alpha 128 gives 102.
        seekBar.setProgress(Math.max(0, Math.min(255, alpha) - MIN_ALPHA));
    }

    public static int getAlpha(int color) {
        // The unsigned shift makes an opaque colour give 255 rather than -1.
        return color >>> 24;
    }

    public static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and puts the low byte of alpha on top: withAlpha(0xFF336699, 0x80)
        // gives 0x80336699.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
