/*
 * Holds a mutable width and height pair that compares by value and can be written to and rebuilt
 * from a Parcel. Both fields go to the parcel in the order width then height, and the reader takes
 * them back in that same order, so the two must change together.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Size implements Parcelable {

    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Size) {
            Size item = (Size) o;

            return width == item.width && height == item.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sizes that are equal give equal hashes; 2x3 gives 2 * 32713 + 3 = 65429, and very large
        // widths wrap around silently.
        return width * 32713 + height;
    }

    @Override
    public String toString() {
        // Formats 640 by 480 as "640x480".
        return width + "x" + height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(width);
        out.writeInt(height);
    }

    public void readFromParcel(Parcel in) {
        width = in.readInt();
        height = in.readInt();
    }

    public static final Parcelable.Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            // Starts from the empty constructor and then fills both fields from the parcel.
            Size item = new Size();

            item.readFromParcel(in);

            return item;
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
