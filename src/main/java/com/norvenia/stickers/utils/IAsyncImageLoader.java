package com.norvenia.stickers.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.controls.StickerDrawable;

/**
 * Loads the image of a uri (a sticker, background, pattern or frame) for a sticker or the view,
 * and hands it to the listener.
 */
public interface IAsyncImageLoader {

    void load(Uri uri, StickerDrawable drawable, OnLoaded listener);

    interface OnLoaded {
        void onLoaded(Bitmap bitmap);

        void onLoaded(Drawable drawable);

        /**
         * A frame image was loaded for uri.
         *
         * @return true if the frame was applied and the view must be redrawn
         */
        boolean onFrameLoaded(Uri uri, Bitmap bitmap);
    }
}
