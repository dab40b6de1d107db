package com.norvenia.stickers.data;

public class StickerImpl extends ImageSource {
}
