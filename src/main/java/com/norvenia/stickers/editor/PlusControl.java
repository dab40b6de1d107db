/*
 * Floating action button that tracks its icon by resource id. Setting the same icon twice is
 * skipped, and the content description follows the current icon: the done icon reads as apply, the
 * add-text icon as add text, and any other icon as add.
 */
package com.norvenia.stickers.editor;

import android.content.Context;
import android.util.AttributeSet;

import com.norvenia.stickers.R;
import com.norvenia.stickers.view.HintedFAB;

public class PlusControl extends HintedFAB {
    /**
     * Starts at the add-rotate icon, so a first setPlusImage call with that same id does not call
     * setImageResource.
     */
    private int currentIconResId = R.drawable.stckr_ic_add_rotate;

    public interface IconResProvider {
        int getMainIconResId();
    }

    private IconResProvider iconProvider;

    public PlusControl(Context context) {
        super(context);
        init();
    }

    public PlusControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlusControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    public void setIconResProvider(IconResProvider provider) {
        this.iconProvider = provider;
    }

    /**
     * Does nothing until setIconResProvider has supplied a provider.
     */
    public void setMainPlusImage() {
        if(iconProvider != null) {
            setPlusImage(iconProvider.getMainIconResId());
        }
    }

    public void setPlusImage(int imageResId) {
        if (imageResId != currentIconResId) {
            setImageResource(imageResId);
            currentIconResId = imageResId;
        }
    }

    @Override
    public CharSequence getContentDescription() {
        int resId;
        if(currentIconResId == R.drawable.stckr_ic_done) {
            resId = R.string.editor_hint_apply;
        } else
        if(currentIconResId == R.drawable.stckr_ic_add_text) {
            resId = R.string.add_text;
        } else {
            resId = R.string.add;
        }
        return getResources().getString(resId);
    }
}
