package com.norvenia.stickers.editor;

import com.norvenia.stickers.R;

/**
 * The panel shown while no sticker is focused: an empty bar that clears the editor's title.
 */
public class RootPanel extends EditPanel {
    @Override
    public int getLayoutResId() {
        return R.layout.stckr_edit_panel_root;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public boolean shouldShowToolbar() {
        return true;
    }
}
