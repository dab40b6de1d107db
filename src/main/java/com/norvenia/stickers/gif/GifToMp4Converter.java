package com.norvenia.stickers.gif;

public class GifToMp4Converter {
}
