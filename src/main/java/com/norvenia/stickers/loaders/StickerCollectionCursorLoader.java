package com.norvenia.stickers.loaders;

public class StickerCollectionCursorLoader extends android.support.v4.content.CursorLoader {
}
