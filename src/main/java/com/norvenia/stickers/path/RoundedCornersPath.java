/*
 * Builds an Android Path whose corners between segments are replaced by cubic curves of a set
 * radius, and also passes each point to an optional PolygonSupport. Before each drawing call the
 * caller passes the current point through setPoints, as SVGPathParser does for every command. Each
 * lineTo stops short of its target and leaves a curve pending. The next segment, or close, emits
 * that curve, so a corner is rounded only once the outgoing direction is known. With radius 0
 * every call goes straight to Path.
 */
package com.norvenia.stickers.path;

import android.graphics.Path;
import android.graphics.PointF;

import com.norvenia.stickers.models.PolygonSupport;
import com.norvenia.stickers.utils.Utils;

public class RoundedCornersPath extends Path {
	private float radius = 0.0f;
	private PointF prevPoint = new PointF();
	private PointF nextPoint = new PointF();
	private PointF cornerPoint = new PointF();
	private float currentX = 0.0f;
	private float currentY = 0.0f;
	private float lastX = 0.0f;
	private float lastY = 0.0f;
	/**
	 * hasPendingCurve means a rounded corner still needs its end point; hasPendingMove means a
	 * moveTo start has not yet been shifted along the first segment.
	 */
	boolean hasPendingCurve = false;
	boolean hasPendingMove = false;
	/**
	 * Shifted start of the current subpath, which close curves back into.
	 */
	PointF startPoint = null;
	private PolygonSupport polygonSupport;
	float ctrlX1;
	float ctrlY1;
	float ctrlX2;
	float ctrlY2;

	public RoundedCornersPath(PolygonSupport polygonSupport) {
		this.polygonSupport = polygonSupport;
	}

	public void setRadius(final float radius) {
		this.radius = radius;
	}

	/**
	 * Must run before each drawing call: currentX/currentY are the point the next segment starts
	 * from, which is also the corner being rounded.
	 */
	public void setPoints(float currentX, float currentY, float lastX, float lastY) {
		this.currentX = currentX;
		this.currentY = currentY;
		this.lastX = lastX;
		this.lastY = lastY;
	}

	private void setControlPoints(float ctrlX1, float ctrlY1, float ctrlX2, float ctrlY2) {
		this.ctrlX1 = ctrlX1;
		this.ctrlY1 = ctrlY1;
		this.ctrlX2 = ctrlX2;
		this.ctrlY2 = ctrlY2;
		hasPendingCurve = true;
	}

	public void finishCurve() {
		finishSegment(currentX, currentY);
	}

	/**
	 * Settles pending work using (x, y) as the outgoing direction. The point used is the one
	 * Utils.movePointToward derives from the current point toward (x, y) with radius. A pending
	 * move becomes a moveTo to that point, and a pending corner curve ends there, bending from the
	 * incoming line into the outgoing one.
	 */
	public void finishSegment(float x, float y) {
		if (radius == 0)
			return;
		if (hasPendingMove) {
			prevPoint.set(currentX, currentY);
			nextPoint.set(x, y);
			Utils.movePointToward(prevPoint, nextPoint, radius, cornerPoint);
			startPoint = new PointF(cornerPoint.x, cornerPoint.y);
			super.moveTo(cornerPoint.x,cornerPoint.y);
			hasPendingMove = false;
		}
		if (hasPendingCurve) {
			prevPoint.set(currentX, currentY);
			nextPoint.set(x, y);
			Utils.movePointToward(prevPoint, nextPoint, radius, cornerPoint);
			super.cubicTo(
					ctrlX1, ctrlY1, ctrlX2, ctrlY2,
					cornerPoint.x, cornerPoint.y);
			hasPendingCurve = false;
		}
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		if (polygonSupport != null)
			polygonSupport.addQuad(currentX, currentY, x1, y1, x2, y2, x3, y3);
		if (radius == 0) {
			super.cubicTo(x1, y1, x2, y2, x3, y3);
		} else {
			// A curve has no straight run to shorten, so the pending corner ends toward the first
			// control point and the cubic is drawn in full.
			finishSegment(x1, y1);
			super.cubicTo(x1, y1, x2, y2, x3, y3);
		}
	}

	@Override
	public void lineTo(float x, float y) {
		if (polygonSupport != null)
			polygonSupport.addPoint(x, y);
		if (radius == 0) {
			super.lineTo(x, y);
		} else {
			finishSegment(x, y);
			// The line ends short of (x, y), measured from the target back toward the previous
			// point. The recorded curve uses that end and the true corner (x, y) as its controls.
			prevPoint.set(currentX, currentY);
			nextPoint.set(x, y);
			Utils.movePointToward(nextPoint, prevPoint, radius, cornerPoint);
			super.lineTo(cornerPoint.x, cornerPoint.y);
			setControlPoints(cornerPoint.x, cornerPoint.y, x, y);
		}
	}

	@Override
	public void rLineTo(float dx, float dy) {
		// The relative target is resolved against currentX/currentY from setPoints, not against
		// the Path's own position.
		lineTo(currentX + dx, currentY + dy);
	}

	@Override
	public void moveTo(float x, float y) {
		if (polygonSupport != null)
			polygonSupport.appendPoint(x, y);
		hasPendingMove = true;
		super.moveTo(x, y);
	}

	@Override
	public void rMoveTo(float dx, float dy) {
		hasPendingMove = true;
		super.rMoveTo(dx, dy);
	}

	@Override
	public void close() {
		if (polygonSupport != null)
			polygonSupport.closePolygon();
		// The last corner curves into the shifted start rather than the original one.
		if (startPoint != null && hasPendingCurve)
			super.cubicTo(
					ctrlX1, ctrlY1, ctrlX2, ctrlY2,
					startPoint.x, startPoint.y);
		currentX = 0.0f;
		currentY = 0.0f;
		hasPendingCurve = false;
		hasPendingMove = false;
		startPoint = null;
		super.close();
	}
}
