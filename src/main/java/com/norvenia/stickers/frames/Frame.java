package com.norvenia.stickers.frames;

public class Frame implements android.os.Parcelable {
}
