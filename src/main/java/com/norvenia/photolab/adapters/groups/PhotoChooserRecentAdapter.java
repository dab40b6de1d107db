/*
 * Recent-items adapter that keeps its base class's behaviour, except that every row reports
 * section 0 and rows use this chooser's own item layout.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.os.Bundle;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;

public class PhotoChooserRecentAdapter extends RecentCursorAdapter {

    public PhotoChooserRecentAdapter(Context context, Bundle sectionState, OnItemClickListener itemClickListener, MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        super(context, sectionState, itemClickListener, multiChoiceListener);
    }

    @Override
    public char getSection(int position) {
        // Char 0 for every position places all recent items in one section.
        return 0;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.new_photo_chooser_recent_item;
    }
}
