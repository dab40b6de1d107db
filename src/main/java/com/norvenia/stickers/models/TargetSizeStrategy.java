package com.norvenia.stickers.models;

public class TargetSizeStrategy implements android.os.Parcelable {
}
