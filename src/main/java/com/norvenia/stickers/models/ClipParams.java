/*
 * Holds five float settings for collage cells (inset, roundness, feather, scale and blurred
 * border) plus one edit flag for each, and carries them between components as a Parcelable.
 * Instances can be changed in place: set copies every field from another instance, and the copy
 * constructor is built on it, so a copy shares no state with its source. The Parcel constructor
 * reads fields in the order writeToParcel writes them, five floats and then five ints, so the two
 * must change together.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The look of the collage cells: inset of the cells (fraction of a quarter of the shorter side),
 * roundness of their corners, feather and blurred border of the photos in them, and the scale of
 * the photos; each value has a flag telling whether the user may change it.
 */
public class ClipParams implements Parcelable {
    private float inset;
    private float roundness;
    private float feather;
    private float scale;
    private float blurBorder;
    private boolean insetEditable;
    private boolean roundnessEditable;
    private boolean featherEditable;
    private boolean scaleEditable;
    private boolean blurBorderEditable;

    public ClipParams() {
        // The defaults leave photos unscaled (scale 1), every other value at zero and nothing
        // editable.
        this(0f, 0f, 0f, 1f, 0f, false, false, false, false, false);
    }

    /**
     * Copies by value through set; other must not be null, because set reads its fields directly.
     */
    public ClipParams(ClipParams other) {
        set(other);
    }

    public ClipParams(float inset, float roundness, float feather, float scale, float blurBorder,
                      boolean insetEditable, boolean roundnessEditable, boolean featherEditable,
                      boolean scaleEditable, boolean blurBorderEditable) {
        this.inset = inset;
        this.roundness = roundness;
        this.feather = feather;
        this.scale = scale;
        this.blurBorder = blurBorder;
        this.insetEditable = insetEditable;
        this.roundnessEditable = roundnessEditable;
        this.featherEditable = featherEditable;
        this.scaleEditable = scaleEditable;
        this.blurBorderEditable = blurBorderEditable;
    }

    protected ClipParams(Parcel in) {
        // The values are read as inset, roundness, feather, scale and blurBorder, then five ints
        // where any nonzero value means true. Reordering this list or writeToParcel silently swaps
        // values between fields.
        this(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                in.readInt() != 0, in.readInt() != 0, in.readInt() != 0, in.readInt() != 0, in.readInt() != 0);
    }

    public void set(ClipParams other) {
        inset = other.inset;
        roundness = other.roundness;
        feather = other.feather;
        scale = other.scale;
        blurBorder = other.blurBorder;
        insetEditable = other.insetEditable;
        roundnessEditable = other.roundnessEditable;
        featherEditable = other.featherEditable;
        scaleEditable = other.scaleEditable;
        blurBorderEditable = other.blurBorderEditable;
    }

    public float getInset() {
        return inset;
    }

    public float getRoundness() {
        return roundness;
    }

    public float getFeather() {
        return feather;
    }

    public float getScale() {
        return scale;
    }

    public float getBlurBorder() {
        return blurBorder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(inset);
        dest.writeFloat(roundness);
        dest.writeFloat(feather);
        dest.writeFloat(scale);
        dest.writeFloat(blurBorder);
        // Booleans are written as 1 or 0 ints, which matches the != 0 test used when they are read
        // back.
        dest.writeInt(insetEditable ? 1 : 0);
        dest.writeInt(roundnessEditable ? 1 : 0);
        dest.writeInt(featherEditable ? 1 : 0);
        dest.writeInt(scaleEditable ? 1 : 0);
        dest.writeInt(blurBorderEditable ? 1 : 0);
    }

    public static final Parcelable.Creator<ClipParams> CREATOR = new Parcelable.Creator<ClipParams>() {
        @Override
        public ClipParams createFromParcel(Parcel source) {
            // The order in which this constructor reads fields must mirror writeToParcel.
            return new ClipParams(source);
        }

        @Override
        public ClipParams[] newArray(int size) {
            return new ClipParams[size];
        }
    };
}
