package com.norvenia.stickers.models;

/**
 * The output size of a render, with the clip params of the collage cells. The frame rate that
 * callers give is not read by the render.
 */
public class Layout {
    public static final Layout DEFAULT = new Layout(1024, 1024, 0);

    private final Size size;
    private ClipParams clipParams = new ClipParams();

    public Layout(int width, int height, int fps) {
        this.size = new Size(width, height);
    }

    public Size getSize() {
        return size;
    }

    public ClipParams getClipParams() {
        return clipParams;
    }

    public void setClipParams(ClipParams clipParams) {
        this.clipParams = clipParams;
    }
}
