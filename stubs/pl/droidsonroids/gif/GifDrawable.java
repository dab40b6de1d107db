// Stand-in for android-gif-drawable's GifDrawable (its decoder is native and does not load here): draws the GIF's frames and animates them by their delays.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;

public class GifDrawable extends Drawable implements Animatable {
    /**
     * Frames shorter than this (GIFs often say 0) are shown this long, as browsers do.
     */
    private static final int MIN_FRAME_DURATION_MS = 20;

    private GifFrames frames;
    private final Bitmap buffer;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private int currentFrame;
    private boolean running;
    private boolean scheduled;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            if (!running || frames == null) {
                return;
            }
            showFrame((currentFrame + 1) % frames.pixels.length);
            scheduleNextFrame();
        }
    };

    /**
     * Decodes the whole GIF; animation starts at once, as with the library.
     */
    public GifDrawable(byte[] bytes) throws IOException {
        frames = GifFrames.decode(bytes, false);
        buffer = Bitmap.createBitmap(frames.width, frames.height, Bitmap.Config.ARGB_8888);
        showFrame(0);
        start();
    }

    private void showFrame(int index) {
        currentFrame = index;
        buffer.setPixels(frames.pixels[index], 0, frames.width, 0, 0, frames.width, frames.height);
        invalidateSelf();
    }

    /**
     * The next frame is timed through the callback (the view); without one yet, draw() times it
     * once a view shows the drawable.
     */
    private void scheduleNextFrame() {
        unscheduleSelf(nextFrame);
        scheduled = false;
        if (running && frames != null && frames.pixels.length > 1 && getCallback() != null) {
            int duration = Math.max(frames.durations[currentFrame], MIN_FRAME_DURATION_MS);
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + duration);
            scheduled = true;
        }
    }

    @Override
    public void start() {
        if (frames == null) {
            return;
        }
        running = true;
        scheduleNextFrame();
    }

    @Override
    public void stop() {
        running = false;
        scheduled = false;
        unscheduleSelf(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Visible starts the animation (from the first frame when restart is true); hidden stops it.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            if (restart && frames != null) {
                showFrame(0);
            }
            start();
        } else {
            stop();
        }
        return changed;
    }

    /**
     * Frees the frames; the drawable draws nothing afterwards.
     */
    public void recycle() {
        stop();
        frames = null;
        buffer.recycle();
    }

    /**
     * Bytes of pixel memory held: the decoded frames and the frame on show.
     */
    public long getAllocationByteCount() {
        if (frames == null) {
            return 0;
        }
        return 4L * frames.width * frames.height * (frames.pixels.length + 1);
    }

    @Override
    public void draw(Canvas canvas) {
        if (frames != null) {
            canvas.drawBitmap(buffer, null, getBounds(), paint);
            if (running && !scheduled) {
                scheduleNextFrame();
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return buffer.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return buffer.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
