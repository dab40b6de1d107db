/*
 * Helpers that tint drawables with color-state-list resources through DrawableCompat, either for
 * an ImageView's current image or for any drawable passed in.
 */
package com.norvenia.neuro.controls;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;

import com.norvenia.emoselfie.R;

public class ViewUtils {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private static final int[] EMPTY_STATE_SET = {
    };

    /**
     * Does nothing for views that are not ImageViews. Otherwise the image is replaced by the
     * wrapped drawable tinted with light_grey_btn_icon, and a redraw is requested.
     */
    public static void tintImageView(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            imageView.setImageDrawable(ViewUtils.tintDrawable(imageView.getResources(), imageView.getDrawable(), R.color.light_grey_btn_icon));
            imageView.invalidate();
        }
    }

    /**
     * colorStateListRes is a color-state-list resource id, not a color value. Callers must use the returned
     * drawable, since it carries the tint.
     */
    public static Drawable tintDrawable(Resources resources, Drawable src, int colorStateListRes) {
        Drawable dst = DrawableCompat.wrap(src);
        // getColorStateList resolves the selector, so the tint follows the drawable's state, such
        // as checked or pressed.
        DrawableCompat.setTintList(dst, resources.getColorStateList(colorStateListRes));
        return dst;
    }
}
