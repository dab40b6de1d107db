package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.stickers.data.StickerCollectionSource;

/**
 * Loads the sticker groups with their stickers (all groups, or the one named), after bringing
 * their loaded state up to date; loads again when the collection changes.
 */
public class StickerCollectionCursorLoader extends ImagesCursorLoader {
    private final StickerCollectionSource source;
    private final String group;

    public StickerCollectionCursorLoader(Context context, StickerCollectionSource source, String group) {
        super(context, null, null);
        this.source = source;
        this.group = group;
    }

    @Override
    public Cursor loadInBackground() {
        source.refreshLoadedState(false);
        Cursor result = source.queryGroups(group);
        if (result != null) {
            result.getCount();
            result.registerContentObserver(observer);
        }
        return result;
    }
}
