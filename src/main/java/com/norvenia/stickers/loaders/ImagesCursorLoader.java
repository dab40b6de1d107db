package com.norvenia.stickers.loaders;

public class ImagesCursorLoader extends android.support.v4.content.CursorLoader {
}
