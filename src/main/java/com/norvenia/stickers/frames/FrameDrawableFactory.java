/*
 * Decodes a frame's PNG from the assets under "frame/", named by the frame, and wraps it in a
 * FrameDrawable.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Builds the drawable of a sticker frame from its image in the assets.
 */
public class FrameDrawableFactory {

    public static FrameDrawable create(Context context, Frame frame) {
        Bitmap bitmap = null;
        try {
            InputStream in = context.getAssets().open("frame/" + frame.name + ".png");
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // The failure is only logged; the drawable is still built, with a null bitmap, and
            // then draws nothing.
            e.printStackTrace();
        }
        return new FrameDrawable(frame, bitmap);
    }
}
