package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Implemented by the Application: the store page of an add-on package.
 */
public interface StickerMarket {
    Intent getMarketIntent(Context context, String packageName);
}
