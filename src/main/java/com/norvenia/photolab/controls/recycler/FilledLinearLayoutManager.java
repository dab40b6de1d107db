package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

/**
 * Horizontal layout manager. When every item fits into the width minus one divider at each end, it
 * lays the items out itself, spreads the leftover space and disables scrolling. Otherwise it falls
 * back to the normal scrolling LinearLayoutManager layout.
 */
public class FilledLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = Utils.getClassTag(FilledLinearLayoutManager.class);

    private final int dividerSize;
    private final boolean isTablet;
    private final int minItemWidth;
    private boolean fitsWithoutScrolling = false;

    /**
     * Scratch state for a single onLayoutChildren call; the finally block always clears it.
     */
    private final SparseArray<View> attachedViewsByPosition = new SparseArray<>();
    private final SparseArray<View> recycledViews = new SparseArray<>();
    private final ArrayList<Integer> itemWidths = new ArrayList<>();
    private Rect decorationInsets = new Rect();

    public FilledLinearLayoutManager(Context context) {
        super(context, HORIZONTAL, false);

        Resources res = context.getResources();
        dividerSize = res.getDimensionPixelSize(R.dimen.postprocessing_tab_item_horizontal_divider);
        isTablet = res.getBoolean(R.bool.tablet);
        minItemWidth = res.getDimensionPixelSize(R.dimen.postprocessing_tab_min_width);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int itemCount = state.getItemCount();
        // With no items, all children are removed and the custom pass is skipped.
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }

        try {
            // collect all views currently attached to RecyclerView by their position
            int viewCount = getChildCount();
            View child;
            int pos;
            for (int i = 0; i < viewCount; ++i) {
                child = getChildAt(i);
                pos = getPosition(child);
                attachedViewsByPosition.put(pos, child);
            }

            View view;

            // Example: width 1000 and dividerSize 20 give 960 px for items.
            final int availableSpace = getWidth() - (dividerSize << 1);
            final int h = getHeight();
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(availableSpace, View.MeasureSpec.AT_MOST);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);

            // Starts at minItemWidth, so the equal-width check never uses a width below that
            // minimum.
            int maxItemWidth = minItemWidth;
            // Measuring stops once the running sum reaches availableSpace, so on overflow not
            // every position is measured.
            int childAccumWidth = 0;
            int w;
            // measure child views one by one
            // while childAccumWidth is less than the available width
            for (pos = 0; pos < itemCount && childAccumWidth < availableSpace; pos++) {
                view = attachedViewsByPosition.get(pos);
                if (view == null) {
                    // get a new or recycled view for this position from the recycler
                    view = recycler.getViewForPosition(pos);

                    // remember the views that are not attached yet
                    recycledViews.put(pos, view);
                }

                // reset the minimum width so that the view is measured by its content
                if (view.getMinimumWidth() != 0)
                    view.setMinimumWidth(0);

                // AT_MOST specs make the width content-based, capped by availableSpace minus
                // margins and decoration insets.
                measureChildWithSpecs(view, widthSpec, heightSpec);

                // The decorated width includes item decoration insets, so decoration spacing
                // counts toward the fit check.
                w = getDecoratedMeasuredWidth(view);

                itemWidths.add(w);
                childAccumWidth += w;
                if (w > maxItemWidth) {
                    maxItemWidth = w;
                }
            }

            // An exact fit counts as fitting. This flag also switches off scrolling in
            // canScrollHorizontally and canScrollVertically.
            fitsWithoutScrolling = (pos == itemCount && childAccumWidth <= availableSpace);

            if (fitsWithoutScrolling) {
                // Tablet-only equal-width mode applies when every item, widened to the widest
                // measured width, still fits.
                if (isTablet && Math.max(maxItemWidth, minItemWidth) * itemCount <= availableSpace) {
                    // equal width items, the extra space is shared between both ends
                    int extraSpace = availableSpace - (maxItemWidth * itemCount);
                    // Example: 960 px and 4 items at most 200 wide leave extraSpace = 160, so the first
                    // item starts at 80 + dividerSize.
                    int offset = (extraSpace >> 1) + dividerSize;
                    int decoratedMeasuredHeight;
                    for (int i = 0; i < itemCount; i++) {
                        view = attachedViewsByPosition.get(i);
                        if (view == null) {
                            view = recycledViews.get(i);

                            // add view to ViewGroup
                            addView(view, i);
                        } else {
                            // Reused views are removed from the map, so only stale ones remain for
                            // the detach pass below.
                            attachedViewsByPosition.remove(i);
                        }

                        decoratedMeasuredHeight = getDecoratedMeasuredHeight(view);
                        layoutDecorated(
                                view,
                                offset,
                                0,
                                (offset += maxItemWidth) - 1,
                                decoratedMeasuredHeight);
                    }
                } else {
                    // there are some extra space
                    // which should be shared among all the child views and Recycler view start/end bounds
                    // since we don't any more context, we assume that the extra space will be shared
                    // as a common space size between Recycler view start-end bounds and between every two child views
                    int space = (availableSpace - childAccumWidth) / ((itemCount + 1) << 1);
                    // space is half a gap. Each item gets a slot of its width plus 2 * space, laid
                    // out at full slot width. Example: 960 px, 800 px of items, 3 items: 160 / 8 =
                    // 20, giving slots of w + 40 and 20 px at each end. Integer division drops the
                    // remainder.
                    int offset = dividerSize + space;
                    int decoratedMeasuredHeight;
                    for (int i = 0; i < itemCount; i++) {
                        // first try to retrieve from attached views and if not found try from recycled container
                        view = attachedViewsByPosition.get(i);
                        if (view == null) {
                            view = recycledViews.get(i);

                            // add view to ViewGroup
                            addView(view);
                        } else {
                            attachedViewsByPosition.remove(i);
                        }

                        decoratedMeasuredHeight = getDecoratedMeasuredHeight(view);
                        layoutDecorated(
                                view,
                                offset,
                                0,
                                (offset += (itemWidths.get(i) + (space << 1))) - 1,
                                decoratedMeasuredHeight);
                    }
                }

                // detach the previously attached views that were not laid out again
                for (int i = attachedViewsByPosition.size() - 1; i >= 0; i--) {
                    detachView(attachedViewsByPosition.valueAt(i));
                }
                return;
            } else {
                // remove and recycle the views taken from the recycler
                for (int i = recycledViews.size() - 1; i >= 0; i--) {
                    // On overflow, views taken from the recycler but never added are handed back
                    // before the default layout runs.
                    removeAndRecycleView(recycledViews.valueAt(i), recycler);
                }
            }
        }catch (Throwable e) {
            // Any failure falls through to the default layout below; the finally block still
            // clears the scratch state.
            e.printStackTrace();
        } finally {
            attachedViewsByPosition.clear();
            recycledViews.clear();
            itemWidths.clear();
        }

        // fall back to the default linear layout
        super.onLayoutChildren(recycler, state);
    }

    /**
     * Measures with caller-given specs, first taking the margins and decoration insets off the
     * available size.
     */
    private void measureChildWithSpecs(View child, int widthSpec, int heightSpec) {
        calculateItemDecorationsForChild(child, decorationInsets);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

        int widthStartUsed = lp.leftMargin + decorationInsets.left;
        int widthEndUsed = lp.rightMargin + decorationInsets.right;
        widthSpec = subtractPadding(widthSpec, widthStartUsed, widthEndUsed);

        int heightStartUsed = lp.topMargin + decorationInsets.top;
        int heightEndUsed = lp.bottomMargin + decorationInsets.bottom;
        heightSpec = subtractPadding(heightSpec, heightStartUsed, heightEndUsed);

        child.measure(widthSpec, heightSpec);
    }

    private int subtractPadding(int measureSpec, int startPadding, int endPadding) {
        // UNSPECIFIED specs carry no size limit, so they pass through unchanged.
        if (startPadding != 0 || endPadding != 0) {
            int mode = View.MeasureSpec.getMode(measureSpec);
            if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
                int measureSize = View.MeasureSpec.getSize(measureSpec) - startPadding - endPadding;
                return View.MeasureSpec.makeMeasureSpec(measureSize, mode);
            }
        }
        return measureSpec;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Content that fits disables scrolling in both directions.
        return !fitsWithoutScrolling && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return !fitsWithoutScrolling && super.canScrollVertically();
    }
}
