/*
 * Scales the drawable so it covers the padded content area with its aspect ratio kept, cropping
 * along one axis, and moves the image along that axis by a fraction of the cropped overflow. Size
 * changes, padding changes, new drawables and shift changes each refresh the cached content or
 * image size and then rebuild the image matrix. The matrix is rebuilt only once both the content
 * size and the drawable size are positive, so early calls during construction have no effect.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvenia.photolab.R;

/**
 * ImageView that scales its drawable to fill the content area keeping the image ratio
 * and shifts the overflowing part by a relative amount.
 */
public class ExtendedImageView extends ImageView {

    /**
     * Fraction of the overflow the image is moved by, where overflow is content size minus scaled
     * image size and so is negative when cropping. With content 100x100 and a scaled image
     * 200x100, 0 keeps the left edges aligned, 0.5 gives shiftX = -50 and centres it, and 1 aligns
     * the right edges.
     */
    private float relativeImageShift;
    /**
     * Drawable intrinsic size, or 0 with no drawable; a non-positive value blocks the matrix
     * update.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * View size minus padding, kept in step by onSizeChanged and the padding overrides.
     */
    private int contentWidth;
    private int contentHeight;

    public ExtendedImageView(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public ExtendedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExtendedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Without attributes the shift stays 0; the content size is still 0 here, so the setter call
     * builds no matrix yet.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.ExtendedImageView, defStyleAttr, defStyleRes);

            setRelativeImageShift(a.getFloat(0, 0f));

            // The TypedArray goes back to the pool once the single value has been read.
            a.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        boolean changed = false;

        // Each dimension is recomputed only when it changed, and the matrix is rebuilt only if one
        // did.
        if (w != oldw) {
            contentWidth = w - getPaddingLeft() - getPaddingRight();
            changed = true;
        }

        if (h != oldh) {
            contentHeight = h - getPaddingTop() - getPaddingBottom();
            changed = true;
        }

        if (changed) {
            updateImageMatrix();
        }
    }

    /**
     * Takes the new padding directly, because it is called right after super has applied it; only
     * a real change in content size rebuilds the matrix.
     */
    private void updateContentSize(int left, int top, int right, int bottom) {
        boolean changed = false;

        if (getWidth() - left - right != contentWidth) {
            contentWidth = getWidth() - left - right;
            changed = true;
        }

        if (getHeight() - top - bottom != contentHeight) {
            contentHeight = getHeight() - top - bottom;
            changed = true;
        }

        if (changed) {
            updateImageMatrix();
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        updateContentSize(left, top, right, bottom);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        // Start and end are used as the horizontal pair; only their sum affects the content width.
        updateContentSize(start, top, end, bottom);
    }

    public float getRelativeImageShift() {
        return relativeImageShift;
    }

    public void setRelativeImageShift(float relativeImageShift) {
        this.relativeImageShift = relativeImageShift;
        updateImageMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The size is read after super so getDrawable returns the new drawable; each setImage
        // override follows this order.
        updateImageSize();
        updateImageMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateImageSize();
        updateImageMatrix();
    }

    @Override
    public void setImageIcon(Icon icon) {
        super.setImageIcon(icon);
        updateImageSize();
        updateImageMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateImageSize();
        updateImageMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateImageSize();
        updateImageMatrix();
    }

    private void updateImageSize() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            imageWidth = 0;
            imageHeight = 0;
        } else {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
    }

    private void updateImageMatrix() {
        if (contentWidth <= 0 || contentHeight <= 0
                || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        float scale;
        float shiftX = 0f;
        float shiftY = 0f;

        // Compares aspect ratios by cross multiplication, avoiding division. Image 400x200 in
        // content 100x100 gives 40000 > 20000, so scale = 0.5, the scaled width is 200 and shiftX
        // = -100 × shift.
        if (imageWidth * contentHeight > contentWidth * imageHeight) { // Fit height
            scale = (float)contentHeight/imageHeight;
            shiftX = (contentWidth - imageWidth*scale)*relativeImageShift;
        } else { // Fit width
            scale = (float)contentWidth/imageWidth;
            shiftY = (contentHeight - imageHeight*scale)*relativeImageShift;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The translation is rounded to whole pixels after scaling.
        matrix.postTranslate(Math.round(shiftX), Math.round(shiftY));
        setImageMatrix(matrix);
    }
}
