package com.norvenia.stickers.utils;

/**
 * Marks an object that tells a scrolling parent whether its content can still scroll vertically.
 */
public interface CanScrollVerticallyDelegate {
}
