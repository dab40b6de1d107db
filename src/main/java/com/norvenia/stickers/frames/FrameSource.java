package com.norvenia.stickers.frames;

import android.net.Uri;

/**
 * Where frame images come from: PNGs in the assets under "frame/", named by the frame.
 */
public class FrameSource {
    private static final String PREFIX = "/android_asset/frame/";

    public static Uri getFrameUri(String name) {
        return Uri.parse("file://" + PREFIX + name + ".png");
    }

    public static boolean isFrameSourceUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().startsWith(PREFIX);
    }
}
