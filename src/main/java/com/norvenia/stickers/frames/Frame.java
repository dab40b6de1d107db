package com.norvenia.stickers.frames;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A frame around an image sticker: its image (by name) and the padding of the image's inner area,
 * as fractions of the frame image's size.
 */
public class Frame implements Parcelable {
    public final String name;
    public final RectF padding;

    public Frame(String name, RectF padding) {
        this.name = name;
        this.padding = new RectF(padding);
    }

    protected Frame(Parcel in) {
        name = in.readString();
        padding = in.readParcelable(RectF.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(padding, flags);
    }

    public static final Parcelable.Creator<Frame> CREATOR = new Parcelable.Creator<Frame>() {
        @Override
        public Frame createFromParcel(Parcel source) {
            return new Frame(source);
        }

        @Override
        public Frame[] newArray(int size) {
            return new Frame[size];
        }
    };
}
