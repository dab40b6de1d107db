package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.norvenia.stickers.R;
import com.norvenia.stickers.models.Clip;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAnimatorListener;

/**
 * Base of the stickers on the editor and in renders (image, cropped image, watermark, text).
 * <p>
 * A sticker lives in the unit square of the image: {@link #rectangle} is its unrotated box there
 * and {@link #rotation} its turn in degrees about the box center, applied in pixel space. The
 * draw matrix maps the unit square onto the canvas (the view, or the output bitmap of a render).
 * Stickers are kept in a TreeSet: they sort topmost first (the focused one, then by priority,
 * then the most recently used).
 */
public abstract class StickerDrawable implements Comparable<StickerDrawable> {

    public enum ActiveCornerState {
        DISABLED, NORMAL, SCALE_PRESSED, DELETE_PRESSED, LAYER_PRESSED
    }

    /** Dirty and invalidation flags: moved, resized, content changed, frame changed. */
    public static final int FLAG_MOVED = 1;
    public static final int FLAG_RESIZED = 2;
    public static final int FLAG_CONTENT = 4;
    public static final int FLAG_FRAME = 8;

    protected static float shadowRadius;
    protected static float shadowOffset;

    private static FocusBorder focusBorder;
    private static long sequence = 0;

    static {
        shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Resources.getSystem().getDisplayMetrics());
        shadowOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, Resources.getSystem().getDisplayMetrics());
    }

    protected final Context mContext;

    /** The unrotated box of the sticker in unit coordinates, as saved under "rectangle". */
    protected final RectF rectangle = new RectF();
    /** The box used for hit tests and the focus frame, set by {@link #updateBounds(boolean)}. */
    protected final RectF bounds = new RectF();
    /** The box the content is laid into, kept equal to the bounds. */
    protected final RectF targetRect = new RectF();
    /** Degrees, clockwise, about the box center. */
    protected float rotation;
    /** Width over height of the content in pixels; -1 while unknown. */
    protected float aspectRatio = -1f;
    /** Pixel size of the unit square under the last draw matrix; null before the first draw. */
    protected PointF imageSize;
    /** Units per pixel of the last draw matrix, the scale that text styles size their effects by. */
    protected final PointF drawScale = new PointF();

    protected boolean shadowEnabled = true;
    protected boolean cropShadowEnabled = false;
    protected int shadowColor = 0x66000000;
    protected int borderColor = 0xFFFFFFFF;
    protected Drawable rotateIcon;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private StickerState stickerState = StickerState.Visible;
    private int priority = 0;
    private long lastActionTime = 0;
    private final long order = ++sequence;
    private boolean hasFocusBorder = true;
    private final RectF originalRectangle = new RectF();
    private boolean aspectPending = false;

    private Clip clip;
    private Clip lastClip;
    private ClipParams clipParams;

    private ActiveCornerState activeCornerState = ActiveCornerState.DISABLED;
    private boolean touched = false;
    private boolean rotatable = true;
    private int maxArea = 0;
    private boolean hardwareMode = false;
    private boolean cacheMode = true;
    private int dirtyFlags = Integer.MAX_VALUE;
    private int invalidFlags = Integer.MAX_VALUE;

    private final Matrix tmpMatrix = new Matrix();
    private final RectF tmpRect = new RectF();
    private final float[] tmpPoints = new float[6];

    public StickerDrawable(Context context) {
        this.mContext = context;
        rectangle.set(0.35f, 0.35f, 0.65f, 0.65f);
        originalRectangle.set(rectangle);
        bounds.set(rectangle);
        targetRect.set(rectangle);
        lastActionTime = System.currentTimeMillis();
    }

    public StickerDrawable(Context context, Bundle state) {
        this(context);
        RectF rect = state.getParcelable("rectangle");
        if (rect != null) {
            rectangle.set(rect);
            originalRectangle.set(rect);
            bounds.set(rect);
            targetRect.set(rect);
        }
        rotation = state.getFloat("rotation", 0f);
        aspectRatio = state.getFloat("aspect_ratio", -1f);
        StickerState savedState = state.getParcelable("state");
        if (savedState != null) {
            stickerState = savedState;
        }
        priority = state.getInt("priority", 0);
        lastActionTime = state.getLong("last_action_time", 0L);
        hasFocusBorder = state.getBoolean("has_focus_border", true);
        Clip savedClip = state.getParcelable("clip");
        if (savedClip != null) {
            clip = savedClip;
            lastClip = savedClip;
        }
    }

    /**
     * Creates the sticker of the kind stored under {@link StickerKind#EXTRA}.
     */
    public static StickerDrawable fromBundle(Context context, Bundle bundle, IAsyncImageLoader imageLoader) {
        bundle.setClassLoader(StickerDrawable.class.getClassLoader());
        StickerKind kind = bundle.getParcelable(StickerKind.EXTRA);
        if (kind == null) {
            throw new IllegalArgumentException(StickerKind.EXTRA);
        }
        switch (kind) {
            case CroppedImage:
                return new CroppedImageStickerDrawable(context, bundle, imageLoader);
            case Watermark:
                return new WatermarkStickerDrawable(context, bundle, imageLoader);
            case Text:
                return new TextStickerDrawable(context, bundle);
            case Image:
            default:
                return new ImageStickerDrawable(context, bundle, imageLoader);
        }
    }

    public abstract StickerKind getKind();

    protected abstract void drawContent(Canvas canvas, Matrix currentMatrix, Matrix initMatrix, PointF savedScale);

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(StickerKind.EXTRA, getKind());
        bundle.putParcelable("rectangle", new RectF(rectangle));
        bundle.putFloat("rotation", rotation);
        bundle.putFloat("aspect_ratio", aspectRatio);
        bundle.putParcelable("state", stickerState);
        bundle.putInt("priority", priority);
        bundle.putLong("last_action_time", lastActionTime);
        bundle.putBoolean("has_focus_border", hasFocusBorder);
        if (clip != null) {
            bundle.putParcelable("clip", clip.copy());
        }
        return bundle;
    }

    // ---- order

    @Override
    public int compareTo(StickerDrawable other) {
        if (this == other) {
            return 0;
        }
        boolean focused = isFocused();
        if (focused != other.isFocused()) {
            return focused ? -1 : 1;
        }
        if (priority != other.priority) {
            return priority > other.priority ? -1 : 1;
        }
        if (lastActionTime != other.lastActionTime) {
            return lastActionTime > other.lastActionTime ? -1 : 1;
        }
        return order > other.order ? -1 : order < other.order ? 1 : 0;
    }

    // ---- state

    public StickerState getStickerState() {
        return stickerState;
    }

    /**
     * @return true if the state changed
     */
    public boolean setStickerState(StickerState state) {
        if (stickerState == state) {
            return false;
        }
        stickerState = state;
        if (state != StickerState.Visible) {
            lastActionTime = System.currentTimeMillis();
        }
        markDirty(FLAG_CONTENT);
        return true;
    }

    public boolean isFocused() {
        return stickerState == StickerState.Focused || stickerState == StickerState.Transformed;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isInteractive() {
        return isSelectable();
    }

    public boolean isExcludedFromSpread() {
        return false;
    }

    public boolean shouldDrawFocusFrame() {
        return hasFocusBorder;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public void setActiveCornerState(ActiveCornerState state) {
        this.activeCornerState = state;
    }

    public void setImageLoader(IAsyncImageLoader imageLoader) {
    }

    public void setHardwareMode(boolean hardwareMode) {
        this.hardwareMode = hardwareMode;
    }

    /**
     * In cache mode the content is drawn in unit coordinates (the canvas carries the draw matrix
     * and the rotation); otherwise the content maps its own coordinates with the matrix.
     */
    public void setCacheMode(boolean cacheMode) {
        this.cacheMode = cacheMode;
    }

    public Matrix getCanvasMatrix() {
        return null;
    }

    public Paint getPaint() {
        return paint;
    }

    public Paint getDrawPaint() {
        return drawPaint;
    }

    public void setMaxArea(int maxArea) {
        this.maxArea = maxArea;
    }

    public float getMaxArea() {
        return maxArea > 0 ? maxArea : getMaxBitmapPixels();
    }

    public float getMaxBitmapPixels() {
        int side = Math.max(DisplayDimension.longerSide, 1024);
        return (float) side * side;
    }

    // ---- dirty and invalid flags

    public void markDirty(int flags) {
        dirtyFlags |= flags;
    }

    public boolean isDirty(int flags) {
        return (dirtyFlags & flags) != 0;
    }

    /**
     * Called once the content has caught up with the dirty flags.
     */
    protected void updateState() {
        dirtyFlags = 0;
    }

    public void invalidate(int flags) {
        invalidFlags |= flags;
        markDirty(flags);
    }

    public boolean isInvalidated(int flags) {
        return (invalidFlags & flags) != 0;
    }

    protected void onRedrawn() {
        invalidFlags = 0;
    }

    public void requestRedraw() {
        invalidate(FLAG_CONTENT);
    }

    protected boolean hasContent() {
        return aspectRatio > 0;
    }

    protected void notifyBoundsChanged(int flags) {
        markDirty(flags);
    }

    protected void onLayoutChanged() {
        markDirty(FLAG_RESIZED);
    }

    public void onViewLayoutChanged() {
        imageSize = null;
        markDirty(Integer.MAX_VALUE);
    }

    // ---- geometry

    public RectF getRectangle() {
        return rectangle;
    }

    public void setRectangle(RectF rect) {
        setRectangle(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setRectangle(float left, float top, float right, float bottom) {
        int flags = rectangle.width() != right - left || rectangle.height() != bottom - top
                ? FLAG_RESIZED | FLAG_MOVED : FLAG_MOVED;
        rectangle.set(left, top, right, bottom);
        targetRect.set(rectangle);
        markDirty(flags);
        onLayoutChanged();
    }

    /**
     * Puts the sticker into rect (unit coordinates).
     *
     * @param updateOriginal also make rect the size that {@link #reset()} returns to
     * @return the dirty flags of the change, 0 if nothing changed
     */
    protected int applyRect(RectF rect, boolean updateOriginal) {
        if (updateOriginal) {
            originalRectangle.set(rect);
        }
        if (rect.equals(rectangle)) {
            return 0;
        }
        int flags = rectangle.width() != rect.width() || rectangle.height() != rect.height()
                ? FLAG_RESIZED | FLAG_MOVED : FLAG_MOVED;
        rectangle.set(rect);
        targetRect.set(rectangle);
        markDirty(flags);
        onLayoutChanged();
        return flags;
    }

    public RectF getDisplayRect() {
        return bounds;
    }

    public RectF getContentRect() {
        return rectangle;
    }

    public RectF getContentBounds() {
        return new RectF(rectangle);
    }

    public void setContentBounds(RectF rect) {
        applyRect(rect, false);
    }

    public float getRotationDegrees() {
        return rotation;
    }

    public boolean isMirrored() {
        return false;
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            aspectPending = true;
            onLayoutChanged();
        }
    }

    protected float getMinScale() {
        return 20f;
    }

    protected float getMaxScale() {
        return 3f;
    }

    protected float getInsetRatio() {
        return 0.1f;
    }

    protected float getStepRatio() {
        return 0.1f;
    }

    /**
     * The center of the sticker in canvas pixels: the pivot of one-finger scaling.
     */
    public PointF getPivot(Matrix matrix) {
        tmpPoints[0] = rectangle.centerX();
        tmpPoints[1] = rectangle.centerY();
        matrix.mapPoints(tmpPoints, 0, tmpPoints, 0, 1);
        return new PointF(tmpPoints[0], tmpPoints[1]);
    }

    /**
     * Keeps rect (unit coordinates) inside the clip of the sticker.
     *
     * @return the constrained rect, or null if the sticker is not in a clip
     */
    public RectF constrainRect(RectF out, RectF rect) {
        if (clip == null) {
            return null;
        }
        RectF cell = clip.getBounds();
        RectF result = out != null ? out : new RectF();
        result.set(rect);
        float dx = 0, dy = 0;
        if (result.width() >= cell.width()) {
            dx = result.left > cell.left ? cell.left - result.left : result.right < cell.right ? cell.right - result.right : 0;
        }
        if (result.height() >= cell.height()) {
            dy = result.top > cell.top ? cell.top - result.top : result.bottom < cell.bottom ? cell.bottom - result.bottom : 0;
        }
        result.offset(dx, dy);
        return result;
    }

    /**
     * The pixel box of the sticker under matrix, before rotation.
     */
    private RectF mapBox(Matrix matrix, RectF out) {
        matrix.mapRect(out, bounds);
        return out;
    }

    /**
     * Maps the view point (x, y) into the unrotated frame of the sticker.
     */
    private float[] unrotate(float x, float y, RectF box) {
        tmpPoints[0] = x;
        tmpPoints[1] = y;
        tmpMatrix.setRotate(-rotation, box.centerX(), box.centerY());
        tmpMatrix.mapPoints(tmpPoints, 0, tmpPoints, 0, 1);
        return tmpPoints;
    }

    public boolean contains(float x, float y, Matrix matrix) {
        RectF box = mapBox(matrix, new RectF());
        float[] p = unrotate(x, y, box);
        return box.contains(p[0], p[1]);
    }

    private boolean isCornerHit(float x, float y, Matrix matrix, boolean right, boolean bottom) {
        RectF box = mapBox(matrix, new RectF());
        float inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mContext.getResources().getDisplayMetrics());
        box.inset(-inset, -inset);
        float[] p = unrotate(x, y, box);
        float cx = right ? box.right : box.left;
        float cy = bottom ? box.bottom : box.top;
        float dx = p[0] - cx;
        float dy = p[1] - cy;
        return dx * dx + dy * dy <= radius * radius;
    }

    public boolean isDeleteCornerHit(float x, float y, Matrix matrix) {
        return isCornerHit(x, y, matrix, false, false);
    }

    public boolean isScaleCornerHit(float x, float y, Matrix matrix) {
        return isCornerHit(x, y, matrix, true, true);
    }

    public boolean isLayerCornerHit(float x, float y, Matrix matrix) {
        return isCornerHit(x, y, matrix, true, false);
    }

    // ---- gestures

    /**
     * Moves the sticker by (dx, dy) unit coordinates.
     *
     * @return true if it moved
     */
    public boolean onDrag(float dx, float dy, MotionEvent e, Matrix initMatrix) {
        if (dx == 0f && dy == 0f) {
            return false;
        }
        lastActionTime = System.currentTimeMillis();
        setRectangle(rectangle.left + dx, rectangle.top + dy, rectangle.right + dx, rectangle.bottom + dy);
        return true;
    }

    /**
     * Scales the sticker by factor about (px, py) in unit coordinates, within the min and max
     * scale.
     *
     * @return true if the size changed
     */
    public boolean scale(float factor, float px, float py, boolean oneTouch) {
        float side = Math.max(rectangle.width(), rectangle.height());
        if (factor == 1f || side <= 0f) {
            return false;
        }
        float minSide = 1f / getMinScale();
        float maxSide = getMaxScale();
        float newSide = Math.max(minSide, Math.min(maxSide, side * factor));
        factor = newSide / side;
        if (factor == 1f) {
            return false;
        }
        if (oneTouch) {
            px = rectangle.centerX();
            py = rectangle.centerY();
        }
        tmpMatrix.setScale(factor, factor, px, py);
        tmpMatrix.mapRect(tmpRect, rectangle);
        setRectangle(tmpRect);
        lastActionTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Turns the sticker by degrees about its center.
     *
     * @return true if the angle changed
     */
    public boolean rotate(float degrees, float px, float py, boolean oneTouch) {
        if (!rotatable || degrees == 0f) {
            return false;
        }
        rotation = ((rotation + degrees) % 360f + 360f) % 360f;
        markDirty(FLAG_MOVED);
        lastActionTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Turns the sticker back to the size it was added with, keeping its center, and clears its
     * rotation.
     */
    public void reset() {
        float cx = rectangle.centerX();
        float cy = rectangle.centerY();
        float hw = originalRectangle.width() / 2f;
        float hh = originalRectangle.height() / 2f;
        rotation = 0f;
        setRectangle(cx - hw, cy - hh, cx + hw, cy + hh);
    }

    /**
     * Snaps the rotation to the nearest right angle when it is within 5 degrees of it.
     *
     * @return the running animator, or null if no snap is needed
     */
    public ValueAnimator animateSnap() {
        final float target = Math.round(rotation / 90f) * 90f;
        if (rotation == target || Math.abs(rotation - target) > 5f) {
            return null;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(rotation, target);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                markDirty(FLAG_MOVED);
            }
        });
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rotation = (target % 360f + 360f) % 360f;
                markDirty(FLAG_MOVED);
            }
        });
        animator.setDuration(200L);
        return animator;
    }

    /**
     * The animation that ends a gesture: a sticker pushed out of the image comes back until its
     * center is inside, then the rotation snaps.
     */
    public ValueAnimator createEndAnimator() {
        float cx = rectangle.centerX();
        float cy = rectangle.centerY();
        float dx = cx < 0f ? -cx : cx > 1f ? 1f - cx : 0f;
        float dy = cy < 0f ? -cy : cy > 1f ? 1f - cy : 0f;
        if (clip == null && (dx != 0f || dy != 0f)) {
            tmpRect.set(rectangle);
            tmpRect.offset(dx, dy);
            ValueAnimator move = animateToRect(new RectF(tmpRect), null);
            final ValueAnimator snap = animateSnap();
            if (snap != null) {
                move.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        snap.end();
                    }
                });
            }
            return move;
        }
        return animateSnap();
    }

    private ValueAnimator animateToRect(final RectF target, final Clip endClip) {
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("l", rectangle.left, target.left),
                PropertyValuesHolder.ofFloat("t", rectangle.top, target.top),
                PropertyValuesHolder.ofFloat("r", rectangle.right, target.right),
                PropertyValuesHolder.ofFloat("b", rectangle.bottom, target.bottom));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRectangle((Float) animation.getAnimatedValue("l"), (Float) animation.getAnimatedValue("t"),
                        (Float) animation.getAnimatedValue("r"), (Float) animation.getAnimatedValue("b"));
            }
        });
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endClip != null) {
                    applyClip(endClip);
                } else {
                    setRectangle(target);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }
        });
        animator.setDuration(300L);
        return animator;
    }

    // ---- clips (collage cells)

    public Clip getClip() {
        return clip;
    }

    public Clip getLastClip() {
        return lastClip;
    }

    public boolean isInClip() {
        return clip != null;
    }

    public boolean canEditCell() {
        return clip != null && clip.isEditable();
    }

    public void setClip(Clip clip) {
        this.clip = clip;
        if (clip != null) {
            lastClip = clip;
            if (clipParams != null) {
                clip.applyParams(clipParams);
            }
        }
        markDirty(Integer.MAX_VALUE);
    }

    /**
     * Puts the sticker into clip, covering the clip's bounds with its content.
     */
    public void applyClip(Clip clip) {
        setClip(clip);
        if (clip != null) {
            applyRect(fitToClip(clip.getBounds()), false);
        }
    }

    public ValueAnimator animateToClip(Clip clip) {
        return animateToRect(fitToClip(clip.getBounds()), clip);
    }

    public void updateClipBounds(RectF cellBounds) {
        if (clip != null) {
            clip.setBounds(cellBounds);
            applyRect(fitToClip(clip.getBounds()), false);
        }
    }

    public void setClipParams(ClipParams params) {
        this.clipParams = params;
        if (clip != null && params != null) {
            clip.applyParams(params);
        }
    }

    /**
     * The smallest box of the sticker's aspect (in unit coordinates) that covers cell, centered on
     * it.
     */
    private RectF fitToClip(RectF cell) {
        RectF result = new RectF(cell);
        float aspect = rectangle.height() > 0f ? rectangle.width() / rectangle.height() : 1f;
        float cellAspect = cell.height() > 0f ? cell.width() / cell.height() : 1f;
        if (aspect > cellAspect) {
            float w = cell.height() * aspect;
            result.left = cell.centerX() - w / 2f;
            result.right = cell.centerX() + w / 2f;
        } else if (aspect > 0f) {
            float h = cell.width() / aspect;
            result.top = cell.centerY() - h / 2f;
            result.bottom = cell.centerY() + h / 2f;
        }
        return result;
    }

    // ---- drawing

    /**
     * Reads the pixel size of the unit square from the matrix, fits the box to the content's
     * aspect once it is known, and updates the bounds.
     *
     * @return the pixel size of the unit square
     */
    protected PointF updateBounds(Matrix mainMatrix, Matrix inverseMatrix) {
        float[] pts = tmpPoints;
        pts[0] = 0f; pts[1] = 0f; pts[2] = 1f; pts[3] = 0f; pts[4] = 0f; pts[5] = 1f;
        mainMatrix.mapPoints(pts);
        float width = (float) Math.hypot(pts[2] - pts[0], pts[3] - pts[1]);
        float height = (float) Math.hypot(pts[4] - pts[0], pts[5] - pts[1]);
        if (imageSize == null) {
            imageSize = new PointF(width, height);
            markDirty(FLAG_RESIZED);
        } else if (imageSize.x != width || imageSize.y != height) {
            imageSize.set(width, height);
            markDirty(FLAG_RESIZED);
        }
        drawScale.set(width > 0 ? 1f / width : 0f, height > 0 ? 1f / height : 0f);

        if (aspectPending && aspectRatio > 0f && width > 0f && height > 0f) {
            aspectPending = false;
            // Keeps the center and the longer side in pixels, and sets the other side from the
            // aspect of the content.
            float pxWidth = rectangle.width() * width;
            float pxHeight = rectangle.height() * height;
            float side = Math.max(pxWidth, pxHeight);
            float newWidth = aspectRatio >= 1f ? side : side * aspectRatio;
            float newHeight = aspectRatio >= 1f ? side / aspectRatio : side;
            float cx = rectangle.centerX();
            float cy = rectangle.centerY();
            float hw = newWidth / width / 2f;
            float hh = newHeight / height / 2f;
            tmpRect.set(cx - hw, cy - hh, cx + hw, cy + hh);
            applyRect(tmpRect, true);
        }
        updateBounds(true);
        return imageSize;
    }

    /**
     * Makes the bounds follow the box.
     *
     * @param parentBoundsInitialized true while called from a draw (no notification is needed)
     * @return the dirty flags of the change, 0 if the bounds did not change
     */
    protected int updateBounds(boolean parentBoundsInitialized) {
        targetRect.set(rectangle);
        if (!bounds.equals(rectangle)) {
            bounds.set(rectangle);
            if (!parentBoundsInitialized) {
                notifyBoundsChanged(FLAG_RESIZED);
            }
            return FLAG_RESIZED;
        }
        return 0;
    }

    /**
     * Draws the sticker with mainMatrix mapping the unit square onto the canvas.
     */
    public void draw(Canvas canvas, Matrix mainMatrix, Matrix inverseMatrix) {
        PointF scale = updateBounds(mainMatrix, inverseMatrix);
        int saved = canvas.save();
        clipCanvas(canvas, mainMatrix);
        if (cacheMode) {
            if (rotation != 0f) {
                tmpPoints[0] = rectangle.centerX();
                tmpPoints[1] = rectangle.centerY();
                mainMatrix.mapPoints(tmpPoints, 0, tmpPoints, 0, 1);
                canvas.rotate(rotation, tmpPoints[0], tmpPoints[1]);
            }
            canvas.concat(mainMatrix);
        }
        drawContent(canvas, mainMatrix, inverseMatrix, scale);
        drawUnlessRotating(canvas, mainMatrix, inverseMatrix, false);
        canvas.restoreToCount(saved);
        updateState();
    }

    private void clipCanvas(Canvas canvas, Matrix mainMatrix) {
        if (clip != null) {
            if (clipParams != null) {
                clip.applyParams(clipParams);
            }
            clip.clipCanvas(canvas, mainMatrix, android.graphics.Region.Op.INTERSECT);
        }
    }

    /**
     * A hook drawn after the content, skipped by subclasses while the content is turned by touch.
     */
    protected void drawUnlessRotating(Canvas canvas, Matrix currentMatrix, Matrix initMatrix, boolean leave) {
    }

    /**
     * Draws the shape of the sticker's clip into the mask layer of rounded collage cells.
     */
    public void drawMask(Canvas canvas, Matrix matrix, boolean hardware) {
        if (clip != null) {
            if (clipParams != null) {
                clip.applyParams(clipParams);
            }
            Paint maskPaint = getDrawPaint();
            int color = maskPaint.getColor();
            maskPaint.setColor(0xFF000000);
            clip.draw(canvas, maskPaint, null, matrix);
            maskPaint.setColor(color);
        }
    }

    /**
     * Draws the focus frame with its corner buttons around the sticker.
     */
    public void drawFocusFrame(Canvas canvas, Matrix matrix, Matrix inverse, boolean showLayer) {
        RectF box = mapBox(matrix, new RectF());
        int saved = canvas.save();
        canvas.rotate(rotation, box.centerX(), box.centerY());
        getFocusBorder(mContext).drawBorder(canvas, box, new PointF(1f, 1f),
                touched && activeCornerState == ActiveCornerState.NORMAL ? ActiveCornerState.NORMAL : activeCornerState,
                showLayer);
        canvas.restoreToCount(saved);
    }

    private static FocusBorder getFocusBorder(Context context) {
        if (focusBorder == null) {
            Resources res = context.getResources();
            focusBorder = new FocusBorder(res,
                    ContextCompat.getColor(context, R.color.stckr_focus_border),
                    ContextCompat.getColor(context, R.color.stckr_focus_corner),
                    ContextCompat.getColor(context, R.color.stckr_focus_delete),
                    ContextCompat.getDrawable(context, R.drawable.stckr_ic_layer),
                    ContextCompat.getDrawable(context, R.drawable.stckr_ic_scale),
                    ContextCompat.getDrawable(context, R.drawable.stckr_ic_delete));
        }
        return focusBorder;
    }
}
