package com.norvenia.stickers.controls;

public class PatternDrawable extends android.graphics.drawable.Drawable {
}
