/*
 * Frame layout that holds its box at a width-to-height ratio, either by remeasuring to an exact
 * size or, in ratio-padding mode, by keeping the measured size and adding padding until the
 * remaining area has that ratio. Attributes and setters set the ratio, the side to keep and the
 * mode, and each change requests a new layout. A ratio of 0 leaves measuring to the parent class
 * unchanged.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.IntDef;
import android.util.AttributeSet;

import com.norvenia.photolab.R;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.utils.Utils;

public class ProportionalFrameLayout extends StatedFrameLayout {

    public static final String TAG = Utils.getClassTag(ProportionalFrameLayout.class);

    /**
     * Width divided by height; 0 turns the ratio handling off.
     */
    private float ratio = 0f;
    private int basicSide = Side.AUTO;
    /**
     * Padding computed in ratio-padding mode and reapplied at each measure; it starts at zero.
     */
    private final Rect paddingRect = new Rect();
    private boolean ratioPadding = false;

    @IntDef({Side.AUTO, Side.WIDTH, Side.HEIGHT})
    @interface Side {
        int AUTO = 0;
        int WIDTH = 1;
        int HEIGHT = 2;
    }

    public ProportionalFrameLayout(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
       if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProportionalFrameLayout, defStyleAttr, defStyleRes);
            // Attribute indexes are 1 for the basic side, 0 for the ratio and 2 for the padding
            // mode.
            setBasicSide(a.getInt(1, 0));
            setRatio(a.getFloat(0, 0f));
            setRatioPadding(a.getBoolean(2, false));
            a.recycle();
       }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if(ratioPadding) {
            // In ratio-padding mode any padding other than the stored one is replaced before
            // measuring, so padding from elsewhere is overwritten, starting with zero.
            if(this.getPaddingLeft() != paddingRect.left ||
                    this.getPaddingTop() != paddingRect.top ||
                    this.getPaddingRight() != paddingRect.right ||
                    this.getPaddingBottom() != paddingRect.bottom) {
                setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(ratio != 0f) {
            int width = this.getMeasuredWidth();
            int height = this.getMeasuredHeight();
            // At least one side must be positive for the ratio to be applied.
            if(width > 0 || height > 0) {
                if(ratioPadding) {
                    // Tests whether the padded area already has the ratio within 0.01 px, so a
                    // stable layout does not keep changing padding.
                    if (Math.abs(width - paddingRect.left - paddingRect.right
                            - (height - paddingRect.top - paddingRect.bottom) * ratio) > 0.01) {
                        // Wider than the ratio means horizontal padding. For 300x100 at ratio 2,
                        // xDelta = 100, giving left 50 and right 50.
                        if ((float) width / (float) height > ratio) {
                            float xDelta = width - height * ratio;
                            paddingRect.right = paddingRect.left = Math.round(xDelta / 2);
                            // Right takes the remainder so both sides add up to the rounded delta:
                            // xDelta 101 gives left 51 and right 50.
                            paddingRect.right = Math.round(xDelta) - paddingRect.left;
                            paddingRect.top = paddingRect.bottom = 0;
                        } else {
                            paddingRect.left = paddingRect.right = 0;
                            float yDelta = height - (float) width / ratio;
                            paddingRect.bottom = paddingRect.top = Math.round(yDelta / 2);
                            paddingRect.bottom = Math.round(yDelta) - paddingRect.top;
                        }
                        setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
                        // Measures again so children are measured inside the new padding.
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (Math.abs(width - height * ratio) > 0.01) {
                    int smartWidth, smartHeight;
                    switch (basicSide) {
                        // HEIGHT keeps the measured height and truncates the derived width; WIDTH
                        // does the reverse.
                        case Side.HEIGHT:
                            smartHeight = height;
                            smartWidth = (int)(smartHeight * ratio);
                            break;
                        case Side.WIDTH:
                            smartWidth = width;
                            smartHeight = (int)(smartWidth / ratio);
                            break;
                        // AUTO shrinks the longer side: 300x100 at ratio 2 becomes 200x100, and
                        // 100x100 becomes 100x50.
                        case Side.AUTO:
                        default:
                            if ((float) width / (float) height > ratio) {
                                smartHeight = height;
                                smartWidth = Math.round(smartHeight * ratio);
                            } else {
                                smartWidth = width;
                                smartHeight = Math.round(smartWidth / ratio);
                            }
                    }

                    // EXACTLY specs force the corrected size on this view and its children.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(smartWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(smartHeight, MeasureSpec.EXACTLY));
                }
            }
        }
    }

    @Side
    public float getBasicSide() {
        return basicSide;
    }

    /**
     * Values other than the three Side constants fall back to AUTO.
     */
    public void setBasicSide(@Side final int basicSide) {
        int smartVal;
        smartVal = basicSide == Side.HEIGHT || basicSide == Side.WIDTH || basicSide == Side.AUTO ?
                basicSide : Side.AUTO;
        if(this.basicSide != smartVal) {
            this.basicSide = smartVal;
            requestLayout();
            invalidate();
        }
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(final float ratio) {
        // An unchanged value triggers no layout pass; the other setters behave the same way.
        if(this.ratio != ratio) {
            this.ratio = ratio;
            requestLayout();
            invalidate();
        }
    }

    public void setRatioPadding(final boolean ratioPadding) {
        if(this.ratioPadding != ratioPadding) {
            this.ratioPadding = ratioPadding;
            requestLayout();
            invalidate();
        }
    }
}
