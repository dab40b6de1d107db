/*
 * Defines the four sticker kinds and lets a kind travel in a Parcel or Bundle as its ordinal,
 * which the creator reads back.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of a sticker, stored under {@link #EXTRA} in a sticker's Bundle.
 */
public enum StickerKind implements Parcelable {
    Image, CroppedImage, Watermark, Text;

    public static final String EXTRA = "sticker_kind";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reordering or inserting constants changes which kind an
        // existing parcel decodes to.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<StickerKind> CREATOR = new Parcelable.Creator<StickerKind>() {
        @Override
        public StickerKind createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public StickerKind[] newArray(int size) {
            return new StickerKind[size];
        }
    };
}
