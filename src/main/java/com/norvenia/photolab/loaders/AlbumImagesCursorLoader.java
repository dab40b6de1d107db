package com.norvenia.photolab.loaders;

import android.content.Context;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

/**
 * The photos of one album (by its name), or of all albums for a null name, newest first.
 * Columns: 0 image id in the media store, 1 path, 2 orientation.
 */
public class AlbumImagesCursorLoader extends CursorLoader {

    public AlbumImagesCursorLoader(Context context, String albumName) {
        super(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.ORIENTATION},
                albumName == null ? null : MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                albumName == null ? null : new String[]{albumName},
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }
}
