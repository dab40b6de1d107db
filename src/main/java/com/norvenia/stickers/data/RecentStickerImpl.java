package com.norvenia.stickers.data;

public class RecentStickerImpl extends ImageSource {
}
