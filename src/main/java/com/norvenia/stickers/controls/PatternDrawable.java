/*
 * Wraps a tile drawable under a name. It sizes the tile to this drawable's bounds and passes draw,
 * alpha, colour filter and opacity straight through to it.
 */
package com.norvenia.stickers.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A background pattern: a tiled drawable that fills its bounds, named after its resource so the
 * background can be saved as "patterns://name".
 */
public class PatternDrawable extends Drawable {
    private final String name;
    private final Drawable tile;

    public PatternDrawable(String name, Drawable tile) {
        this.name = name;
        this.tile = tile;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The tile draws only within its own bounds, so they are made to follow every bounds
        // change.
        tile.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        tile.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        tile.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        tile.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return tile.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        // Once bounds are set, their width is the intrinsic size. While the width is zero it falls
        // back to the tile's own width, so empty bounds and a 64 px tile report 64.
        return getBounds().width() > 0 ? getBounds().width() : tile.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBounds().height() > 0 ? getBounds().height() : tile.getIntrinsicHeight();
    }
}
