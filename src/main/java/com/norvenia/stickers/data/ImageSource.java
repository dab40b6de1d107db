package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * A source of the images a grid shows: queries them into a cursor and names the image of a row.
 */
public abstract class ImageSource {

    /**
     * Gives the image source of a grid page index.
     */
    public interface ImageSourceProvider {
        ImageSource getImageSource(int index);
    }

    /**
     * Page 1 is the recent stickers; any other page is the stickers of a group.
     */
    public static final ImageSourceProvider DEFAULT_PROVIDER = new ImageSourceProvider() {
        @Override
        public ImageSource getImageSource(int index) {
            return index == 1 ? new RecentStickerImpl() : new StickerImpl();
        }
    };

    /**
     * Runs on a loader thread.
     */
    public abstract Cursor query(Context context, Bundle args);

    public abstract Uri getUri(Cursor cursor);

    /**
     * True if the images depend on the arguments (a new query runs when they change).
     */
    public abstract boolean isFilterable();

    public abstract int getEmptyText();

    public abstract int getEmptyIcon();

    public boolean needsTransparentBackground(Context context, Cursor cursor) {
        return false;
    }

    /**
     * @return true if other observers of the selection must be told
     */
    public boolean onSelectionChanged(Context context, Uri uri, boolean selected) {
        return false;
    }
}
