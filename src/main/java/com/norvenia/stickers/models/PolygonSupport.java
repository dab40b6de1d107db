/*
 * Collects polygon vertices as a flat x,y list and answers point-in-polygon and centroid queries
 * on it. Vertices are appended by the add methods and closePolygon. The first query copies them
 * into the xs and ys arrays, which are then kept, so points added after a query are not seen. The
 * centroid is likewise computed once and cached.
 */
package com.norvenia.stickers.models;

import android.graphics.PointF;

import com.norvenia.stickers.utils.Utils;

import java.util.ArrayList;

/**
 * Geometry algorithms to deal with polygon.
 */
public class PolygonSupport {

    private ArrayList<Float> coords;
    private float[] xs;
    private float[] ys;
    private int count;
    private float[] centroid;
    private PointF pointA = new PointF();
    private PointF pointB = new PointF();
    private PointF pointC = new PointF();

    public PolygonSupport() {
        coords = new ArrayList<>();
    }

    /**
     * Builds only while the arrays are missing; an odd trailing coordinate is dropped by the
     * integer division.
     */
    private void buildArrays() {
        if (ys == null || xs == null) {
            count = coords.size() / 2;
            xs = new float[count];
            ys = new float[count];
            for (int i = 0; i < count; i++) {
                xs[i] = coords.get(2 * i);
                ys[i] = coords.get(2 * i + 1);
            }
        }
    }


    /**
     * Determines if point is inside polygon
     * @return true if point is inside polygon
     */
    public boolean contains(float x, float y) {
        // Even-odd ray cast: each edge crossing the horizontal line at y toggles the result when
        // the crossing lies right of x. For the square (0,0),(2,0),(2,2),(0,2) and point (1,1),
        // the edges at x=2 and x=0 straddle y=1, and only x=2 is right of 1, giving one toggle and
        // true.
        buildArrays();
        boolean oddNodes = false;
        for (int j = count - 1, i = 0; i < count; ++i) {

            boolean before = ys[i] > y;
            boolean after = ys[j] > y;
            if (before != after) {
                float ix = xs[i];
                float jx = xs[j];

                // The before/after test guarantees ys[j] differs from ys[i], so this division
                // never divides by zero.
                boolean term1 = x < (jx - ix) * (y - ys[i]) / (ys[j] - ys[i]) + ix;
                if (term1) {
                    oddNodes = !oddNodes;
                }
            }
            j = i;
        }
        return oddNodes;
    }

    /**
     * Return centroid coordinates of polygon
     */
    public float[] getCentroid() {
        if (centroid == null) {
            buildArrays();
            centroid = centroid(xs, ys);
        }
        return centroid;
    }

    /**
     * Shoelace formula: for the square above, the terms are 0, 4, 4 and 0, giving an area of 8 / 2
     * = 4. A repeated closing vertex adds a zero term, so closed and open lists give the same
     * area.
     */
    public static double signedArea(float[] xs, float[] ys) {
        double area = 0.0;
        int count = xs.length;

        for (int p = 0; p < count; ++p) {
            int q = (p + 1) % count;
            area = area + xs[p] * ys[q] - xs[q] * ys[p];
        }
        return area / 2d;
    }

    /**
     * Same square: f is 0, 4, 4, 0, giving cx = 16 + 8 = 24 and cy = 8 + 16 = 24; factor = 1 / 24
     * yields (1, 1). A zero-area polygon makes factor infinite and the coordinates non-finite.
     */
    public static float[] centroid(float[] xs, float[] ys) {
        double area = signedArea(xs, ys);
        int count = xs.length;

        double cx = 0.0;
        double cy = 0.0;

        for (int p = 0; p < count; ++p) {
            int q = (p + 1) % count;
            double f = (xs[p] * ys[q]) - (xs[q] * ys[p]);
            cx += (xs[p] + xs[q]) * f;
            cy += f * (ys[q] + ys[p]);
        }

        double factor = 1.0 / (area * 6.0);

        return new float[]{(float)(cx * factor), (float)(cy * factor)};
    }


    /**
     * Appends three points from Utils.lerpPoint at 0.5 along the consecutive segments x0-x1, x1-x2
     * and x2-x3, then the end point (x3, y3); (x0, y0) itself is not added.
     */
    public void addQuad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        pointA.set(x0, y0);
        pointB.set(x1, y1);
        Utils.lerpPoint(pointA, pointB, 0.5f, pointC);
        coords.add(pointC.x);
        coords.add(pointC.y);

        pointA.set(x1, y1);
        pointB.set(x2, y2);
        Utils.lerpPoint(pointA, pointB, 0.5f, pointC);
        coords.add(pointC.x);
        coords.add(pointC.y);

        pointA.set(x2, y2);
        pointB.set(x3, y3);
        Utils.lerpPoint(pointA, pointB, 0.5f, pointC);
        coords.add(pointC.x);
        coords.add(pointC.y);

        coords.add(x3);
        coords.add(y3);
    }


    public void addPoint(float x,float y) {
        coords.add(x);
        coords.add(y);
    }

    public void appendPoint(float x,float y) {
        coords.add(x);
        coords.add(y);
    }

    /**
     * Repeats the first vertex; on an empty list get(0) throws IndexOutOfBoundsException.
     */
    public void closePolygon() {
        coords.add(coords.get(0));
        coords.add(coords.get(1));
    }
}
