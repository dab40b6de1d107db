package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a sticker on the editor: shown, focused (selected for editing), or being
 * transformed by a gesture.
 */
public enum StickerState implements Parcelable {
    Visible, Focused, Transformed;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<StickerState> CREATOR = new Parcelable.Creator<StickerState>() {
        @Override
        public StickerState createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public StickerState[] newArray(int size) {
            return new StickerState[size];
        }
    };
}
