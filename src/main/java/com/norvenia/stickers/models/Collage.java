/*
 * Plain state holder for one collage item (source URI, layout, frame, opacity, scale, bounds and
 * revision), read and written through simple accessors.
 */
package com.norvenia.stickers.models;

import android.graphics.RectF;
import android.net.Uri;

import com.norvenia.stickers.frames.CollageFrame;

public class Collage {

    private static final RectF UNIT_BOUNDS = new RectF(0f, 0f, 1f, 1f);

    protected Uri uri;
    protected Layout layout;
    protected int index = -1;
    protected double offsetX = 0.0;
    protected double offsetY = 0.0;
    protected RectF bounds;
    protected float scale;
    protected String name;
    protected long revision;
    protected float opacity;
    protected CollageFrame frame;

    public Layout getLayout() {
        return layout;
    }
    public void setLayout(Layout layout) {
        this.layout = layout;
    }
    public RectF getBounds() {
        return bounds;
    }
    public float getScale() {
        return scale;
    }
    public Uri getUri() {
        return uri;
    }
    public void setUri(Uri uri) {
        this.uri = uri;
    }
    public void setName(String name) {
        this.name = name;
    }
    public long getRevision() {
        return revision;
    }
    public void setRevision(long revision) {
        this.revision = revision;
    }
    /**
     * A revision of 0 is never increased, so 0 stays 0 while any other value counts up; for
     * example, 5 becomes 6.
     */
    public void incrementRevision() {
        if (revision != 0L) {
            ++revision;
        }
    }

    public float getOpacity() {
        return opacity;
    }
    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
    public CollageFrame getFrame() {
        return frame;
    }
    public void setFrame(CollageFrame frame) {
        this.frame = frame;
    }
}
