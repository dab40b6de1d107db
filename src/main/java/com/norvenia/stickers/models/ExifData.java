package com.norvenia.stickers.models;

/**
 * EXIF values of a rendered result, handed to ProgressCallback.onComplete.
 */
public class ExifData {
    public ExifData() {
    }
}
