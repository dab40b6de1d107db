/*
 * Draws a filled circle face with two ring eyes and a smile arc, centred in the smaller side of
 * its bounds. While started, each draw rotates the arc by the time since start and then asks to be
 * drawn again, so the animation runs for as long as the drawable is drawn. stop returns the arc to
 * its resting angle.
 */
package com.norvenia.emoselfie.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The animated logo of the processing screen: a face whose smile turns around it while running.
 */
public class LogoDrawable extends Drawable implements Animatable {
    /**
     * Milliseconds for one full turn of the smile.
     */
    private static final long PERIOD = 1200;

    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private boolean running;
    private long startTime;

    public LogoDrawable() {
        facePaint.setColor(0xFFFFC107);
        linePaint.setColor(0xFF5D4037);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        // Bounds that are empty or zero-sized draw nothing. Because this return comes before
        // invalidateSelf, it also ends the redraw loop until the next invalidation.
        if (size <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float radius = size / 2;
        canvas.drawCircle(cx, cy, radius, facePaint);

        // Stroke width and eye radius scale with size. At 160 px both are 10 px, and the eyes sit
        // 26.7 px left and right of centre and 20 px above it.
        linePaint.setStrokeWidth(size / 16);
        float eye = size / 16;
        canvas.drawCircle(cx - radius / 3, cy - radius / 4, eye, linePaint);
        canvas.drawCircle(cx + radius / 3, cy - radius / 4, eye, linePaint);

        // Elapsed time modulo the period becomes degrees: 300 ms after start gives 90. When
        // stopped the angle is 0.
        float turn = running ? ((SystemClock.uptimeMillis() - startTime) % PERIOD) * 360f / PERIOD : 0;
        arc.set(cx - radius * 0.6f, cy - radius * 0.6f, cx + radius * 0.6f, cy + radius * 0.6f);
        // Sweeps 120 degrees starting at 30 degrees plus the turn. Canvas angles run clockwise
        // from the right, so at rest the arc covers the lower part of the face.
        canvas.drawArc(arc, 30 + turn, 120, false, linePaint);

        if (running) {
            invalidateSelf();
        }
    }

    @Override
    public void start() {
        // A second start keeps the first start time, so the rotation does not jump.
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        facePaint.setAlpha(alpha);
        linePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        facePaint.setColorFilter(colorFilter);
        linePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
