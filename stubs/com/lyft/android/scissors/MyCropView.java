// Stand-in for the crop view built on scissors (com.lyft:scissors is not served here): shows the photo under a viewport of a given ratio, moved and zoomed by touch, rotated and flipped, and gives the crop state.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.norvenia.photolab.models.CropNRotateModel;

/**
 * The crop is kept as a rectangle in 0..1 of the photo as shown, that is after the rotation
 * (clockwise degrees) and then the flip (bit 1 horizontal, bit 2 vertical). The photo always
 * covers the viewport, from just covering it up to MAX_ZOOM times closer.
 */
public class MyCropView extends View {
    private static final int FLIP_HORIZONTAL = 1;
    private static final int FLIP_VERTICAL = 2;
    private static final float MAX_ZOOM = 4f;
    private static final int MAX_IMAGE_SIZE = 2048;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Path dimPath = new Path();
    private final RectF viewport = new RectF();
    private final RectF imageRect = new RectF();
    private final ScaleGestureDetector scaleDetector;

    private RequestListener<Uri, Bitmap> requestListener;
    private SimpleTarget<Bitmap> target;
    private Bitmap bitmap;
    private float viewportRatio;
    private RectF crop = new RectF(0, 0, 1, 1);
    private int rotation;
    private int flip;
    private Integer faceIndex;
    private float lastX;
    private float lastY;

    public MyCropView(Context context) {
        this(context, null);
    }

    public MyCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setRequestListener(RequestListener<Uri, Bitmap> requestListener) {
        this.requestListener = requestListener;
    }

    /**
     * Shows the model's photo with its crop state; the photo loads through Glide and the request
     * listener hears of it. A cached bitmap from the state is shown until then. While the screen's
     * enter transition waits for it, the load goes first.
     */
    public void setImage(CropNRotateModel model, boolean transitionPostponed) {
        CropNRotateModel.CropState state = model.cropState != null ? model.cropState : new CropNRotateModel.CropState();
        crop = state.crop != null ? new RectF(state.crop) : new RectF(0, 0, 1, 1);
        rotation = state.rotation;
        flip = state.flip;
        faceIndex = state.faceIndex;
        viewportRatio = state.aspectRatio;
        bitmap = state.cache;
        updateLayout();

        if (target != null) {
            Glide.clear(target);
        }
        target = new SimpleTarget<Bitmap>(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                bitmap = resource;
                updateLayout();
            }
        };
        Glide.with(getContext())
                .load(model.uriPair.localUri)
                .asBitmap()
                .priority(transitionPostponed ? Priority.IMMEDIATE : Priority.NORMAL)
                .listener(requestListener)
                .into(target);
    }

    public boolean isImageLoaded() {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Width to height of the viewport; 0 or less takes the photo's own, as shown.
     */
    public void setViewportRatio(float ratio) {
        viewportRatio = ratio;
        updateLayout();
    }

    /**
     * Turns the photo clockwise by a multiple of 90 degrees, keeping the same part of it.
     */
    public void rotate(int degrees) {
        int turns = ((degrees / 90) % 4 + 4) % 4;
        for (int i = 0; i < turns; i++) {
            crop.set(1 - crop.bottom, crop.left, 1 - crop.top, crop.right);
            // A quarter turn after a flip is the other flip after the quarter turn.
            flip = ((flip & FLIP_HORIZONTAL) << 1) | ((flip & FLIP_VERTICAL) >> 1);
        }
        rotation = (rotation + turns * 90) % 360;
        updateLayout();
    }

    public void flipHorizontal() {
        crop.set(1 - crop.right, crop.top, 1 - crop.left, crop.bottom);
        flip ^= FLIP_HORIZONTAL;
        updateLayout();
    }

    public void flipVertical() {
        crop.set(crop.left, 1 - crop.bottom, crop.right, 1 - crop.top);
        flip ^= FLIP_VERTICAL;
        updateLayout();
    }

    /**
     * A new state with the crop, rotation and flip on screen, the viewport ratio, the model's
     * face, and the photo as cache.
     */
    public CropNRotateModel.CropState getCropState() {
        CropNRotateModel.CropState result = new CropNRotateModel.CropState();
        result.crop = new RectF(crop);
        result.rotation = rotation;
        result.flip = flip;
        result.faceIndex = faceIndex;
        result.aspectRatio = viewportRatio;
        result.cache = bitmap;
        return result;
    }

    private boolean isTurned() {
        return rotation % 180 != 0;
    }

    private float shownWidth() {
        return isTurned() ? bitmap.getHeight() : bitmap.getWidth();
    }

    private float shownHeight() {
        return isTurned() ? bitmap.getWidth() : bitmap.getHeight();
    }

    /**
     * Fits the viewport in the view and places the photo so that the crop fills it as far as the
     * zoom limits allow, centred on the crop.
     */
    private void updateLayout() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (!isImageLoaded() || w <= 0 || h <= 0) {
            invalidate();
            return;
        }
        float dw = shownWidth();
        float dh = shownHeight();
        float ratio = viewportRatio > 0 ? viewportRatio : dw / dh;
        float vw = Math.min(w, h * ratio);
        float vh = vw / ratio;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        viewport.set(cx - vw / 2, cy - vh / 2, cx + vw / 2, cy + vh / 2);

        float scale = Math.min(vw / (crop.width() * dw), vh / (crop.height() * dh));
        float left = viewport.centerX() - crop.centerX() * dw * clampScale(scale);
        float top = viewport.centerY() - crop.centerY() * dh * clampScale(scale);
        placeImage(clampScale(scale), left, top);
    }

    private float clampScale(float scale) {
        float min = Math.max(viewport.width() / shownWidth(), viewport.height() / shownHeight());
        if (Float.isNaN(scale) || scale < min) {
            return min;
        }
        return Math.min(scale, min * MAX_ZOOM);
    }

    /**
     * Puts the photo at the given scale and corner, moved so that it covers the viewport, and
     * reads the crop back from it.
     */
    private void placeImage(float scale, float left, float top) {
        float iw = shownWidth() * scale;
        float ih = shownHeight() * scale;
        left = Math.min(viewport.left, Math.max(viewport.right - iw, left));
        top = Math.min(viewport.top, Math.max(viewport.bottom - ih, top));
        imageRect.set(left, top, left + iw, top + ih);
        crop.set(edge((viewport.left - left) / iw), edge((viewport.top - top) / ih),
                edge((viewport.right - left) / iw), edge((viewport.bottom - top) / ih));
        invalidate();
    }

    /**
     * Within 0..1, with rounding noise at the photo's edges taken off, so an uncropped photo
     * reads as exactly 0..1.
     */
    private static float edge(float v) {
        if (v < 1e-4f) {
            return 0f;
        }
        return v > 1 - 1e-4f ? 1f : v;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (!isImageLoaded() || imageRect.isEmpty()) {
            return;
        }
        float scale = imageRect.width() / shownWidth();
        float newScale = clampScale(scale * factor);
        float f = newScale / scale;
        placeImage(newScale, focusX - (focusX - imageRect.left) * f, focusY - (focusY - imageRect.top) * f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isImageLoaded()) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Dragging goes on from wherever the fingers now are.
                lastX = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    if (lastX >= 0) {
                        placeImage(imageRect.width() / shownWidth(),
                                imageRect.left + event.getX() - lastX, imageRect.top + event.getY() - lastY);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isImageLoaded() || imageRect.isEmpty()) {
            return;
        }
        // Photo to its shown orientation around its centre, then to its place on screen.
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotation);
        matrix.postScale((flip & FLIP_HORIZONTAL) != 0 ? -1 : 1, (flip & FLIP_VERTICAL) != 0 ? -1 : 1);
        float scale = imageRect.width() / shownWidth();
        matrix.postScale(scale, scale);
        matrix.postTranslate(imageRect.centerX(), imageRect.centerY());
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);

        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dimPath.addRect(viewport, Path.Direction.CW);
        canvas.drawPath(dimPath, dimPaint);
        canvas.drawRect(viewport, framePaint);
    }
}
