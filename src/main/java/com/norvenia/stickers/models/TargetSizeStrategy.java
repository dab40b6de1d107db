package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.BitmapUtils;

/**
 * How big a render is: {@link #DEFAULT} fills the memory budget at the image's aspect ratio,
 * {@link #RESULT_FILE} keeps the size of the image (within the budget).
 */
public enum TargetSizeStrategy implements Parcelable {
    DEFAULT, RESULT_FILE;

    /**
     * @param memoryClass the memory class in MB, -1 if unknown
     */
    public Layout computeLayout(Context context, Uri imageUri, int memoryClass) {
        Size size = null;
        try {
            size = BitmapUtils.getImageSizeFromUri(context.getContentResolver(), imageUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (size == null || size.width <= 0 || size.height <= 0) {
            return BitmapUtils.createLayout(memoryClass, 1f, 0);
        }
        Layout budget = BitmapUtils.createLayout(memoryClass, (float) size.width / size.height, 0);
        if (this == RESULT_FILE && (long) size.width * size.height <= (long) budget.getSize().width * budget.getSize().height) {
            return new Layout(size.width, size.height, 0);
        }
        return budget;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<TargetSizeStrategy> CREATOR = new Parcelable.Creator<TargetSizeStrategy>() {
        @Override
        public TargetSizeStrategy createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public TargetSizeStrategy[] newArray(int size) {
            return new TargetSizeStrategy[size];
        }
    };
}
