package com.norvenia.stickers.data;

public abstract class ImageSource {
}
