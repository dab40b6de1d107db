package com.norvenia.stickers.models;

/**
 * A drawable whose look is tuned by one value (the opacity of a colour, the blur of a background).
 */
public interface Adjustable {
    void setAdjustment(float adjustment);
}
