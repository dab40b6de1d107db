package com.norvenia.stickers.data;

public class RecentSticker {
}
