package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.Utils;

/**
 * A collage cell: a region of the unit square that a cropped photo is clipped to. The parcel
 * starts with the class of the clip, so {@link #fromParcel} rebuilds the right subclass.
 */
public abstract class Clip implements Parcelable, Cloneable {
    /** Stroke width of a clip outline, in pixels. */
    public static final float STROKE_WIDTH = Utils.dpToPxFloat(2f);

    private ClipParams params = new ClipParams();

    public abstract Clip copy();

    public abstract RectF getBounds();

    public abstract void setBounds(RectF bounds);

    /**
     * @param xPercents x in unit coordinates
     * @param yPercents y in unit coordinates
     */
    public abstract boolean contains(float xPercents, float yPercents);

    /**
     * Like {@link #contains(float, float)}, with the bounds grown by margin on every side.
     */
    public boolean contains(float x, float y, float margin) {
        if (contains(x, y)) {
            return true;
        }
        RectF bounds = new RectF(getBounds());
        bounds.inset(-margin, -margin);
        return bounds.contains(x, y);
    }

    public abstract void clipCanvas(Canvas canvas, Matrix transformation, Region.Op op);

    public abstract void draw(Canvas canvas, Paint paint, PointF translation, Matrix transformation);

    public boolean isEditable() {
        return false;
    }

    public boolean supportsScaling() {
        return true;
    }

    public void applyParams(ClipParams params) {
        this.params = params;
    }

    public ClipParams getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
    }

    public static Clip fromParcel(Parcel in) {
        String name = in.readString();
        if (MultiRectClip.class.getName().equals(name)) {
            return new MultiRectClip(in);
        } else if (RectClip.class.getName().equals(name)) {
            return new RectClip(in);
        }
        throw new IllegalArgumentException("Unknown clip " + name);
    }

    public static final Parcelable.Creator<Clip> CREATOR = new Parcelable.Creator<Clip>() {
        @Override
        public Clip createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Clip[] newArray(int size) {
            return new Clip[size];
        }
    };
}
