/*
 * Holds the postprocessing tab lists for effects and for GIFs. getTabs picks one list by Kind, and
 * Kind parcels itself as its ordinal.
 */
package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The postprocessing tabs of the settings, per kind.
 */
public class Postprocessing {
    public PostprocessingTab[] effects;
    public PostprocessingTab[] gif;

    public PostprocessingTab[] getTabs(Kind kind) {
        // Every kind other than GIF, null included, gets the effects tabs, and either array may be
        // null.
        return kind == Kind.GIF ? gif : effects;
    }

    public enum Kind implements Parcelable {
        EFFECTS, GIF;

        public static final String EXTRA = Kind.class.getName();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // createFromParcel indexes values() with this ordinal, so reordering the constants
            // changes what existing parcels read back as.
            dest.writeInt(ordinal());
        }

        public static final Creator<Kind> CREATOR = new Creator<Kind>() {
            @Override
            public Kind createFromParcel(Parcel in) {
                return Kind.values()[in.readInt()];
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
            }
        };
    }
}
