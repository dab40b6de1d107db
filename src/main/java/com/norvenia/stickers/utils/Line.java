/*
 * Finds how to shift a rectangle so that, once rotated and stretched on one axis about its centre,
 * it covers a bounds rectangle. Line and Point supply the plane geometry. adjustRectToFit calls
 * fitRectToPoints repeatedly. Each call maps the rect's corners through the matrix, tests each
 * bounds corner against that quadrilateral, and offsets rect by the largest gap from a corner to
 * its nearest edge point. rect is changed in place, and the caller's Matrix and a shared scratch
 * array are overwritten on every pass.
 */
package com.norvenia.stickers.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

public class Line
{
    private double slope;
    private double intercept;

    /**
     * Starts from A·x + B·y + C = 0 through both points and rearranges to y = -A/B·x - C/B.
     * Example: (0,1) and (2,5) give A = -4, B = 2, C = -2, so slope 2 and intercept 1. Coincident
     * and vertical pairs are rejected because no finite slope exists.
     */
    Line(Point a, Point b) {
        if (a.equals(b))
            throw new IllegalArgumentException("Points are equal. There are endless number of lines through one point.");

        double A = a.getY() - b.getY();
        double B = b.getX() - a.getX();
        if (B == 0)
            throw new IllegalArgumentException("Points lay on same vertical line.");
        double C = a.getX() * b.getY() - b.getX() * a.getY();
        slope = -A/B;
        intercept = -C/B;
    }

    Line(Double slope, Double intercept) {
        this.slope = slope;
        this.intercept = intercept;
    }

    public double getSlope() {
        return slope;
    }

    public double getIntercept() {
        return intercept;
    }

    Line getPerpendicularThrough(Point p) {
        // The slope becomes -1/slope, and the intercept makes the line pass through p. For slope 2
        // and p = (4,0) this gives y = -0.5x + 2.
        return new Line(-1.0 / slope, p.getY() + p.getX() / slope);
    }

    Point intersect(Line l) {
        if (getSlope() == l.getSlope())
            throw new IllegalArgumentException("Lines are parallel and do not intersect.");

        // Solves m1·x + b1 = m2·x + b2. For y = 2x + 1 and y = -0.5x + 2, x = 1/2.5 = 0.4 and y =
        // 1.8.
        Double x = (l.getIntercept() - this.getIntercept()) / (this.getSlope() - l.getSlope());
        Double y = this.getSlope() * x + this.getIntercept();

        return new Point(x, y);
    }

    @Override
    public String toString() {
        return "Line{" +
                "y = " + slope + " * x + " + intercept +
                '}';
    }

    public static class Point {
        private double x;
        private double y;

        Point() {
            this(0, 0);
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if ((obj instanceof Point) == false) return false;
            Point other = (Point)obj;
            if (Double.compare(other.x, this.x) != 0) return false;
            if (Double.compare(other.y, this.y) != 0) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            // The != test treats 0.0 and -0.0 as equal to +0.0, so both hash to 0. Points that are
            // equal still always get equal hashes.
            temp = x != +0.0d ? Double.doubleToLongBits(this.x) : 0L;
            result = (int) (temp ^ (temp >>> 32));
            temp = y != +0.0d ? Double.doubleToLongBits(this.y) : 0L;
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "Point{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }
    }

    public static void adjustRectToFit(RectF boundsRect, RectF rect, float angle,
                                       float scale, Matrix matrix) {
        float[] arr = new float[8];
        final RectF originalRect = new RectF(rect);
        int loopCount = 0;

        // Each attempt shifts rect by the largest uncovered gap it found, so a few passes can
        // converge. The fit is accepted as soon as all four bounds corners lie inside.
        while (loopCount++ < 4) {
            if (fitRectToPoints(arr, boundsRect, rect, angle, scale, matrix)) {
                return;
            }
        }

        // Fall back to moving the rect towards the bounds center in growing steps.
        int numSteps = 10;
        rect.set(originalRect);
        for (int step = 0; step < numSteps && !fitRectToPoints(arr, boundsRect, rect, angle, scale, matrix); step++) {
            // The offset grows as the fourth power of progress. Step 0 moves 0.0001 of the way to
            // the bounds centre, step 4 moves 0.0625 and step 9 moves all the way. Each loop test
            // applies fitRectToPoints' own shift first.
            float posScale = (float) Math.pow((step + 1.0f) / numSteps, 4);
            rect.offset(posScale * (boundsRect.centerX() - rect.centerX()), posScale * (boundsRect.centerY() - rect.centerY()));
        }
    }

    private static boolean fitRectToPoints(float[] arr, RectF boundsRect, RectF rect,
                                           float degree, float scale, Matrix mtx) {
        // Corners are stored as x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so consecutive pairs form edges.
        arr[0] = rect.left;
        arr[1] = rect.top;
        arr[2] = rect.right;
        arr[3] = rect.top;
        arr[4] = rect.right;
        arr[5] = rect.bottom;
        arr[6] = rect.left;
        arr[7] = rect.bottom;

        mtx.reset();
        // Only one axis is stretched: a scale above 1 stretches x, and a scale below 1 stretches y
        // by its reciprocal (0.5 gives sy = 2). The mapping shrinks, rotates, then stretches back.
        // The corners therefore follow a rotation in the stretched space rather than a plain
        // rotation.
        float sx = (scale > 1) ? scale : 1.0f;
        float sy = (scale < 1) ? 1 / scale : 1.0f;
        mtx.setRotate(degree, rect.centerX(), rect.centerY());
        mtx.preScale((1.0f / sx), (1.0f / sy), rect.centerX(), rect.centerY());
        mtx.postScale(sx, sy, rect.centerX(), rect.centerY());
        mtx.mapPoints(arr);

        float xPolygon[] = new float[5];
        float yPolygon[] = new float[5];

        for (int i = 0; i < 5; i++) {
            xPolygon[i] = arr[((2 * i) >= 8) ? 0 : (2 * i)];
            yPolygon[i] = arr[((2 * i) + 1 >= 8) ? 1 : (2 * i) + 1];
        }

        boolean contains = true;
        float[] adj = {0, 0};

        // adj starts at zero, so the first missing corner can set it directly. Later corners only
        // replace it with a longer gap.
        if (!isPointInPolygon(yPolygon, xPolygon, 4, boundsRect.left, boundsRect.top)) {
            contains = false;
            Point nearest = findNearestPoint(arr, boundsRect.left, boundsRect.top);
            if (nearest != null) {
                adj[0] = boundsRect.left - (float) nearest.getX();
                adj[1] = boundsRect.top - (float) nearest.getY();
            }
        }

        // Check top right vertex.
        if (!isPointInPolygon(yPolygon, xPolygon, 4, boundsRect.right, boundsRect.top)) {
            contains = false;
            Point nearest = findNearestPoint(arr, boundsRect.right, boundsRect.top);
            if (nearest != null) {
                float _x = boundsRect.right - (float) nearest.getX();
                float _y = boundsRect.top - (float) nearest.getY();
                if (Math.sqrt(adj[0] * adj[0] + adj[1] * adj[1]) < Math.sqrt(_x * _x + _y * _y)) {
                    adj[0] = _x;
                    adj[1] = _y;
                }
            }
        }
        // Check bottom left vertex.
        if (!isPointInPolygon(yPolygon, xPolygon, 4, boundsRect.left, boundsRect.bottom)) {
            contains = false;
            Point nearest = findNearestPoint(arr, boundsRect.left, boundsRect.bottom);
            if (nearest != null) {
                float _x = boundsRect.left - (float) nearest.getX();
                float _y = boundsRect.bottom - (float) nearest.getY();
                if (Math.sqrt(adj[0] * adj[0] + adj[1] * adj[1]) < Math.sqrt(_x * _x + _y * _y)) {
                    adj[0] = _x;
                    adj[1] = _y;
                }
            }
        }
        // Check bottom right vertex.
        if (!isPointInPolygon(yPolygon, xPolygon, 4, boundsRect.right, boundsRect.bottom)) {
            contains = false;
            Point nearest = findNearestPoint(arr, boundsRect.right, boundsRect.bottom);
            if (nearest != null) {
                float _x = boundsRect.right - (float) nearest.getX();
                float _y = boundsRect.bottom - (float) nearest.getY();
                if (Math.sqrt(adj[0] * adj[0] + adj[1] * adj[1]) < Math.sqrt(_x * _x + _y * _y)) {
                    adj[0] = _x;
                    adj[1] = _y;
                }
            }
        }

        // The shift is applied even when returning false, which is what lets repeated calls move
        // the rect step by step. When all corners fit, adj is zero.
        rect.offset(adj[0], adj[1]);

        return contains;
    }

    public static boolean isPointInPolygon(float[] arrayY, float[] arrayX, int nvert, float testx, float testy) {
        int i, j;
        boolean c = false;
        // Uses even-odd ray casting. Each edge that straddles testy and crosses to the right of
        // testx flips c, so an odd count means inside. A point exactly on an edge may land either
        // way.
        for (i = 0, j = nvert - 1; i < nvert; j = i++) {
            if (((arrayY[i] > testy) != (arrayY[j] > testy)) &&
                    (testx < (arrayX[j] - arrayX[i]) * (testy - arrayY[i]) / (arrayY[j] - arrayY[i]) + arrayX[i]))
                c = !c;
        }
        return c;
    }

    private static Point findNearestPoint(float[] arr, float point_x, float point_y) {
        return findNearestPointExcluding(arr, point_x, point_y, -1);
    }

    private static Point findNearestPointExcluding(float[] arr, float point_x, float point_y, int excludeIndex) {
        float firstShortest = Float.MAX_VALUE,
                secondShortest = Float.MAX_VALUE, tempDist;
        int firstClosestIndex = -1, secondClosestIndex = -1;
        try {
            for (int i = 0; i < 4; i++) {
                if (i == excludeIndex) {
                    continue;
                }

                tempDist = (float) Math.sqrt(Math.pow(point_x - arr[2 * i], 2) + Math.pow(point_y - arr[2 * i + 1], 2));

                if (tempDist < firstShortest) {
                    secondShortest = firstShortest;
                    secondClosestIndex = firstClosestIndex;
                    firstShortest = tempDist;
                    firstClosestIndex = i;
                } else if (tempDist < secondShortest) {
                    secondShortest = tempDist;
                    secondClosestIndex = i;
                }
            }

            if (firstClosestIndex == -1 || secondClosestIndex == -1) {
                return null;
            }

            float firstPoint_x = arr[2 * firstClosestIndex];
            float firstPoint_y = arr[2 * firstClosestIndex + 1];

            float secondPoint_x = arr[2 * secondClosestIndex];
            float secondPoint_y = arr[2 * secondClosestIndex + 1];

            Point target = new Point(point_x, point_y);

            // Line throws when the two corners coincide or share an x, and the catch turns that
            // into null. The caller then skips that bounds corner.
            Line baseLine = new Line(new Point(firstPoint_x, firstPoint_y), new Point(secondPoint_x, secondPoint_y));
            Line perpendicularLine = baseLine.getPerpendicularThrough(target);
            Point perpendicularPoint = baseLine.intersect(perpendicularLine);

            if (excludeIndex == -1 && perpendicularPoint != null) {
                if (!isPointOnSegment(firstPoint_x, firstPoint_y, secondPoint_x, secondPoint_y,
                        (float) perpendicularPoint.getX(), (float) perpendicularPoint.getY())) {
                    // If the foot of the perpendicular lies outside the segment, this retries
                    // without the second-closest corner, which pairs the closest corner with the
                    // third-closest. The retry passes a non-negative index, so its result skips
                    // this check and recursion stops at one level.
                    return findNearestPointExcluding(arr, point_x, point_y, secondClosestIndex);
                }
            }

            return perpendicularPoint;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static boolean isPointOnSegment(float firstPoint_x, float firstPoint_y, float secondPoint_x,
                                            float secondPoint_y, float x, float y) {

        float crossProduct = (y - firstPoint_y) * (secondPoint_x - firstPoint_x) -
                (x - firstPoint_x) * (secondPoint_y - firstPoint_y);
        // A cross product near zero means collinear, and because the tolerance applies to the
        // product it scales with segment length. After that only x is checked. For endpoints x = 0
        // and 10, x = 5 passes but x = 0.005 fails, because it must clear each end by at least
        // epsilon.
        if (!approximatelyEqual(crossProduct, 0))
            return false;

        return (isGreaterWithTolerance(x, firstPoint_x) &&
                isGreaterWithTolerance(secondPoint_x, x)) ||
                (isGreaterWithTolerance(x, secondPoint_x) &&
                        isGreaterWithTolerance(firstPoint_x, x));
    }

    private static final float epsilon = 0.01f;
    private static boolean approximatelyEqual(float a, float b) {
        return Math.abs(a - b) <= epsilon;
    }

    private static boolean isGreaterWithTolerance(float a, float b) {
        return a - b >= epsilon;
    }
}
