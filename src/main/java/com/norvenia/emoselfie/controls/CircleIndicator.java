/*
 * Draws one dot for each page of the attached ViewPager, in a row centred in the view, and redraws
 * whenever a page is selected so the current page's dot uses the selected paint. With no pager or
 * no adapter the count is 0 and nothing is drawn.
 */
package com.norvenia.emoselfie.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots of a ViewPager: one dot per page, the current one filled.
 */
public class CircleIndicator extends View {
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int current;

    /**
     * Held in a field so that setViewPager can remove this same listener from a previous pager.
     * Each selection stores the position and redraws.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            current = position;
            invalidate();
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dot radius is 4 dp converted to pixels; at density 2 this is 8 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        selectedPaint.setColor(0xFFFFFFFF);
        normalPaint.setColor(0x80FFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(pageChangeListener);
        invalidate();
    }

    private int getCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count <= 0) {
            return;
        }
        float step = radius * 4;
        // Dot centres are one step apart and the row is centred. For a width of 200 px, radius 4
        // (step 16) and 3 pages, x starts at 100 - 16 = 84, giving dots at 84, 100 and 116.
        float x = getWidth() / 2f - step * (count - 1) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + step * i, y, radius, i == current ? selectedPaint : normalPaint);
        }
    }
}
