package com.norvenia.stickers.frames;

public class FrameDrawableFactory {
}
