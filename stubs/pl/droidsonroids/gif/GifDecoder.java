// Stand-in for android-gif-drawable's GifDecoder (its decoder is native and does not load here): gives the GIF's size, frames and frame durations.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.io.IOException;

public class GifDecoder {
    private GifFrames frames;

    public GifDecoder(InputSource inputSource, GifOptions options) throws IOException {
        frames = GifFrames.decode(inputSource.readBytes(), options != null && options.inIsOpaque);
    }

    public int getWidth() {
        return frames.width;
    }

    public int getHeight() {
        return frames.height;
    }

    public int getNumberOfFrames() {
        return frames.pixels.length;
    }

    /**
     * Duration of the frame in milliseconds, as the GIF gives it.
     */
    public int getFrameDuration(int index) {
        return frames.durations[index];
    }

    /**
     * Writes the whole frame into the bitmap, which must be mutable and of the GIF's size.
     */
    public void seekToFrame(int index, Bitmap buffer) {
        if (buffer.getWidth() < frames.width || buffer.getHeight() < frames.height || !buffer.isMutable()) {
            throw new IllegalArgumentException("Bitmap must be mutable and at least " + frames.width + "x" + frames.height);
        }
        buffer.setPixels(frames.pixels[index], 0, frames.width, 0, 0, frames.width, frames.height);
    }

    public void recycle() {
        frames = null;
    }
}
