/*
 * Parses SVG path data into a RoundedCornersPath, multiplying every coordinate and radius by
 * scale. Each loop pass reads a command letter, or repeats the previous command when a number
 * stands where a letter would be. It then reads that command's numbers through ParserHelper and
 * issues the matching Path call. Local variables carry the current point, the start of the last
 * subpath for Z, and the last control point used by S and T. Before each command the current point
 * is pushed into the path with setPoints, which its relative lines and corner rounding depend on.
 */
package com.norvenia.stickers.path;

import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

public class SVGPathParser {
    static float pointsPerInch = 72;

    /**
     * Fills the given path and returns it. For example, "M10 20 30 40" with scale 2 gives
     * moveTo(20, 40) and then, as an implicit L, lineTo(60, 80).
     */
    public static RoundedCornersPath parsePath(final String p, final float scale, RoundedCornersPath path) {
        final int length = p.length();
        final ParserHelper ph = new ParserHelper(p, 0);
        ph.skipWhitespace();

        RectF bounds = new RectF();
        char normalizedPathSegType = 'x';

        float currentX = 0;
        float currentY = 0;
        float newX;
        float newY;
        float lastMoveToX = 0;
        float lastMoveToY = 0;
        float lastControlX = 0;
        float lastControlY = 0;

        while (ph.pos < length) {
            // This runs before the command is parsed, so the path sees the point where this
            // segment starts.
            path.setPoints(currentX, currentY, lastControlX, lastControlY);

            final char pathSegType = p.charAt(ph.pos);
            if (Character.isDigit(pathSegType) || pathSegType == '.' || pathSegType == '-') {
                // Extra coordinate pairs after M or m count as lines. After any other command they
                // repeat that command. No letter was read, so the position does not advance.
                normalizedPathSegType = (normalizedPathSegType == 'M') ? 'L' : (normalizedPathSegType == 'm') ? 'l' : normalizedPathSegType;
            } else {
                normalizedPathSegType = pathSegType;
                ph.advance();
            }

            path.computeBounds(bounds, true);

            // newX/newY start at the current point, so relative and single-axis commands can add
            // to it or keep one axis.
            newX = currentX;
            newY = currentY;

            boolean isCubic = false;

            switch (normalizedPathSegType) {
                case 'M':
                case 'm': {
                    final float x = ph.nextFloat() * scale;
                    final float y = ph.nextFloat() * scale;
                    if (normalizedPathSegType == 'm') {
                        newX += x;
                        newY += y;

                        // The relative call is resolved by the path against the current point
                        // given to setPoints.
                        path.rMoveTo(x, y);
                    } else {
                        newX = x;
                        newY = y;

                        path.moveTo(x, y);

                    }
                    lastMoveToX = newX;
                    lastMoveToY = newY;
                    break;
                }
                case 'Z':
                case 'z': {
                    path.close();
                    // After Z the current point returns to the start of the subpath.
                    newX = lastMoveToX;
                    newY = lastMoveToY;
                    break;
                }
                case 'L':
                case 'l': {
                    final float x = ph.nextFloat() * scale;
                    final float y = ph.nextFloat() * scale;

                    if (normalizedPathSegType == 'l') {
                        newX += x;
                        newY += y;

                        path.rLineTo(x, y);
                    } else {
                        newX = x;
                        newY = y;

                        path.lineTo(x, y);
                    }
                    break;
                }
                case 'H':
                case 'h': {
                    final float x = ph.nextFloat() * scale;

                    if (normalizedPathSegType == 'h') {
                        newX += x;
                        path.rLineTo(x, 0);
                    } else {
                        newX = x;
                        // H keeps the current y, and V below keeps the current x.
                        path.lineTo(x, newY);

                    }
                    break;
                }
                case 'V':
                case 'v': {
                    final float y = ph.nextFloat() * scale;

                    if (normalizedPathSegType == 'v') {
                        newY += y;
                        path.rLineTo(0, y);
                    } else {
                        newY = y;
                        path.lineTo(newX, y);
                    }
                    break;
                }
                case 'C':
                case 'c': {
                    // Setting isCubic stops lastControl from being reset after the switch, so a
                    // following S or T can reflect it.
                    isCubic = true;

                    final float ctrlPtx = ph.nextFloat() * scale;
                    final float ctrlPty = ph.nextFloat() * scale;

                    final float ctrlPtx2 = ph.nextFloat() * scale;
                    final float ctrlPty2 = ph.nextFloat() * scale;

                    final float anchorPtx = ph.nextFloat() * scale;
                    final float anchorPty = ph.nextFloat() * scale;

                    if (normalizedPathSegType == 'c') {
                        path.cubicTo(currentX + ctrlPtx, currentY + ctrlPty, currentX + ctrlPtx2, currentY + ctrlPty2, currentX + anchorPtx, currentY + anchorPty);

                        // The second control is stored in absolute coordinates, because S reflects
                        // it next.
                        lastControlX = currentX + ctrlPtx2;
                        lastControlY = currentY + ctrlPty2;
                        newX += anchorPtx;
                        newY += anchorPty;

                    } else {
                        path.cubicTo(ctrlPtx, ctrlPty, ctrlPtx2, ctrlPty2, anchorPtx, anchorPty);

                        lastControlX = ctrlPtx2;
                        lastControlY = ctrlPty2;
                        newX = anchorPtx;
                        newY = anchorPty;
                    }
                    break;
                }
                case 'Q':
                case 'q': {
                    isCubic = true;
                    final float ctrlPtx = ph.nextFloat() * scale;
                    final float ctrlPty = ph.nextFloat() * scale;

                    final float anchorPtx = ph.nextFloat() * scale;
                    final float anchorPty = ph.nextFloat() * scale;

                    if (normalizedPathSegType == 'q') {
                        // The quadratic is emitted as the equivalent cubic, with each control two
                        // thirds of the way toward the quadratic control. The quadratic control is
                        // saved for T.
                        path.cubicTo(currentX + 2f / 3f * ctrlPtx, currentY + 2f / 3f * ctrlPty, currentX + anchorPtx + 2f / 3f * (ctrlPtx - anchorPtx), currentY + anchorPty + 2f / 3f * (ctrlPty - anchorPty), currentX + anchorPtx, currentY + anchorPty);
                        lastControlX = currentX + ctrlPtx;
                        lastControlY = currentY + ctrlPty;
                        newX += anchorPtx;
                        newY += anchorPty;

                    } else {
                        // An absolute quadratic becomes a cubic with controls start + 2/3 (Q -
                        // start) and end + 2/3 (Q - end). From (0, 0) with Q (3, 3) and end (6,
                        // 0), the controls are (2, 2) and (4, 2).
                        path.cubicTo(currentX + 2f / 3f * (ctrlPtx - currentX), currentY + 2f / 3f * (ctrlPty - currentY), anchorPtx + 2f / 3f * (ctrlPtx - anchorPtx), anchorPty + 2f / 3f * (ctrlPty - anchorPty), anchorPtx, anchorPty);
                        lastControlX = ctrlPtx;
                        lastControlY = ctrlPty;
                        newX = anchorPtx;
                        newY = anchorPty;
                    }
                    break;
                }
                case 'T':
                case 't': {
                    isCubic = true;
                    final float anchorPtx = ph.nextFloat() * scale;
                    final float anchorPty = ph.nextFloat() * scale;

                    if (normalizedPathSegType == 't') {
                        newX += anchorPtx;
                        newY += anchorPty;
                    } else {
                        newX = anchorPtx;
                        newY = anchorPty;
                    }
                    // The implied quadratic control is the last control reflected about the
                    // current point. After a non-curve command lastControl equals the current
                    // point, so the reflection is the current point and the curve runs straight.
                    // The reflected point is kept for a following T.
                    lastControlX = 2 * currentX - lastControlX;
                    lastControlY = 2 * currentY - lastControlY;

                    path.cubicTo(currentX + 2f / 3f * (lastControlX - currentX), currentY + 2f / 3f * (lastControlY - currentY), newX + 2f / 3f * (lastControlX - newX), newY + 2f / 3f * (lastControlY - newY), newX, newY);
                    break;
                }
                case 'S':
                case 's': {
                    isCubic = true;

                    final float ctrlPtx = ph.nextFloat() * scale;
                    final float ctrlPty = ph.nextFloat() * scale;

                    final float anchorPtx = ph.nextFloat() * scale;
                    final float anchorPty = ph.nextFloat() * scale;

                    if (normalizedPathSegType == 's') {
                        // The first control is the previous second control reflected about the
                        // current point. For example, current (10, 0) and last control (8, 2) give
                        // (12, -2).
                        lastControlX = 2 * currentX - lastControlX;
                        lastControlY = 2 * currentY - lastControlY;

                        path.cubicTo(lastControlX, lastControlY, currentX + ctrlPtx, currentY + ctrlPty, currentX + anchorPtx, currentY + anchorPty);

                        lastControlX = currentX + ctrlPtx;
                        lastControlY = currentY + ctrlPty;
                        newX += anchorPtx;
                        newY += anchorPty;

                    } else {
                        lastControlX = 2 * currentX - lastControlX;
                        lastControlY = 2 * currentY - lastControlY;

                        path.cubicTo(lastControlX, lastControlY, ctrlPtx, ctrlPty, anchorPtx, anchorPty);

                        lastControlX = ctrlPtx;
                        lastControlY = ctrlPty;
                        newX = anchorPtx;
                        newY = anchorPty;
                    }
                    break;
                }
                case 'A':
                case 'a': {
                    final float rx = ph.nextFloat() * scale;
                    final float ry = ph.nextFloat() * scale;
                    // The angle and both flags are not scaled. A flag counts as set only when it
                    // reads exactly 1.
                    final float theta = ph.nextFloat();
                    final int largeArcFlag = (int) ph.nextFloat();
                    final int sweepArcFlag = ((int) ph.nextFloat());

                    float x = ph.nextFloat() * scale;
                    float y = ph.nextFloat() * scale;

                    if (normalizedPathSegType == 'a') {
                        // A relative end point is made absolute, because addSvgArc works only in
                        // absolute coordinates.
                        x += currentX;
                        y += currentY;
                    }

                    addSvgArc(path, currentX, currentY, x, y, rx, ry, theta, largeArcFlag == 1, sweepArcFlag == 1);

                    newX = x;
                    newY = y;
                    break;
                }
                default:
                    Log.w("SVG", "Invalid path command: " + normalizedPathSegType);
                    // Advancing here keeps the loop moving when numbers appear with no valid
                    // command before them, such as data that begins with a digit.
                    ph.advance();
                    break;
            }//end switch

            currentX = newX;
            currentY = newY;

            // After any non-curve command the last control collapses onto the new current point.
            if (!isCubic) {
                lastControlX = currentX;
                lastControlY = currentY;
            }

            ph.skipWhitespace();
        }

        return path;
    }

    /**
     * Converts an SVG endpoint arc into center form: center, start angle and extent. The arc is
     * then appended with Path.arcTo on an axis-aligned oval.
     */
    private static void addSvgArc(Path path, double lastX, double lastY, double x, double y, double rx, double ry, double theta, boolean largeArc, boolean sweep ) {

        // Half the chord from the end to the start, rotated by -theta into the ellipse's own axes,
        // gives (x1, y1).
        double dx2 = (lastX - x) / 2.0;
        double dy2 = (lastY - y) / 2.0;
        theta = Math.toRadians(theta % 360.0);

        double cosTheta = Math.cos(theta);
        double sinTheta = Math.sin(theta);

        double x1 = (cosTheta * dx2 + sinTheta * dy2);
        double y1 = (-sinTheta * dx2 + cosTheta * dy2);

        rx = Math.abs(rx);
        ry = Math.abs(ry);

        double Prx = rx * rx;
        double Pry = ry * ry;
        double Px1 = x1 * x1;
        double Py1 = y1 * y1;

        // check that radii are large enough
        double radiiCheck = Px1 / Prx + Py1 / Pry;
        // A value above 1 means the ellipse cannot reach both points, so both radii grow by its
        // square root. For a horizontal chord of 10 with rx = ry = 2.5, x1 = 5 and radiiCheck = 4,
        // so both radii double to 5.
        if (radiiCheck > 1) {
            rx = Math.sqrt(radiiCheck) * rx;
            ry = Math.sqrt(radiiCheck) * ry;
            Prx = rx * rx;
            Pry = ry * ry;
        }

        // The sign chooses between the two possible centers: one when largeArc and sweep agree,
        // the other when they differ. sq is clamped at 0 because rounding can push it slightly
        // negative when the radii were just scaled to fit.
        double sign = (largeArc == sweep) ? -1.0 : 1.0;
        double sq = ((Prx * Pry) - (Prx * Py1) - (Pry * Px1)) / ((Prx * Py1) + (Pry * Px1));
        sq = (sq < 0) ? 0 : sq;
        double coef = sign * Math.sqrt(sq);
        double cx1 = coef * ((rx * y1) / ry);
        double cy1 = coef * -((ry * x1) / rx);

        // The center found in the rotated frame is rotated back by theta and moved to the midpoint
        // of the chord.
        double sx2 = (lastX + x) / 2.0;
        double sy2 = (lastY + y) / 2.0;
        double cx = sx2 + (cosTheta * cx1 - sinTheta * cy1);
        double cy = sy2 + (sinTheta * cx1 + cosTheta * cy1);

        // u and v are the start and end points relative to the center, scaled by the radii. The
        // start angle is u's angle from the x axis. The extent is the angle from u to v, with its
        // sign taken from their cross product.
        double ux = (x1 - cx1) / rx;
        double uy = (y1 - cy1) / ry;
        double vx = (-x1 - cx1) / rx;
        double vy = (-y1 - cy1) / ry;

        double p, n;
        // Compute the angle start
        n = Math.sqrt((ux * ux) + (uy * uy));
        p = ux; // (1 * ux) + (0 * uy)
        sign = (uy < 0) ? -1.0 : 1.0;
        double angleStart = Math.toDegrees(sign * Math.acos(p / n));

        // Compute the angle extent
        n = Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
        p = ux * vx + uy * vy;
        sign = (ux * vy - uy * vx < 0) ? -1.0 : 1.0;
        double angleExtent = Math.toDegrees(sign * Math.acos(p / n));
        // The extent is made negative when sweep is false and positive when it is true. Both
        // angles are then wrapped into (-360, 360).
        if (!sweep && angleExtent > 0) {
            angleExtent -= 360.0;

        } else if (sweep && angleExtent < 0) {
            angleExtent += 360.0;
        }
        angleExtent %= 360.0;
        angleStart %= 360.0;

        // The oval is built from the center and the final radii. Passing false makes arcTo join
        // the arc to the current point with a line instead of starting a new contour.
        RectF arcRectF = new RectF((float) (cx - rx), (float) (cy - ry), (float) (cx + rx), (float) (cy + ry));
        path.arcTo(arcRectF, (float) angleStart, (float) angleExtent, false);

    }
}
