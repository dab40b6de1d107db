/*
 * Attaches, from every constructor, a long-click listener that shows the button's content
 * description as a short toast near the button.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * A floating action button that shows its content description as a hint on a long press.
 */
public class HintedFAB extends FloatingActionButton {

    public HintedFAB(Context context) {
        super(context);
        init();
    }

    public HintedFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HintedFAB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CharSequence hint = getContentDescription();
                if (TextUtils.isEmpty(hint)) {
                    // With no description it returns false, reporting the long press as not
                    // handled.
                    return false;
                }
                int[] location = new int[2];
                getLocationOnScreen(location);
                Toast toast = Toast.makeText(getContext(), hint, Toast.LENGTH_SHORT);
                // Places the toast at the button's left screen edge and one button height above
                // its top; a button at y 500 that is 56 px high puts the toast at y 444.
                toast.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] - getHeight());
                toast.show();
                return true;
            }
        });
    }
}
