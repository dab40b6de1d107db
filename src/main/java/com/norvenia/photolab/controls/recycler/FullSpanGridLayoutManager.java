package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;

import java.util.TreeMap;

/**
 * Grid whose listed positions take the whole row. A listed position may carry its own item
 * offsets; the spacing decorations use them instead of computing their own.
 */
public class FullSpanGridLayoutManager extends GridLayoutManager {

    private final TreeMap<Integer, Rect> fullSpanPositions = new TreeMap<>();

    public FullSpanGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isFullSpan(position) ? getSpanCount() : 1;
            }
        });
    }

    public void clearFullSpanPositions() {
        fullSpanPositions.clear();
        getSpanSizeLookup().invalidateSpanIndexCache();
    }

    public void addFullSpanPosition(int position) {
        fullSpanPositions.put(position, null);
        getSpanSizeLookup().invalidateSpanIndexCache();
    }

    public boolean isFullSpan(int position) {
        return fullSpanPositions.containsKey(position);
    }

    /**
     * Offsets given for a full-span position, or null when the decoration computes them.
     */
    public Rect getFullSpanItemOffsets(int position) {
        return fullSpanPositions.get(position);
    }

    public Iterable<Integer> getFullSpanPositions() {
        return fullSpanPositions.keySet();
    }
}
