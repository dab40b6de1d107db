/*
 * Holds the reply's emotion fields and moves them between components as a Parcel, under the EXTRA
 * key (the class's full name). The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them; a field added, removed or reordered in one must change the same way
 * in the other, or every later field is read from the wrong slot.
 */
package com.norvenia.photo.opeapi.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The emotion the processing server found on the face, as its reply gives it; empty when it gave
 * none.
 */
public class Emotion implements Parcelable {
    public static final String EXTRA = Emotion.class.getName();

    public String id;
    public String name;
    public String[] alternativeNames;
    public String tip;
    public int multiFaces;
    public String effectsId;
    public String norveniaFd;
    public String effectsIdFnf;

    public Emotion() {
    }

    protected Emotion(Parcel in) {
        id = in.readString();
        name = in.readString();
        alternativeNames = in.createStringArray();
        tip = in.readString();
        multiFaces = in.readInt();
        effectsId = in.readString();
        norveniaFd = in.readString();
        effectsIdFnf = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeStringArray(alternativeNames);
        dest.writeString(tip);
        dest.writeInt(multiFaces);
        dest.writeString(effectsId);
        dest.writeString(norveniaFd);
        dest.writeString(effectsIdFnf);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by its CREATOR name when it rebuilds an Emotion from a Parcel.
     */
    public static final Creator<Emotion> CREATOR = new Creator<Emotion>() {
        @Override
        public Emotion createFromParcel(Parcel in) {
            return new Emotion(in);
        }

        @Override
        public Emotion[] newArray(int size) {
            return new Emotion[size];
        }
    };
}
