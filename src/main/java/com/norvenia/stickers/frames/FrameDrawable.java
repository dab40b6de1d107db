package com.norvenia.stickers.frames;

public class FrameDrawable extends android.graphics.drawable.Drawable {
}
