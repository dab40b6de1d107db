package com.norvenia.stickers.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * The default transformation of the editor's images: keeps the bitmap as decoded. Its id carries
 * the uri, so results of different images never share a cache entry.
 */
public class StubTransformation extends BitmapTransformation {
    private final Uri uri;

    public StubTransformation(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return toTransform;
    }

    @Override
    public String getId() {
        return "StubTransformation:" + uri;
    }
}
