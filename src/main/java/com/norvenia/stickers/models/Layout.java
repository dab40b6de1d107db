package com.norvenia.stickers.models;

/**
 * The output size of a render (and its frame rate for animated output), with the clip params of
 * the collage cells.
 */
public class Layout {
    public static final Layout DEFAULT = new Layout(1024, 1024, 0);

    private final Size size;
    private final int fps;
    private ClipParams clipParams = new ClipParams();

    public Layout(int width, int height, int fps) {
        this.size = new Size(width, height);
        this.fps = fps;
    }

    public Size getSize() {
        return size;
    }

    public int getFps() {
        return fps;
    }

    public ClipParams getClipParams() {
        return clipParams;
    }

    public void setClipParams(ClipParams clipParams) {
        this.clipParams = clipParams;
    }
}
