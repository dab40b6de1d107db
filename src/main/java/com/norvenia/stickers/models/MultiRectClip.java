/*
 * Clip made of several rectangles that acts as one shape, each rectangle wrapped in its own
 * RectClip. Hit tests, drawing, parameter updates and canvas clipping all go through the
 * per-rectangle clips. Equality, hashing, copying and parceling use only the raw rectangle array.
 * The union bounds are computed on first request and cached from then on.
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

import java.util.Arrays;

public class MultiRectClip extends Clip {
    private final RectF[] rects;
    private RectClip[] rectClips;
    private RectF unionBounds;
    private final RectF scratchRect = new RectF();

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Rebuilds the per-rectangle clips from the parcelled array, so the result behaves like a clip
     * built from the same rects.
     */
    public MultiRectClip(Parcel in) {
        rects = in.createTypedArray(RectF.CREATOR);
        initRectClips();
    }

    /**
     * Each rectangle is copied, so later changes to the caller's array do not change this clip.
     */
    public MultiRectClip(RectF[] rects) {
        this.rects = new RectF[rects.length];
        for(int i = 0; i < rects.length; i++) {
            this.rects[i] = new RectF(rects[i]);
        }

        initRectClips();
    }

    /**
     * Must run after rects is set, since every other operation reads rectClips.
     */
    private void initRectClips() {
        rectClips = new RectClip[rects.length];
        for(int i = 0; i < rects.length; i++) {
            rectClips[i] = new RectClip(rects[i], true);
        }
    }


    @Override
    public Clip copy() {
        return new MultiRectClip(rects);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MultiRectClip)) return false;

        MultiRectClip that = (MultiRectClip) o;

        return Arrays.equals(rects, that.rects);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(rects);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(rects, flags);
    }

    /**
     * Parameters go to each rectangle first and then to the base Clip.
     */
    @Override
    public void applyParams(ClipParams params) {
        for (int i = 0; i < rectClips.length; i++) {
            rectClips[i].applyParams(params);
        }
        super.applyParams(params);
    }

    @Override
    public boolean supportsScaling() {
        return false;
    }

    /**
     * The shape is fixed by its rectangles, which matches supportsScaling returning false.
     */
    @Override
    public void setBounds(RectF bounds) {
    }

    @Override
    public RectF getBounds() {
        // Built once as the union of each rectangle clip's bounds and not recomputed afterwards.
        if(unionBounds == null) {
            unionBounds = new RectF();
            for(int i = 0; i < rectClips.length; i++) {
                unionBounds.union(rectClips[i].getBounds());
            }
        }
        return unionBounds;
    }

    /**
     * True when any rectangle contains the point, so a point inside overlapping rectangles is
     * simply counted as inside.
     */
    @Override
    public boolean contains(float xPercents, float yPercents) {
        for(int i = 0; i < rectClips.length; i++) {
            if(rectClips[i].contains(xPercents, yPercents)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reused across calls so clipping does not allocate a new Path each time.
     */
    private Path path = new Path();

    @Override
    public void clipCanvas(Canvas canvas, Matrix transformation, Region.Op op) {

        // Each rectangle's transformed path is added into one path, and the canvas is clipped to
        // it with INTERSECT.
        path.reset();
        for(int i = 0; i < rectClips.length; i++) {
            path.addPath(rectClips[i].getTransformedPath(transformation));
        }

        Utils.clipCanvasToPathOp(canvas, path, Region.Op.INTERSECT);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, PointF translation, Matrix transformation) {
        for(int i = 0; i < rectClips.length; i++) {
            rectClips[i].draw(canvas, paint, translation, transformation);
        }
    }

    public static final Parcelable.Creator<MultiRectClip> CREATOR = new Parcelable.Creator<MultiRectClip>() {
        @Override
        public MultiRectClip createFromParcel(Parcel source) {
            return (MultiRectClip) Clip.fromParcel(source);
        }

        @Override
        public MultiRectClip[] newArray(int size) {
            return new MultiRectClip[size];
        }
    };
}
