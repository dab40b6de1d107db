/*
 * A rectangular cell that keeps its bounds, an editable flag and the clip params held by Clip, and
 * turns them into a Path used for clipping and drawing. getTransformedPath refills one reused Path
 * and RectF, so a Path returned earlier is overwritten by the next clipCanvas, draw or
 * getTransformedPath call. Parceling writes the Clip data first, then the bounds and then the
 * flag, and the Parcel constructor reads the bounds and the flag in that same order.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.Utils;

/**
 * A rectangular collage cell; its corners are rounded by the roundness of the clip params.
 */
public class RectClip extends Clip {
    /**
     * Values are always copied into this rectangle with set, so the RectF that a caller passes in
     * stays independent of the clip.
     */
    private final RectF bounds = new RectF();
    private final boolean editable;
    /**
     * Reused by every getTransformedPath call instead of allocating new objects each time.
     */
    private final Path path = new Path();
    private final RectF mapped = new RectF();

    public RectClip(RectF bounds) {
        this(bounds, false);
    }

    public RectClip(RectF bounds, boolean editable) {
        this.bounds.set(bounds);
        this.editable = editable;
    }

    public RectClip(Parcel in) {
        RectF rect = in.readParcelable(RectF.class.getClassLoader());
        bounds.set(rect);
        editable = in.readInt() != 0;
    }

    @Override
    public Clip copy() {
        RectClip copy = new RectClip(bounds, editable);
        // The params are carried over separately, because the constructor copies only the bounds
        // and the flag.
        copy.applyParams(getParams());
        return copy;
    }

    @Override
    public RectF getBounds() {
        // Returns the internal rectangle itself, so changing it moves this cell.
        return bounds;
    }

    @Override
    public void setBounds(RectF bounds) {
        this.bounds.set(bounds);
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public boolean contains(float xPercents, float yPercents) {
        return bounds.contains(xPercents, yPercents);
    }

    /**
     * The outline of the cell mapped by transformation, with corners rounded by the roundness
     * (0 square, 1 half the shorter side).
     */
    public Path getTransformedPath(Matrix transformation) {
        path.reset();
        if (transformation != null) {
            transformation.mapRect(mapped, bounds);
        } else {
            mapped.set(bounds);
        }
        ClipParams params = getParams();
        // The radius is roundness times half the shorter mapped side. A 200 by 100 rect with
        // roundness 0.5 gets 0.5 * 100 / 2 = 25, and without params the corners stay square.
        float radius = params != null ? params.getRoundness() * Math.min(mapped.width(), mapped.height()) / 2f : 0f;
        if (radius > 0f) {
            path.addRoundRect(mapped, radius, radius, Path.Direction.CW);
        } else {
            path.addRect(mapped, Path.Direction.CW);
        }
        return path;
    }

    @Override
    public void clipCanvas(Canvas canvas, Matrix transformation, Region.Op op) {
        Utils.clipCanvasToPathOp(canvas, getTransformedPath(transformation), op);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, PointF translation, Matrix transformation) {
        Path outline = getTransformedPath(transformation);
        if (translation != null) {
            // This offsets the shared path in place; the next call rebuilds it from the bounds.
            outline.offset(translation.x, translation.y);
        }
        canvas.drawPath(outline, paint);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(bounds, flags);
        dest.writeInt(editable ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RectClip)) return false;
        RectClip that = (RectClip) o;
        // Clip params are not compared, so cells with equal bounds and flag are equal even when
        // their roundness differs.
        return editable == that.editable && bounds.equals(that.bounds);
    }

    @Override
    public int hashCode() {
        return bounds.hashCode() * 31 + (editable ? 1 : 0);
    }

    public static final Parcelable.Creator<RectClip> CREATOR = new Parcelable.Creator<RectClip>() {
        @Override
        public RectClip createFromParcel(Parcel source) {
            return (RectClip) Clip.fromParcel(source);
        }

        @Override
        public RectClip[] newArray(int size) {
            return new RectClip[size];
        }
    };
}
