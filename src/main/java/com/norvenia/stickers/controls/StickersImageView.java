/*
 * Shows one image scaled into the padded view area and draws an ordered set of StickerDrawables
 * over it, with an optional collage frame and drag handles for the edges between collage cells.
 * Positions are kept in a unit square: contentMatrix maps drawable pixels onto it, baseMatrix maps
 * it onto the fitted image rectangle, and zoomMatrix adds user zoom and pan, so displayMatrix
 * turns unit points into view pixels. onTouchEvent sends each event to the corner buttons, the
 * gesture detectors, cell-edge dragging, or sticker drag and image pan, which share the touch
 * points, focusedSticker and the pressed flags. The whole state can be written to and read back
 * from a Bundle, and images and frames load through an injected IAsyncImageLoader.
 */
package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.norvenia.stickers.R;
import com.norvenia.stickers.frames.CollageFrame;
import com.norvenia.stickers.models.Adjustable;
import com.norvenia.stickers.models.Clip;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.IBCScaleAndRotateGestureDetector;
import com.norvenia.stickers.utils.OneTouchScaleAndRotateGestureDetector;
import com.norvenia.stickers.utils.ScaleAndRotateGestureDetector;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Image view with zoom and pan support that draws an interactive layer of stickers over the image.
 */
public class StickersImageView extends View implements ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener {
    /**
     * Used as the log tag and as the prefix of the recycled-bitmap exception message.
     */
    public static final String TAG = StickersImageView.class.getSimpleName();
    /**
     * Unit rect; stickers and zoom work in this normalized coordinate space.
     */
    public static final RectF UNIT_RECT = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    /**
     * Measured in unit coordinates, so 0.04 is four percent of the image side. It is the
     * half-width of the band around a cell edge that counts as a hit, the snap distance when an
     * edge is released, and the overlap two edges need before overlapsEdge treats them as one
     * line.
     */
    private static final float EDIT_CELL_TOUCH_MARGIN = 0.04F;
    // Edge axis of an edit operation: left/right edges are collected along the vertical axis
    private static final int EDGE_AXIS_VERTICAL = 8;
    /**
     * Tag for top and bottom edges; both tags are only compared, and an axis of 0 means no edge
     * has been found yet.
     */
    private static final int EDGE_AXIS_HORIZONTAL = 128;
    /**
     * Scale the zoom matrix animates to when zoomIn is called on an unzoomed view.
     */
    private static final float K_DEFAULT_ZOOM_SCALE = 2.5F;
    /**
     * Length in pixels of the longer side of the bitmap built by getDraftBitmap.
     */
    private static final float DRAFT_IMAGE_SIZE = 120.0F;

    /**
     * Set by selectSticker and cleared by dropFocusInternal; most touch, corner and edit-cell
     * logic branches on whether it is null.
     */
    private StickerDrawable focusedSticker;
    private OnStickerStateChangeListener stickerStateListener;
    /**
     * A third of the system touch slop, in pixels; a pointer must move farther than this from
     * downPoint before a touch turns into a sticker drag or an image pan.
     */
    private int tapSlop;
    /**
     * Two-finger detector; its scale and rotation either transform the focused sticker or zoom the
     * image.
     */
    private ScaleAndRotateGestureDetector rotateDetector;
    /**
     * One-finger detector that scales and rotates around a pivot once the scale corner of the
     * focused sticker is pressed.
     */
    private OneTouchScaleAndRotateGestureDetector oneTouchDetector;
    /**
     * Besides long press it also reports double taps on stickers and flings that start the image
     * pan animation.
     */
    private GestureDetector longPressDetector;
    /**
     * Reports confirmed single taps and double taps to stickerStateListener.
     */
    private GestureDetector tapDetector;
    /**
     * Fling currently posting frames, or null when none runs.
     */
    private Fling flingRunnable;
    private Paint maskPaint;
    private ArrayList<Clip> clips;
    /**
     * Created on ACTION_DOWN over another sticker and run on the first ACTION_MOVE more than 50 ms
     * later, so focus moves only when the touch becomes a drag.
     */
    private Runnable pendingDragRunnable;
    /**
     * Down time of the last gesture consumed by cell-edge dragging; a tap whose down time falls
     * within 1000 ms of it may select a narrow cell sticker.
     */
    private long lastEdgeDragDownTime;
    private Drawable bgSelector;
    /**
     * Last animator passed to startMoveAnimator; cancelAnimator and finishAnimator clear it only
     * while it is running.
     */
    private ValueAnimator moveAnimator;
    /**
     * Copy of the listener given to setOnTouchListener, kept so a long press can replay events to
     * it.
     */
    private View.OnTouchListener userTouchListener;
    private OnZoomChangeListener zoomListener;
    private String frameName;
    private CollageFrame collageFrame;
    /**
     * Frame being replaced; drawn fading out only while frameAnimator is started and dropped in
     * its end listener.
     */
    private CollageFrame previousCollageFrame;
    /**
     * ALPHA_8 buffer for sticker masks on hardware canvases, reused while the canvas size stays
     * the same.
     */
    private Bitmap offscreenBitmap;
    public IAsyncImageLoader imageLoader;
    protected Uri imageUri;
    public OnImagePaddingChangeListener paddingChangeListener;
    private Context context;
    /**
     * Image being replaced, drawn under the circular reveal until imageFadeAnimator ends.
     */
    private Drawable previousImageDrawable;
    private Drawable imageDrawable;
    private float imageRotation;
    /**
     * Stays false until the first onSizeChanged; before that updateImageLayout does nothing
     * because the view has no size.
     */
    private boolean sizeChanged = false;
    private boolean stickersEnabled = true;
    private boolean supportZoom = true;
    private boolean cellEditable = true;
    /**
     * Pixel size of the current drawable; -1 means no drawable, and zero or negative values make
     * updateImageLayout fall back to the content size.
     */
    protected int imageWidth = -1;
    protected int imageHeight = -1;
    /**
     * Maps the drawable's pixel bounds onto UNIT_RECT so onDraw can place the image in the same
     * unit space as the stickers.
     */
    private final Matrix contentMatrix = new Matrix();
    /**
     * Zoom clamps
     */
    private float minScale = 1.0F;
    private float maxScale = 4.0F;
    /**
     * How much of the padded area the fitted image leaves on each axis, as padded size divided by
     * fitted image size; 1 on the axis the image fills. A 1000x800 area holding a 2:1 image fitted
     * to 1000x500 gives (1, 1.6).
     */
    private final PointF contentExtent = new PointF();
    /**
     * Padded content size in pixels, set by updateImageLayout and used as the visible size for
     * flings.
     */
    private final Point viewSize = new Point();
    /**
     * View center as ratio; used to calculate scaling
     */
    private final PointF centerRatio = new PointF();
    /**
     * After updateImageLayout it maps UNIT_RECT onto the fitted image rectangle in view pixels.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * displayMatrix is setConcat(baseMatrix, zoomMatrix), so points pass through this matrix first
     * and its scale and translation are in unit coordinates; identity means not zoomed.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Unit coordinates to view pixels; displayInverse is refreshed with it in constrainMatrix and
     * animateMatrixTo.
     */
    private final Matrix displayMatrix = new Matrix();
    private Matrix displayInverse = new Matrix();
    /**
     * Display matrix with the clip inset applied, built lazily; identity means not yet computed,
     * and resetMatrixCache clears it together with its inverse.
     */
    private final Matrix cachedDisplayMatrix = new Matrix();
    private Matrix cachedInverseMatrix = new Matrix();
    /**
     * Shared temporary used by applyClipInset, mapToContent and the rotated-bounds helpers; its
     * contents do not survive a call to any of them.
     */
    private Matrix scratchMatrix = new Matrix();
    /**
     * Shared temporary rectangle: mask bitmap destination, applyClipInset scratch, getEdgeRect
     * target and rotated-bounds output.
     */
    private RectF offscreenRect = new RectF();
    /**
     * UNIT_RECT mapped through displayMatrix, i.e. the image rectangle on screen; frames are drawn
     * into it and stickers may be clipped to it.
     */
    private final RectF visibleRect = new RectF();
    private boolean clipToImageBounds = true;
    /**
     * Float.MIN_VALUE marks "no adjustment set", which setImageDrawable skips instead of passing
     * to an Adjustable drawable.
     */
    private float imageAdjustment = Float.MIN_VALUE;
    /**
     * Scratch buffer for Matrix.getValues.
     */
    private float[] matrixValues = new float[9];
    /**
     * Drawing walks descendingIterator, so the first element in ascending order is painted last
     * and appears on top; the plain for-each hit tests therefore meet the topmost sticker first.
     */
    private final TreeSet<StickerDrawable> stickers = new TreeSet<>();
    /**
     * True once the current gesture pans the image, or a two-finger gesture runs with no focused
     * sticker.
     */
    private boolean dragging = false;
    /**
     * (-1, -1) means no touch is in progress; onDraw uses this to tell stickers whether they are
     * being touched.
     */
    private final PointF downPoint = new PointF(-1.0F, -1.0F);
    /**
     * Previous pointer position, or midpoint for two-finger and corner-scale gestures; drag deltas
     * are measured from it.
     */
    private final PointF lastTouchPoint = new PointF(-1.0F, -1.0F);
    /**
     * Gaps in pixels between the fitted image and the padded area, reported to
     * paddingChangeListener.
     */
    private final RectF imagePadding = new RectF();
    /**
     * Cleared once a second pointer appears or an image pan starts; resetTouchState sets it again.
     */
    private boolean singleTapAllowed = true;
    private boolean scalePressed = false;
    private boolean deletePressed = false;
    private boolean layerPressed = false;
    private boolean activeCornersEnabled = false;
    /**
     * Down time of the gesture in which the pending focus switch ran, so the ACTION_UP of that
     * same gesture does not select or unfocus again.
     */
    private long lastTapDownTime = 0L;
    private boolean animateImageChanging = true;
    /**
     * Set by the tap detector's double tap so the following ACTION_UP skips tap handling.
     */
    private boolean doubleTapped = false;
    private boolean highlightTopSticker = false;
    /**
     * imageBoundsRect, bgSelectorPadding and bgBoundsRect are reused by onDraw to size the
     * background selector.
     */
    private Rect imageBoundsRect = new Rect();
    private Rect bgSelectorPadding = new Rect();
    private RectF bgBoundsRect = new RectF();
    /**
     * Float.MIN_VALUE until setFrameAdjustment is called; applied to each new CollageFrame.
     */
    private float frameAdjustment = Float.MIN_VALUE;
    /**
     * Added to every animator passed to startMoveAnimator so each step redraws the view.
     */
    private ValueAnimator.AnimatorUpdateListener redrawListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            ViewCompat.postInvalidateOnAnimation(StickersImageView.this);
        }
    };
    /**
     * Progress 0 to 1 of the crossfade between previousCollageFrame and collageFrame.
     */
    private final ValueAnimator frameAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
    private final DecelerateInterpolator decelerateInterpolator;
    private final Path clipPath;
    private final ValueAnimator imageFadeAnimator;
    /**
     * Current inset, roundness and scale of collage cells, handed to every sticker before it is
     * drawn.
     */
    private ClipParams clipParams;
    private RectF tempRect;
    /**
     * True only when clips is non-empty and every clip is editable; see setClips.
     */
    private boolean editClipsPresent;
    private boolean editCellsEnabled;
    private EditClipControls editClipControls;
    private Paint clipPaint;
    /**
     * Scratch list holding just the focused sticker's clip while its edge controls are drawn.
     */
    private ArrayList<Clip> selectedClips;
    /**
     * Down time of the gesture in which onDragTransform last switched stickers, so a gesture
     * switches at most once.
     */
    private long lastEditDownTime;
    /**
     * Content bounds of the focused sticker at ACTION_DOWN, put back before the pending focus
     * switch runs.
     */
    private RectF savedBounds;
    private long pendingDragDownTime;
    /**
     * Edges being dragged in the current gesture; non-empty means an edge drag is in progress and
     * later events go to handleEditCellTouch.
     */
    ArrayList<EditCell> editCells;
    /**
     * Offset in unit coordinates from the finger to the grabbed line's centre, added on every move
     * so the edge does not jump to the finger.
     */
    PointF editOffset;
    /**
     * Cell whose edge was grabbed; its control is drawn with the pressed drawable.
     */
    EditCell selectedEditCell;

    /**
     * Wires the frame crossfade and the image reveal animators, both of which redraw on each step
     * and drop the old frame or image when they end, then creates the edit-cell helpers and calls
     * init. The other two constructors repeat the same steps, and the final fields set here must
     * be assigned in each.
     */
    public StickersImageView(Context context) {
        super(context);
        frameAnimator.setDuration(300L);
        frameAnimator.setInterpolator(new DecelerateInterpolator());
        frameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        frameAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                previousCollageFrame = null;
            }
        });
        decelerateInterpolator = new DecelerateInterpolator();
        clipPath = new Path();
        imageFadeAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        imageFadeAnimator.setDuration(300L);
        imageFadeAnimator.setInterpolator(decelerateInterpolator);
        imageFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        imageFadeAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                previousImageDrawable = null;
            }
        });
        clipParams = new ClipParams();
        tempRect = new RectF();
        editClipsPresent = false;
        editCellsEnabled = true;
        // Needs Resources, so it is created here rather than at the field declaration.
        editClipControls = new EditClipControls(getResources());
        clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        selectedClips = new ArrayList<>();
        lastEditDownTime = 0L;
        savedBounds = new RectF();
        pendingDragDownTime = 0L;
        editCells = new ArrayList<>();
        editOffset = new PointF();
        selectedEditCell = null;
        init(context);
    }

    /**
     * Same set-up as the one-argument constructor, for inflation from XML.
     */
    public StickersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameAnimator.setDuration(300L);
        frameAnimator.setInterpolator(new DecelerateInterpolator());
        frameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        frameAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                previousCollageFrame = null;
            }
        });
        decelerateInterpolator = new DecelerateInterpolator();
        clipPath = new Path();
        imageFadeAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        imageFadeAnimator.setDuration(300L);
        imageFadeAnimator.setInterpolator(decelerateInterpolator);
        imageFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        imageFadeAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                previousImageDrawable = null;
            }
        });
        clipParams = new ClipParams();
        tempRect = new RectF();
        editClipsPresent = false;
        editCellsEnabled = true;
        editClipControls = new EditClipControls(getResources());
        clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        selectedClips = new ArrayList<>();
        lastEditDownTime = 0L;
        savedBounds = new RectF();
        pendingDragDownTime = 0L;
        editCells = new ArrayList<>();
        editOffset = new PointF();
        selectedEditCell = null;
        init(context);
    }

    /**
     * Same set-up as the one-argument constructor, with a default style attribute.
     */
    public StickersImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frameAnimator.setDuration(300L);
        frameAnimator.setInterpolator(new DecelerateInterpolator());
        frameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        frameAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                previousCollageFrame = null;
            }
        });
        decelerateInterpolator = new DecelerateInterpolator();
        clipPath = new Path();
        imageFadeAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        imageFadeAnimator.setDuration(300L);
        imageFadeAnimator.setInterpolator(decelerateInterpolator);
        imageFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        imageFadeAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                previousImageDrawable = null;
            }
        });
        clipParams = new ClipParams();
        tempRect = new RectF();
        editClipsPresent = false;
        editCellsEnabled = true;
        editClipControls = new EditClipControls(getResources());
        clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        selectedClips = new ArrayList<>();
        lastEditDownTime = 0L;
        savedBounds = new RectF();
        pendingDragDownTime = 0L;
        editCells = new ArrayList<>();
        editOffset = new PointF();
        selectedEditCell = null;
        init(context);
    }

    /**
     * Sets the layer type on older platforms, the tap slop and the three gesture detectors whose
     * callbacks feed focus changes, long-press replay and flings into this view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init(Context context) {
        // Software layer on API 11..17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        this.context = context;
        setWillNotCacheDrawing(false);
        // A third of the platform slop makes small drags register sooner than the system default
        // would.
        tapSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 3;
        rotateDetector = new ScaleAndRotateGestureDetector(context, this);
        oneTouchDetector = new OneTouchScaleAndRotateGestureDetector(context, this);

        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Within 1000 ms after a cell-edge drag, a tap selects an unfocused cell sticker
                // whose clip is narrower or shorter than 0.2 of the image.
                if (e.getDownTime() - lastEdgeDragDownTime < 1000L) {
                    StickerDrawable hit = findStickerAtPreferNonCropped(e.getX(), e.getY());
                    if (hit != null && hit.isSelectable() && !hit.isFocused() && hit.isInClip()
                            && (hit.getClip().getBounds().height() < 0.2F
                            || hit.getClip().getBounds().width() < 0.2F)) {
                        selectSticker(hit);
                        invalidate();
                    }
                }
                // The tap counts as handled only when a listener is set and accepts it.
                return stickerStateListener != null && stickerStateListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (stickerStateListener != null) {
                    // Marks the gesture so the ACTION_UP that follows does not also run single-tap
                    // selection.
                    doubleTapped = true;
                    stickerStateListener.onDoubleTap(e);
                }
                return super.onDoubleTap(e);
            }
        });

        longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Cleared so a pending focus switch does not restore the old sticker's bounds
                // after a long press.
                savedBounds.setEmpty();
                // Acts only for a single finger, while the image is not being panned and the
                // focused sticker is not already being transformed.
                if (isEnabled() && stickersEnabled && e.getPointerCount() == 1 && !dragging
                        && (focusedSticker == null
                        || !StickerState.Transformed.equals(focusedSticker.getStickerState()))) {
                    // lastTouchPoint is used because the long press fires after the detector's
                    // delay, when the finger may have moved a little.
                    StickerDrawable hit = findStickerAtPreferNonCropped(lastTouchPoint.x, lastTouchPoint.y);
                    if (hit != null && !hit.isFocused()) {
                        selectSticker(hit);
                        invalidate();
                    }
                    // The long-press event carries the original ACTION_DOWN, so onDragTransform
                    // treats it as a switch request and selects the cell sticker under the finger
                    // before applying a zero move; this runs only for collages with no edge drag
                    // active.
                    if (hasClips() && editCells.isEmpty() && focusedSticker != null) {
                        focusedSticker.setStickerState(StickerState.Transformed);
                        onDragTransform(0.0F, 0.0F, e, getDisplayMatrix(focusedSticker.isInClip()));
                    }
                }

                // The user listener gets a copy of the down event, then the same copy relabelled
                // ACTION_MOVE with an extra sample 2000 ms later at the same position; the copy is
                // recycled afterwards.
                if (userTouchListener != null && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    MotionEvent convertedEvent = MotionEvent.obtain(e);
                    userTouchListener.onTouch(StickersImageView.this, convertedEvent);
                    convertedEvent.setAction(MotionEvent.ACTION_MOVE);
                    convertedEvent.addBatch(convertedEvent.getEventTime() + 2000L, convertedEvent.getX(),
                            convertedEvent.getY(), convertedEvent.getPressure(), convertedEvent.getSize(),
                            convertedEvent.getMetaState());
                    userTouchListener.onTouch(StickersImageView.this, convertedEvent);
                    convertedEvent.recycle();
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps on a sticker go to onStickerDoubleTap; when no sticker is hit the
                // event is left unhandled.
                if (stickerStateListener != null && isEnabled() && stickersEnabled) {
                    StickerDrawable hit = findStickerAtPreferNonCropped(e.getX(), e.getY());
                    if (hit != null) {
                        stickerStateListener.onStickerDoubleTap(hit);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Image flings only run when no sticker has focus, since otherwise a drag moves
                // the sticker.
                return focusedSticker == null && startFling(velocityX, velocityY);
            }
        });
    }

    /**
     * Stores the value and applies it to the current frame; setCollageFrame reapplies it to later
     * frames.
     */
    public void setFrameAdjustment(float frameAdjust) {
        this.frameAdjustment = frameAdjust;
        applyFrameAdjustment();
    }

    public void applyFrameAdjustment() {
        if (collageFrame != null) {
            collageFrame.setAdjustment(frameAdjustment);
        }
    }

    /**
     * Builds a new frame only when a name and a loader are present and the current frame has a
     * different name, so repeated calls with the same name keep the existing frame.
     */
    public void refreshCollageFrame() {
        if (frameName != null && imageLoader != null
                && (collageFrame == null || !collageFrame.getName().equals(frameName))) {
            setCollageFrame(new CollageFrame(getContext(), frameName, imageLoader));
        }
    }

    /**
     * A null name removes the frame at once; a non-null name waits until an image loader is set,
     * since setImageLoader also calls refreshCollageFrame.
     */
    public void setFrame(String frameName) {
        this.frameName = frameName;
        if (this.frameName == null) {
            setCollageFrame(null);
        } else if (imageLoader != null) {
            refreshCollageFrame();
        }
    }

    public String getFrame() {
        return frameName;
    }

    public CollageFrame getCollageFrame() {
        return collageFrame;
    }

    /**
     * The old frame is kept for the crossfade: 300 ms when the new frame is null or simple, 600 ms
     * otherwise. With animation off previousCollageFrame still holds the old frame but is never
     * drawn, because drawCollageFrame checks that frameAnimator is started.
     */
    private void setCollageFrame(CollageFrame collageFrame) {
        previousCollageFrame = this.collageFrame;
        this.collageFrame = collageFrame;
        applyFrameAdjustment();
        if (previousCollageFrame != null && animateImageChanging) {
            boolean fast = this.collageFrame == null || this.collageFrame.isSimple();
            frameAnimator.setDuration(fast ? 300L : 600L);
            frameAnimator.start();
        }
    }

    /**
     * Crossfades by alpha while the animator runs: at progress 0.25 the old frame gets (1 - 0.25)
     * * 255 = 191 and the new one 63. Nothing is drawn when collageFrame is null.
     */
    private void drawCollageFrame(Canvas canvas) {
        if (collageFrame != null) {
            if (frameAnimator.isStarted() && previousCollageFrame != null) {
                float progress = (Float) frameAnimator.getAnimatedValue();
                previousCollageFrame.setAlpha((int) ((1.0F - progress) * 255.0F));
                previousCollageFrame.draw(canvas, visibleRect);
                collageFrame.setAlpha((int) (progress * 255.0F));
                collageFrame.draw(canvas, visibleRect);
            } else {
                collageFrame.setAlpha(255);
                collageFrame.draw(canvas, visibleRect);
            }
        }
    }

    /**
     * When set, onDraw dims the canvas just before painting the topmost sticker.
     */
    public void setHighlightTopSticker(boolean highlightTopSticker) {
        this.highlightTopSticker = highlightTopSticker;
    }

    /**
     * Keeps its own copy because the long-press handler replays events to this listener.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        super.setOnTouchListener(l);
        userTouchListener = l;
    }

    /**
     * Super state goes under "parent" so onRestoreInstanceState can unwrap it before restoreState.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("parent", super.onSaveInstanceState());
        saveState(bundle);
        return bundle;
    }

    /**
     * Writes the image URI, clips, clip params, adjustments, frame name and each sticker's own
     * state into the bundle. Running move animations are cancelled first.
     */
    public void saveState(Bundle bundle) {
        if (moveAnimator == null && focusedSticker != null) {
            ValueAnimator anim = focusedSticker.createEndAnimator();
            if (anim != null) {
                startMoveAnimator(anim);
            }
        }
        cancelAnimator();
        putImageUri(bundle, imageUri);
        if (clips != null && !clips.isEmpty()) {
            ArrayList<Parcelable> parcelables = new ArrayList<>(clips.size());
            for (Clip clip : clips) {
                // Each clip's copy() is stored rather than the live list.
                parcelables.add(clip.copy());
            }
            bundle.putParcelableArrayList("clips", parcelables);
        }
        bundle.putParcelable("clip_params", new ClipParams(clipParams));
        bundle.putFloat("image_adjust", imageAdjustment);
        bundle.putFloat("collage_frame_adjust", frameAdjustment);
        if (frameName != null) {
            bundle.putString("collage_frame", frameName);
        }
        int count = stickers.size();
        if (count > 0) {
            // A sticker saved mid-gesture is stored as Focused, so the saved state never holds
            // Transformed.
            if (focusedSticker != null && StickerState.Transformed.equals(focusedSticker.getStickerState())) {
                focusedSticker.setStickerState(StickerState.Focused);
            }
            ArrayList<Parcelable> stickerBundles = new ArrayList<>(count);
            Iterator<StickerDrawable> it = stickers.descendingIterator();
            while (it.hasNext()) {
                StickerDrawable drawable = it.next();
                // A cell sticker dragged out of its cell is put back into its last clip before
                // saving.
                if (hasClips() && !drawable.isInClip() && drawable.getLastClip() != null) {
                    drawable.applyClip(drawable.getLastClip());
                }
                // Saved in drawing order, descending.
                stickerBundles.add(drawable.saveState());
            }
            bundle.putParcelableArrayList("stickers", stickerBundles);
        }
    }

    /**
     * Static so callers can build a bundle holding just the image under the same key restoreState
     * reads.
     */
    public static Bundle putImageUri(Bundle bundle, Uri uri) {
        bundle.putParcelable("image_uri", uri);
        return bundle;
    }

    /**
     * Only a Bundle made by onSaveInstanceState is unwrapped; any other state goes straight to the
     * superclass.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null && state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("parent"));
            restoreState(bundle);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void setImageAdjustment(float adjustment) {
        imageAdjustment = adjustment;
        applyImageAdjustment();
    }

    public void applyImageAdjustment() {
        if (imageDrawable instanceof Adjustable) {
            ((Adjustable) imageDrawable).setAdjustment(imageAdjustment);
        }
    }

    /**
     * Applies the saved parts in order: image, clips, clip params, frame, adjustments, then
     * stickers. Bundle.getFloat returns 0 for a missing key, so a bundle without adjustments sets
     * them to 0 rather than leaving them unset. Stickers are replaced only when the bundle holds a
     * list.
     */
    public void restoreState(Bundle bundle) {
        Uri uri = (Uri) bundle.getParcelable("image_uri");
        if (uri != null) {
            setImageUri(uri);
        }
        if (bundle.containsKey("clips")) {
            setClips(bundle.<Clip>getParcelableArrayList("clips"));
        }
        if (bundle.containsKey("clip_params")) {
            setClipParams((ClipParams) bundle.getParcelable("clip_params"));
        }
        if (bundle.containsKey("collage_frame")) {
            setFrame(bundle.getString("collage_frame"));
        }
        setImageAdjustment(bundle.getFloat("image_adjust"));
        setFrameAdjustment(bundle.getFloat("collage_frame_adjust"));
        ArrayList<Bundle> stickerBundles = bundle.getParcelableArrayList("stickers");
        if (stickerBundles != null) {
            clearAllStickers();
            addStickersFromBundles(stickerBundles);
        }
    }

    /**
     * Sizes the view from the image and padding. When one axis is not EXACTLY, the other axis is
     * fitted to the image aspect. Example with no padding: image 400x300, width EXACTLY 800,
     * height AT_MOST 1000 gives measureAxis sizes 800 and 300, aspect 1.333; width stays 800 and
     * height becomes 800 / 1.333 = 600, within 1000.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean fitWidth = false;
        boolean fitHeight = false;
        int drawableWidth;
        int drawableHeight;
        if (imageDrawable == null) {
            drawableWidth = 0;
            drawableHeight = 0;
        } else {
            // At least 1 so the aspect division never divides by zero when the size is unknown
            // (-1).
            drawableWidth = Math.max(imageWidth, 1);
            drawableHeight = Math.max(imageHeight, 1);
            // An axis that is not EXACTLY may shrink or grow to follow the image's aspect ratio.
            fitWidth = View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY;
            fitHeight = View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY;
        }

        int paddingLeftRight = getPaddingLeft() + getPaddingRight();
        int paddingTopBottom = getPaddingTop() + getPaddingBottom();

        int width;
        int height;
        // Both axes exact, or no image: the desired size is resolved against the specs with no
        // aspect fitting.
        if (!fitWidth && !fitHeight) {
            int minWidth = Math.max(drawableWidth + paddingLeftRight, getSuggestedMinimumWidth());
            int minHeight = Math.max(drawableHeight + paddingTopBottom, getSuggestedMinimumHeight());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                width = resolveSize(minWidth, widthMeasureSpec);
                height = resolveSize(minHeight, heightMeasureSpec);
            } else {
                width = resolveSizeAndState(minWidth, widthMeasureSpec, 0);
                height = resolveSizeAndState(minHeight, heightMeasureSpec, 0);
            }
        } else {
            int measuredWidth = measureAxis(drawableWidth + paddingLeftRight, widthMeasureSpec);
            int measuredHeight = measureAxis(drawableHeight + paddingTopBottom, heightMeasureSpec);
            float aspect = (float) drawableWidth / drawableHeight;
            // Keep the drawable's aspect ratio along the non-exact axis
            if (aspect != 0.0F && Math.abs((float) (measuredWidth - paddingLeftRight)
                    / (measuredHeight - paddingTopBottom) - aspect) > 1e-07) {
                boolean done;
                // Width is first derived from the height; if that fits within the measured width
                // it is kept and the height stays as measured.
                if (fitWidth && (width = (int) ((measuredHeight - paddingTopBottom) * aspect)
                        + paddingLeftRight) <= measuredWidth) {
                    done = true;
                } else {
                    done = false;
                    width = measuredWidth;
                }
                // Otherwise the width stays as measured and, if the height may adapt, it follows
                // the aspect, never above the measured height.
                if (!done && fitHeight) {
                    height = (int) ((width - paddingLeftRight) / aspect) + paddingTopBottom;
                    if (height > measuredHeight) {
                        height = measuredHeight;
                    }
                } else {
                    height = measuredHeight;
                }
            } else {
                height = measuredHeight;
                width = measuredWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * AT_MOST caps the desired size, EXACTLY replaces it and UNSPECIFIED keeps it.
     */
    private int measureAxis(int measuredSize, int measureSpec) {
        switch (View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.AT_MOST:
                measuredSize = Math.min(measuredSize, View.MeasureSpec.getSize(measureSpec));
                break;
            case View.MeasureSpec.EXACTLY:
                measuredSize = View.MeasureSpec.getSize(measureSpec);
                break;
            default:
                break;
        }
        return measuredSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Must be set before updateImageLayout, which does nothing until the view has been sized
        // once.
        sizeChanged = true;
        updateImageLayout();
    }

    /**
     * Whether stickers are clipped to the image bounds while drawing. Defaults to true.
     */
    public void setClipImageBounds(boolean clipImageBounds) {
        clipToImageBounds = clipImageBounds;
    }

    /**
     * Plain display matrix for stickers outside cells; for cell stickers, a cached copy with the
     * clip inset applied, rebuilt after resetMatrixCache.
     */
    private Matrix getDisplayMatrix(boolean applyClips) {
        Matrix matrix;
        if (!applyClips) {
            matrix = displayMatrix;
        } else {
            if (cachedDisplayMatrix.isIdentity()) {
                cachedDisplayMatrix.set(displayMatrix);
                applyClipInset(clipParams, visibleRect, cachedDisplayMatrix, scratchMatrix, offscreenRect);
            }
            matrix = cachedDisplayMatrix;
        }
        return matrix;
    }

    /**
     * Inverse of getDisplayMatrix(applyClips); the inset inverse is cached on the same
     * identity-means-empty rule.
     */
    private Matrix getInverseMatrix(boolean applyClips) {
        Matrix matrix;
        if (!applyClips) {
            matrix = displayInverse;
        } else {
            if (cachedInverseMatrix.isIdentity()) {
                getDisplayMatrix(applyClips).invert(cachedInverseMatrix);
            }
            matrix = cachedInverseMatrix;
        }
        return matrix;
    }

    /**
     * Must run whenever displayMatrix or the clip inset changes, or cell stickers would be drawn
     * and hit-tested with stale matrices.
     */
    private void resetMatrixCache() {
        cachedDisplayMatrix.reset();
        cachedInverseMatrix.reset();
    }

    /**
     * Insets the matrix by the clip params inset.
     */
    public static void applyClipInset(ClipParams params, RectF sourceRect, Matrix writeMatrix,
                                      Matrix scratchMatrix, RectF scratchRect) {
        // An inset of zero or less leaves the matrix untouched. Otherwise the source rect shrinks
        // on every side by inset times its shorter side over four, and the matrix maps it into
        // that smaller rect: inset 0.2 on an 800x600 rect gives 0.2 * 600 / 4 = 30 px per side.
        if (!(params.getInset() <= 0.0F)) {
            scratchRect.set(sourceRect);
            float insetBy = params.getInset() * Math.min(sourceRect.width(), sourceRect.height()) / 4.0F;
            scratchRect.inset(insetBy, insetBy);
            scratchMatrix.setRectToRect(sourceRect, scratchRect, Matrix.ScaleToFit.CENTER);
            writeMatrix.postConcat(scratchMatrix);
        }
    }

    /**
     * Reveals the new image through a growing circle over the old one. The drawable bounds start
     * at 0,0, so the distance from the origin to the centre is half the diagonal: 400x300 bounds
     * give a final radius of 250.
     */
    private void drawImage(Canvas canvas) {
        if (imageFadeAnimator.isStarted() && previousImageDrawable != null) {
            previousImageDrawable.draw(canvas);
            // The circular clip must be undone before anything else is drawn, hence the save and
            // restore around the new image.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            clipPath.reset();
            Rect bounds = imageDrawable.getBounds();
            float maxRadius = (float) Math.sqrt(
                    bounds.centerX() * bounds.centerX() + bounds.centerY() * bounds.centerY());
            float radius = (Float) imageFadeAnimator.getAnimatedValue() * maxRadius;
            clipPath.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
            Utils.clipCanvasToPath(canvas, clipPath);
            imageDrawable.draw(canvas);
            canvas.restore();
        } else {
            imageDrawable.draw(canvas);
        }
    }

    public void setAnimateImageChanging(boolean animateImageChanging) {
        this.animateImageChanging = animateImageChanging;
    }

    /**
     * Draws the image through displayMatrix and contentMatrix, then the sticker masks, the
     * stickers and the collage frame, then the focus frame of the focused sticker, the cell edit
     * overlay and the background selector. Nothing but the selector check runs without an image.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageDrawable != null) {
            canvas.save();
            // displayMatrix is concatenated before contentMatrix, so drawable pixels go to unit
            // space first and then to view pixels.
            canvas.concat(getDisplayMatrix(false));
            canvas.concat(contentMatrix);
            drawImage(canvas);
            canvas.restore();

            boolean frameNotDrawn;
            if (!stickers.isEmpty()) {
                int clipState = canvas.save();
                // Stickers are clipped to the on-screen image when clipping is on or a frame is
                // shown.
                if (clipToImageBounds || collageFrame != null) {
                    canvas.clipRect(visibleRect);
                }
                // Each sticker's area limit shrinks with the square root of the count: a 1080x1920
                // canvas with 4 stickers gives 1080 / 2 = 540 px and a maximum area of 291600.
                int maxLength = (int) (Math.min(canvas.getHeight(), canvas.getWidth())
                        / Math.pow(stickers.size(), 0.5));
                int maxArea = maxLength * maxLength;
                // Masks go below the stickers, so they must be drawn first.
                drawStickerMasks(canvas);
                Iterator<StickerDrawable> it = stickers.descendingIterator();
                boolean cropped = hasClips();
                // With clips, cropped stickers are drawn first, then the frame, then the other stickers
                boolean secondPass = false;
                boolean croppedPass = true;
                frameNotDrawn = true;
                while (it.hasNext()) {
                    if (frameNotDrawn && secondPass) {
                        drawCollageFrame(canvas);
                        frameNotDrawn = false;
                    }
                    StickerDrawable d = it.next();
                    boolean nextCroppedPass;
                    // When the first pass runs out with clips present, the iterator restarts for a
                    // second pass; the current sticker is still judged as part of the cropped
                    // pass. With one sticker it is visited twice, once per pass, with the frame
                    // drawn between.
                    if (cropped && !it.hasNext() && croppedPass) {
                        it = stickers.descendingIterator();
                        secondPass = true;
                        nextCroppedPass = false;
                    } else {
                        nextCroppedPass = croppedPass;
                    }
                    // In the cropped pass only CroppedImageStickerDrawables are drawn and in the
                    // second pass only the others, so each sticker is drawn once. Without clips
                    // every sticker is drawn in one pass and the frame comes afterwards.
                    if (cropped && croppedPass ^ d instanceof CroppedImageStickerDrawable) {
                        croppedPass = nextCroppedPass;
                        continue;
                    }
                    // Dims everything already painted just before the last, topmost sticker.
                    if (highlightTopSticker && !it.hasNext()) {
                        canvas.drawColor(getResources().getColor(R.color.stckr_edit_text_collage_dim));
                    }
                    // Params, area limit, touch flag and corner state are reset on every sticker
                    // each frame because the stickers keep no link back to this view.
                    d.setClipParams(clipParams);
                    d.setMaxArea(maxArea);
                    d.setTouched(!downPoint.equals(-1.0F, -1.0F));
                    // Pressed states take priority in the order layer, delete, scale; DISABLED
                    // when corners cannot be shown.
                    d.setActiveCornerState(canShowActiveCorners()
                            ? layerPressed ? StickerDrawable.ActiveCornerState.LAYER_PRESSED
                            : deletePressed ? StickerDrawable.ActiveCornerState.DELETE_PRESSED
                            : scalePressed ? StickerDrawable.ActiveCornerState.SCALE_PRESSED
                            : StickerDrawable.ActiveCornerState.NORMAL
                            : StickerDrawable.ActiveCornerState.DISABLED);
                    int drawCount;
                    // A sticker may carry its own canvas matrix, applied only around its own
                    // drawing.
                    if (d.getCanvasMatrix() != null) {
                        drawCount = canvas.save();
                        canvas.concat(d.getCanvasMatrix());
                    } else {
                        drawCount = 0;
                    }
                    d.draw(canvas, getDisplayMatrix(d.isInClip()), getInverseMatrix(d.isInClip()));
                    if (d.getCanvasMatrix() != null) {
                        canvas.restoreToCount(drawCount);
                    }
                    croppedPass = nextCroppedPass;
                }
                canvas.restoreToCount(clipState);
            } else {
                frameNotDrawn = true;
            }
            if (frameNotDrawn) {
                drawCollageFrame(canvas);
            }

            // Draw the transforming sticker on top
            StickerDrawable focused = getFocusedSticker();
            // A focused cropped sticker dragged out of its cell shows no focus frame while the
            // finger is down.
            if (focused != null && focused.shouldDrawFocusFrame() && focused.isFocused()
                    && (!(focused instanceof CroppedImageStickerDrawable) || focused.isInClip()
                    || downPoint.equals(-1.0F, -1.0F))) {
                // The frame learns whether another sticker overlaps, which decides how its layer
                // corner is drawn.
                boolean hasOverlapping = findOverlappingSticker(focused) != null;
                focused.drawFocusFrame(canvas, getDisplayMatrix(focused.isInClip()),
                        getInverseMatrix(focused.isInClip()), hasOverlapping);
            }
            drawEditOverlay(canvas, getDisplayMatrix(true));
        }
        // The selector covers the on-screen image rect, trimmed on each side by the larger of the
        // selector padding and the view padding, then rounded to whole pixels.
        if (bgSelector != null && bgSelector.isVisible() && imageDrawable != null) {
            imageDrawable.copyBounds(imageBoundsRect);
            bgBoundsRect.set(imageBoundsRect);
            contentMatrix.mapRect(bgBoundsRect);
            getDisplayMatrix(false).mapRect(bgBoundsRect);
            bgBoundsRect.intersect(Math.max(bgSelectorPadding.left, getPaddingLeft()),
                    Math.max(bgSelectorPadding.top, getPaddingTop()),
                    getWidth() - Math.max(bgSelectorPadding.right, getPaddingRight()),
                    getHeight() - Math.max(bgSelectorPadding.bottom, getPaddingBottom()));
            bgBoundsRect.round(imageBoundsRect);
            bgSelector.setBounds(imageBoundsRect);
            bgSelector.draw(canvas);
        }
    }

    /**
     * Draws the stickers' alpha mask; on hardware accelerated canvases it goes through an offscreen bitmap.
     */
    public void drawStickerMasks(Canvas canvas) {
        // Nothing is drawn when the cells have no roundness.
        if (clipParams.getRoundness() != 0.0F) {
            boolean supportHardwareBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && canvas.isHardwareAccelerated();
            Canvas targetCanvas;
            if (supportHardwareBuffer) {
                int width = (int) (canvas.getWidth() / 1.0F);
                int height = (int) (canvas.getHeight() / 1.0F);
                if (offscreenBitmap != null && !offscreenBitmap.isRecycled()) {
                    // The buffer is reused when the canvas size is unchanged and replaced
                    // otherwise, so a resize costs one new allocation.
                    if (offscreenBitmap.getWidth() == width && offscreenBitmap.getHeight() == height) {
                        offscreenBitmap.eraseColor(Color.TRANSPARENT);
                    } else {
                        offscreenBitmap.recycle();
                        offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                    }
                } else {
                    offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                }
                targetCanvas = new Canvas(offscreenBitmap);
                targetCanvas.scale((float) offscreenBitmap.getWidth() / canvas.getWidth(),
                        (float) offscreenBitmap.getHeight() / canvas.getHeight());
            } else {
                targetCanvas = canvas;
            }
            Iterator<StickerDrawable> it = stickers.descendingIterator();
            while (it.hasNext()) {
                StickerDrawable d = it.next();
                d.setClipParams(clipParams);
                int drawCount;
                if (d.getCanvasMatrix() != null) {
                    drawCount = targetCanvas.save();
                    targetCanvas.concat(d.getCanvasMatrix());
                } else {
                    drawCount = 0;
                }
                // The sticker is told whether it is drawing into the offscreen buffer or directly
                // onto the screen canvas.
                d.drawMask(targetCanvas, getDisplayMatrix(true), supportHardwareBuffer);
                if (d.getCanvasMatrix() != null) {
                    targetCanvas.restoreToCount(drawCount);
                }
            }
            if (supportHardwareBuffer && offscreenBitmap != null && !offscreenBitmap.isRecycled()) {
                if (maskPaint == null) {
                    maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    maskPaint.setColor(Color.BLACK);
                }
                offscreenRect.set(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight());
                // Drawing an ALPHA_8 bitmap paints the paint's colour through its alpha, so the
                // mask lands in black.
                canvas.drawBitmap(offscreenBitmap, null, offscreenRect, maskPaint);
            }
        }
    }

    /**
     * Renders only the stickers into a small bitmap whose longer side is 120 px: 600x400 bounds
     * give aspect 1.5 and a 120x80 bitmap, 200x400 give 60x120. The image drawable must be set
     * with non-empty bounds.
     */
    public Bitmap getDraftBitmap() {
        float aspect = (float) imageDrawable.getBounds().width() / imageDrawable.getBounds().height();
        int width = (int) (aspect > 1.0F ? DRAFT_IMAGE_SIZE : DRAFT_IMAGE_SIZE * aspect);
        int height = (int) (!(aspect < 1.0F) ? DRAFT_IMAGE_SIZE / aspect : DRAFT_IMAGE_SIZE);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        // Scaling the unit square to the bitmap size makes stickers draw in bitmap pixels.
        matrix.postScale(width, height);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        Iterator<StickerDrawable> it = stickers.descendingIterator();
        while (it.hasNext()) {
            it.next().draw(canvas, matrix, inverse);
        }
        return bitmap;
    }

    /**
     * editClipsPresent is true only when the list is non-empty and every clip is non-null and
     * editable; an empty or null list leaves it false.
     */
    public void setClips(ArrayList<Clip> clips) {
        editClipsPresent = false;
        this.clips = clips;
        if (clips != null) {
            // Set only when every clip is editable
            for (Clip clip : clips) {
                editClipsPresent = clip != null && clip.isEditable();
                if (!editClipsPresent) {
                    break;
                }
            }
        }
    }

    public ArrayList<Clip> getClips() {
        return clips;
    }

    /**
     * Only the inset changes the display matrices, so the cache is cleared only when the inset
     * differs.
     */
    public void setClipParams(ClipParams newParams) {
        if (newParams.getInset() != clipParams.getInset()) {
            resetMatrixCache();
        }
        clipParams.set(newParams);
        invalidate();
    }

    /**
     * Returns a small square around the midpoint of one side, grown by the margin: the left side
     * of (0.5, 0, 1, 0.5) gives (0.46, 0.21, 0.54, 0.29). Any other gravity leaves the target as
     * it was and then grows it.
     */
    public static RectF getEdgeRect(RectF rect, int gravity, RectF target) {
        if (gravity == Gravity.LEFT) {
            target.set(rect.left, rect.centerY(), rect.left, rect.centerY());
        } else if (gravity == Gravity.RIGHT) {
            target.set(rect.right, rect.centerY(), rect.right, rect.centerY());
        } else if (gravity == Gravity.TOP) {
            target.set(rect.centerX(), rect.top, rect.centerX(), rect.top);
        } else if (gravity == Gravity.BOTTOM) {
            target.set(rect.centerX(), rect.bottom, rect.centerX(), rect.bottom);
        }
        target.inset(-EDIT_CELL_TOUCH_MARGIN, -EDIT_CELL_TOUCH_MARGIN);
        return target;
    }

    /**
     * While a focused cropped sticker is outside its cell, the cell under the last touch point is
     * outlined as the drop target. With edit cells shown, the focused cell's handles are drawn,
     * then the controls are rebuilt from all clips so later hit tests see every edge.
     */
    private void drawEditOverlay(Canvas canvas, Matrix matrix) {
        if (isStickersEnabled() && hasClips()) {
            StickerDrawable currentSticker = getFocusedSticker();
            if (currentSticker instanceof CroppedImageStickerDrawable && !currentSticker.isInClip()) {
                PointF focalPoint = mapToContent(lastTouchPoint.x, lastTouchPoint.y, true);
                for (Clip clip : clips) {
                    if (clip.contains(focalPoint.x, focalPoint.y)) {
                        clip.applyParams(clipParams);
                        clipPaint.setColor(0x880482FD);
                        clipPaint.setStyle(Paint.Style.STROKE);
                        clipPaint.setStrokeWidth(Clip.STROKE_WIDTH);
                        clip.draw(canvas, clipPaint, null, matrix);
                    }
                }
            }
            if (shouldShowEditCells()) {
                StickerDrawable focused = getFocusedSticker();
                if (focused != null && focused.canEditCell()) {
                    selectedClips.clear();
                    selectedClips.add(focused.getClip());
                    editClipControls.rebuildControls(selectedClips);
                    editClipControls.drawControls(canvas, matrix, selectedEditCell, clipParams);
                }
                // Drawing left only the focused cell's controls, so the full set is restored here
                // for hitTestControls.
                editClipControls.rebuildControls(clips);
            }
        }
    }

    private boolean hasClips() {
        return clips != null && !clips.isEmpty();
    }

    private boolean hasEditClips() {
        return hasClips() && editClipsPresent;
    }

    /**
     * Redraws only when editable clips exist and the value changed, since otherwise nothing on
     * screen depends on it.
     */
    public void setEditCellsSupported(boolean supported) {
        boolean oldValue = editCellsEnabled;
        editCellsEnabled = supported;
        if (hasEditClips() && oldValue != supported) {
            invalidate();
        }
    }

    private boolean shouldShowEditCells() {
        return hasEditClips() && editCellsEnabled;
    }

    public void setBgSelector(Drawable bgSelector) {
        this.bgSelector = bgSelector;
    }

    public void setBgSelectorVisible(boolean visible) {
        if (bgSelector != null) {
            bgSelector.setVisible(visible, false);
        }
    }

    public void setBgSelectorPadding(Rect rect) {
        bgSelectorPadding.set(rect);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Reports overlapping rendering only when a background with a current drawable exists.
        return getBackground() != null && getBackground().getCurrent() != null;
    }

    @Override
    public void setVisibility(int visibility) {
        // Drawable visibility is changed only while this view is its callback, so a drawable
        // shared elsewhere is left alone.
        super.setVisibility(visibility);
        if (imageDrawable != null && imageDrawable.getCallback() == this) {
            imageDrawable.setVisible(visibility == VISIBLE, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (imageDrawable != null && imageDrawable.getCallback() == this) {
            imageDrawable.setVisible(getVisibility() == VISIBLE, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (imageDrawable != null && imageDrawable.getCallback() == this) {
            imageDrawable.setVisible(false, false);
        }
    }

    /**
     * The same URI is ignored; null clears the drawable only when a URI was set, and a new URI
     * starts a load.
     */
    public void setImageUri(Uri imageUri) {
        if (imageUri == null) {
            if (this.imageUri != null) {
                this.imageUri = null;
                setImageDrawable(null);
            }
        } else if (!imageUri.equals(this.imageUri)) {
            this.imageUri = imageUri;
            loadImageFromUri();
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * Does nothing without a loader or URI; setImageLoader calls it again once a loader arrives.
     */
    private void loadImageFromUri() {
        if (imageLoader != null && imageUri != null) {
            imageLoader.load(imageUri, null, new IAsyncImageLoader.OnLoaded() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    // A recycled bitmap is reported as an exception instead of being drawn.
                    if (bitmap.isRecycled()) {
                        throw new IllegalStateException(TAG + " Bitmap ("
                                + imageUri.toString() + ") is recycled!");
                    }
                    setImageBitmap(bitmap);
                }

                @Override
                public void onLoaded(Drawable drawable) {
                    setImageDrawable(drawable);
                }

                @Override
                public boolean onFrameLoaded(Uri uri, Bitmap bitmap) {
                    // Animated frames are not handled; returning false leaves them to the loader.
                    return false;
                }
            });
        }
    }

    private void setImageBitmap(Bitmap bitmap) {
        // Wraps the bitmap only if it is not already the current drawable's bitmap.
        if (!(imageDrawable instanceof BitmapDrawable) || ((BitmapDrawable) imageDrawable).getBitmap() != bitmap) {
            Resources resources = getContext().getResources();
            setImageDrawable(new BitmapDrawable(resources, bitmap));
        }
    }

    /**
     * The stored adjustment is applied before the drawable is installed, unless none was set.
     */
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof Adjustable && imageAdjustment != Float.MIN_VALUE) {
            ((Adjustable) drawable).setAdjustment(imageAdjustment);
        }
        setImageDrawable(drawable, false);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.imageDrawable;
        // Redraws only when the image drawable actually changed state.
        if (drawable != null && drawable.isStateful() && drawable.setState(getDrawableState())) {
            invalidateDrawable(drawable);
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable == imageDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Reattaches this view as callback whenever the window becomes visible.
        if (imageDrawable != null && visibility == VISIBLE) {
            imageDrawable.setCallback(this);
        }
    }

    /**
     * Installs a new image, or reinstalls the same one when force is set. The size comes from the
     * drawable's bounds when they are non-empty, else from its intrinsic size. The old image is
     * kept for the reveal and the layout is redone before measuring and drawing.
     */
    public void setImageDrawable(Drawable imageDrawable, boolean force) {
        if (this.imageDrawable != imageDrawable || force) {
            previousImageDrawable = this.imageDrawable;
            if (this.imageDrawable != null) {
                // The old drawable's callback is cleared and its scheduled frames cancelled so it
                // can no longer redraw this view.
                this.imageDrawable.setCallback(null);
                unscheduleDrawable(this.imageDrawable);
            }
            this.imageDrawable = imageDrawable;
            if (this.imageDrawable != null) {
                this.imageDrawable.setCallback(this);
                this.imageDrawable.setVisible(getVisibility() == VISIBLE, true);
            }
            int w = -1;
            int h;
            if (imageDrawable == null) {
                h = -1;
            } else if (!imageDrawable.getBounds().isEmpty() && imageDrawable.getBounds().width() > 0
                    && imageDrawable.getBounds().height() > 0) {
                w = imageDrawable.getBounds().width();
                h = imageDrawable.getBounds().height();
            } else {
                w = imageDrawable.getIntrinsicWidth();
                h = imageDrawable.getIntrinsicHeight();
            }
            imageWidth = w;
            imageHeight = h;
            updateImageLayout();
            requestLayout();
            invalidate();
            if (animateImageChanging) {
                imageFadeAnimator.start();
            }
        }
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    /**
     * Rebuilds the base mapping after a size or image change. Example, no padding, 1000x800 view,
     * 2000x1000 image: contentMatrix scales the image to the unit square, the centred fit is
     * 1000x500 at top 150, so imagePadding is (0, 150, 0, 150), contentExtent (1, 1.6), and
     * baseMatrix maps the unit square to (0, 150, 1000, 650).
     */
    private void updateImageLayout() {
        if (sizeChanged) {
            baseMatrix.reset();
            int width = getWidth();
            int height = getHeight();
            RectF imageBounds = new RectF(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(),
                    height - getPaddingBottom());
            int contentWidth = (int) imageBounds.width();
            int contentHeight = (int) imageBounds.height();
            if (contentWidth > 0 && contentHeight > 0) {
                viewSize.set((int) imageBounds.width(), (int) imageBounds.height());
                // Half the content size as a fraction of the full view size: (0.5, 0.5) with no
                // padding.
                centerRatio.set(contentWidth * 0.5F / width, contentHeight * 0.5F / height);
                if (imageDrawable != null) {
                    int drawableWidth = contentWidth;
                    int drawableHeight;
                    if (imageWidth > 0 && imageHeight > 0) {
                        drawableWidth = imageWidth;
                        drawableHeight = imageHeight;
                    } else {
                        drawableHeight = contentHeight;
                    }
                    // The drawable is given its own pixel size so contentMatrix can map exactly
                    // those bounds to the unit square.
                    imageDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
                    RectF original = new RectF(0.0F, 0.0F, drawableWidth, drawableHeight);
                    contentMatrix.setRectToRect(original, UNIT_RECT, Matrix.ScaleToFit.FILL);
                    baseMatrix.setRectToRect(original, imageBounds, Matrix.ScaleToFit.CENTER);
                    baseMatrix.mapRect(original);
                    imagePadding.set(original.left, original.top, imageBounds.width() - original.right,
                            imageBounds.height() - original.bottom);
                    if (paddingChangeListener != null) {
                        paddingChangeListener.onImagePaddingChanged(this, imagePadding);
                    }
                    contentExtent.set(imageBounds.width() / original.width(),
                            imageBounds.height() / original.height());
                    // baseMatrix is first used to fit the image, then replaced by the
                    // unit-to-fitted-rect mapping that display matrices build on.
                    baseMatrix.setRectToRect(UNIT_RECT, original, Matrix.ScaleToFit.FILL);
                } else {
                    contentExtent.set(1.0F, 1.0F);
                    baseMatrix.setRectToRect(UNIT_RECT, imageBounds, Matrix.ScaleToFit.FILL);
                }
                // Recomputes displayMatrix, its inverse and visibleRect from the new base before
                // stickers are told about the layout.
                clampZoom();
                Iterator<StickerDrawable> stickerIterator = getStickers().descendingIterator();
                while (stickerIterator.hasNext()) {
                    stickerIterator.next().onViewLayoutChanged();
                }
            }
        }
    }

    public RectF getImagePadding() {
        return imagePadding;
    }

    /**
     * The new listener is told the current padding at once, so it need not wait for the next
     * layout.
     */
    public void setOnImagePaddingChangeListener(OnImagePaddingChangeListener paddingChangeListener) {
        this.paddingChangeListener = paddingChangeListener;
        if (imagePadding != null && this.paddingChangeListener != null) {
            this.paddingChangeListener.onImagePaddingChanged(this, imagePadding);
        }
    }

    @Deprecated
    public float getImageRotation() {
        return imageRotation;
    }

    @Deprecated
    public void setImageRotationDegree(float degree) {
        if (imageRotation != degree) {
            imageRotation = degree;
            updateImageLayout();
        }
    }

    public float getMinScale() {
        return minScale;
    }

    /**
     * Raises maxScale if needed to keep minScale <= maxScale, then re-clamps the current zoom.
     */
    public void setMinScale(float scale) {
        if (minScale != scale) {
            if (minScale < 1.0F) {
                throw new IllegalArgumentException("Min scale must not be less than SCALE_MIN");
            }
            minScale = scale;
            if (minScale > maxScale) {
                maxScale = minScale;
            }
            clampZoom();
        }
    }

    public float getMaxScale() {
        return maxScale;
    }

    /**
     * Lowers minScale if needed to keep it <= maxScale, then re-clamps the current zoom.
     */
    public void setMaxScale(float scale) {
        if (maxScale != scale) {
            if (minScale < 1.0F) {
                throw new IllegalArgumentException("Scale must not be less than SCALE_MIN");
            }
            maxScale = scale;
            if (minScale > maxScale) {
                minScale = maxScale;
            }
            clampZoom();
        }
    }

    /**
     * The focus is in unit coordinates, so scaling and clamping both pivot on the content point
     * under the fingers.
     */
    protected boolean onScale(float scaleFactor, float focusX, float focusY) {
        zoomMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        constrainMatrix(focusX, focusY);
        notifyZoomChanged();
        return true;
    }

    /**
     * The image itself never rotates, so no redraw is requested.
     */
    protected boolean onRotate(float rotation) {
        return false;
    }

    /**
     * preTranslate applies the unit delta before the existing zoom: content point a moves to where
     * point a + d used to be, so with d = current - last under the finger the image follows the
     * finger.
     */
    protected boolean onTranslate(float dx, float dy) {
        zoomMatrix.preTranslate(dx, dy);
        clampZoom();
        return true;
    }

    /**
     * Drags the focused sticker; a cell sticker held outside its clip switches to the sticker under the pointer.
     * Returns true if a redraw is needed.
     */
    protected boolean onDragTransform(float dx, float dy, MotionEvent motionEvent, Matrix matrix) {
        boolean result = false;
        StickerDrawable sticker = focusedSticker;
        if (sticker != null && motionEvent != null) {
            // Time since the finger went down, in ms.
            float timeElapsed = motionEvent.getEventTime() - motionEvent.getDownTime();
            // A switch is considered only in a collage of more than one cell, for a sticker in its
            // cell, once per gesture, with a single pointer, and on the down event or after the
            // finger has been held over 400 ms.
            if (hasClips() && clips.size() > 1 && sticker.isInClip()
                    && motionEvent.getDownTime() != lastEditDownTime && singleTapAllowed
                    && (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN || timeElapsed > 400.0F)) {
                boolean switchSticker;
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    switchSticker = false;
                    // After the down event, a switch needs the finger outside the sticker and more
                    // than 0.05 outside its cell.
                    boolean outsideSticker = !sticker.contains(motionEvent.getX(), motionEvent.getY(), matrix);
                    if (outsideSticker) {
                        float[] pointerPoints = {motionEvent.getX(), motionEvent.getY()};
                        getInverseMatrix(true).mapPoints(pointerPoints);
                        if (!sticker.getClip().contains(pointerPoints[0], pointerPoints[1], 0.05F)) {
                            switchSticker = true;
                        }
                    }
                } else {
                    switchSticker = true;
                }
                if (switchSticker) {
                    lastEditDownTime = motionEvent.getDownTime();
                    // Selects whatever cell sticker lies under the finger in unit coordinates.
                    selectSticker(getStickerAt(mapToContent(motionEvent.getX(), motionEvent.getY(), true)));
                    invalidate();
                }
            }
            // The drag is applied to the sticker captured on entry, even when focus has just moved
            // to another one.
            result = sticker.onDrag(dx, dy, motionEvent, matrix);
        }
        return result;
    }

    /**
     * Changing support resets the zoom and reports it.
     */
    public void setSupportZoom(boolean supported) {
        if (supportZoom != supported) {
            supportZoom = supported;
            zoomMatrix.reset();
            clampZoom();
            notifyZoomChanged();
        }
    }

    /**
     * Clamps around the unit centre, used when no gesture focus exists.
     */
    private void clampZoom() {
        constrainMatrix(0.5F, 0.5F);
    }

    /**
     * Keeps the zoom within [minScale, maxScale] about (cx, cy), then limits the pan so the image
     * edges cannot move past the view. The zoom-mapped unit centre must lie within centerRatio ±
     * (scale - extent) / 2: with no padding, contentExtent (1, 1.6) and scale 2, x stays in [0, 1]
     * and y in [0.3, 0.7]. Finally rebuilds the derived matrices.
     */
    private void constrainMatrix(float cx, float cy) {
        if (supportZoom) {
            // For the uniform scale used here, mapping radius 1 returns the scale factor.
            float scale = zoomMatrix.mapRadius(1.0F);
            if (!(scale < minScale) && (supportZoom || scale == minScale)) {
                if (scale > maxScale) {
                    float factor = maxScale / scale;
                    zoomMatrix.postScale(factor, factor, cx, cy);
                    scale = maxScale;
                }
            } else {
                float factor = minScale / scale;
                zoomMatrix.postScale(factor, factor, cx, cy);
                scale = minScale;
            }
            float halfX;
            // An axis the image does not overflow allows no pan at all.
            if (scale < contentExtent.x) {
                halfX = 0.0F;
            } else {
                halfX = (scale - contentExtent.x) * 0.5F;
            }
            float halfY;
            if (scale < contentExtent.y) {
                halfY = 0.0F;
            } else {
                halfY = (scale - contentExtent.y) * 0.5F;
            }
            RectF clamp = new RectF(centerRatio.x - halfX, centerRatio.y - halfY,
                    halfX + centerRatio.x, halfY + centerRatio.y);
            float[] center = {0.5F, 0.5F};
            zoomMatrix.mapPoints(center);
            float dx;
            if (center[0] < clamp.left) {
                dx = clamp.left - center[0];
            } else if (center[0] > clamp.right) {
                dx = clamp.right - center[0];
            } else {
                dx = 0.0F;
            }
            float dy;
            if (center[1] < clamp.top) {
                dy = clamp.top - center[1];
            } else if (center[1] > clamp.bottom) {
                dy = clamp.bottom - center[1];
            } else {
                dy = 0.0F;
            }
            if (dx != 0.0F || dy != 0.0F) {
                zoomMatrix.postTranslate(dx, dy);
            }
            displayMatrix.setConcat(baseMatrix, zoomMatrix);
        } else {
            displayMatrix.set(baseMatrix);
        }
        // Inverse, visible rect and clip cache are refreshed together, since every later mapping
        // reads them.
        displayMatrix.invert(displayInverse);
        displayMatrix.mapRect(visibleRect, UNIT_RECT);
        resetMatrixCache();
        // The one-touch radius is scaled through displayMatrix, so it grows with the zoom.
        oneTouchDetector.setTouchRadius(displayMatrix.mapRadius(0.02828427F));
    }

    public boolean isSupportZoom() {
        return supportZoom;
    }

    /**
     * True for any change from identity, including a leftover pan.
     */
    public boolean isZoomed() {
        return !zoomMatrix.isIdentity();
    }

    /**
     * Zooms in at the event point, or animates back if already zoomed.
     */
    public void zoomIn(MotionEvent motionEvent) {
        // Unzoomed, the translation keeps the tapped point in place, treating x / width as its
        // unit coordinate: a point at u maps to 2.5u + t, so t = -1.5u. A tap at the centre gives
        // t = -0.75 and the centre stays at 0.5. The result is then clamped like constrainMatrix
        // before animating.
        float dy = 0.0F;
        if (isSupportZoom()) {
            if (isZoomed()) {
                resetZoom();
            } else if (motionEvent != null && getWidth() > 0 && getHeight() > 0) {
                float nextX = -K_DEFAULT_ZOOM_SCALE * motionEvent.getX() * (1.0F - 1.0F / K_DEFAULT_ZOOM_SCALE)
                        / getWidth();
                float nextY = -K_DEFAULT_ZOOM_SCALE * motionEvent.getY() * (1.0F - 1.0F / K_DEFAULT_ZOOM_SCALE)
                        / getHeight();
                float halfX;
                if (K_DEFAULT_ZOOM_SCALE < contentExtent.x) {
                    halfX = 0.0F;
                } else {
                    halfX = (K_DEFAULT_ZOOM_SCALE - contentExtent.x) * 0.5F;
                }
                float halfY;
                if (K_DEFAULT_ZOOM_SCALE < contentExtent.y) {
                    halfY = 0.0F;
                } else {
                    halfY = (K_DEFAULT_ZOOM_SCALE - contentExtent.y) * 0.5F;
                }
                RectF clamp = new RectF(centerRatio.x - halfX, centerRatio.y - halfY,
                        halfX + centerRatio.x, halfY + centerRatio.y);
                float[] center = {0.5F * K_DEFAULT_ZOOM_SCALE + nextX, 0.5F * K_DEFAULT_ZOOM_SCALE + nextY};
                float dx = center[0] < clamp.left ? clamp.left - center[0]
                        : center[0] > clamp.right ? clamp.right - center[0] : 0.0F;
                if (center[1] < clamp.top) {
                    dy = clamp.top - center[1];
                } else if (center[1] > clamp.bottom) {
                    dy = clamp.bottom - center[1];
                }
                animateMatrixTo(K_DEFAULT_ZOOM_SCALE, dx + nextX, dy + nextY);
            }
        }
    }

    /**
     * Animates back to identity only when zoom is supported and some zoom is present.
     */
    public void resetZoom() {
        if (isSupportZoom() && isZoomed()) {
            animateMatrixTo(1.0F, 0.0F, 0.0F);
        }
    }

    /**
     * Interpolates scale and translation over 400 ms from the current zoom to the target,
     * bypassing constrainMatrix, so the target must already be within limits. Progress runs 1 to
     * 0, so each value is target + (start - target) * progress: from scale 1 to 2.5 at progress
     * 0.4 that is 1.9.
     */
    private void animateMatrixTo(float scale, float translateX, float translateY) {
        final float[] targetValues = {scale, 0.0F, translateX, 0.0F, scale, translateY, 0.0F, 0.0F, 1.0F};
        final float[] startValues = new float[9];
        final float[] currentValues = new float[9];
        zoomMatrix.getValues(startValues);
        zoomMatrix.getValues(currentValues);
        ValueAnimator progressAnimator = ValueAnimator.ofFloat(1.0F, 0.0F);
        progressAnimator.setDuration(400L);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                currentValues[Matrix.MTRANS_X] = targetValues[Matrix.MTRANS_X]
                        + (startValues[Matrix.MTRANS_X] - targetValues[Matrix.MTRANS_X]) * progress;
                currentValues[Matrix.MTRANS_Y] = targetValues[Matrix.MTRANS_Y]
                        + (startValues[Matrix.MTRANS_Y] - targetValues[Matrix.MTRANS_Y]) * progress;
                currentValues[Matrix.MSCALE_X] = targetValues[Matrix.MSCALE_X]
                        + (startValues[Matrix.MSCALE_X] - targetValues[Matrix.MSCALE_X]) * progress;
                currentValues[Matrix.MSCALE_Y] = progress
                        * (startValues[Matrix.MSCALE_Y] - targetValues[Matrix.MSCALE_Y])
                        + targetValues[Matrix.MSCALE_Y];
                zoomMatrix.setValues(currentValues);
                displayMatrix.setConcat(baseMatrix, zoomMatrix);
                displayMatrix.invert(displayInverse);
                displayMatrix.mapRect(visibleRect, UNIT_RECT);
                resetMatrixCache();
                ViewCompat.postInvalidateOnAnimation(StickersImageView.this);
                notifyZoomChanged();
            }
        });
        progressAnimator.start();
    }

    /**
     * Reports the X scale of the zoom matrix, 1 when unzoomed.
     */
    private void notifyZoomChanged() {
        if (zoomListener != null) {
            zoomMatrix.getValues(matrixValues);
            zoomListener.onZoomChanged(matrixValues[Matrix.MSCALE_X]);
        }
    }

    public void setOnZoomChangeListener(OnZoomChangeListener zoomChangedListener) {
        zoomListener = zoomChangedListener;
    }

    private float getBackgroundZoom() {
        float[] values = {0.0F, 0.0F, 1.0F, 1.0F};
        getDisplayMatrix(false).mapPoints(values);
        return (values[2] - values[0]) / viewSize.x;
    }

    /**
     * Translation of the display matrix in view pixels, returned as a new PointF.
     */
    public PointF getTranslate() {
        float[] values = matrixValues;
        getDisplayMatrix(false).getValues(values);
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    protected TreeSet<StickerDrawable> getStickers() {
        return stickers;
    }

    /**
     * Loads the image if none is shown yet, builds a pending frame, and gives the loader to every
     * image sticker already added.
     */
    public void setImageLoader(IAsyncImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        if (imageDrawable == null) {
            loadImageFromUri();
        }
        refreshCollageFrame();
        Iterator<StickerDrawable> it = getStickers().descendingIterator();
        while (it.hasNext()) {
            StickerDrawable d = it.next();
            if (d instanceof ImageStickerDrawable) {
                d.setImageLoader(this.imageLoader);
            }
        }
    }

    public IAsyncImageLoader getImageLoader() {
        return imageLoader;
    }

    public void addSticker(StickerDrawable d) {
        insertSticker(d, false);
    }

    /**
     * A sticker the set treats as already present is only logged; either way it gets the loader,
     * and a sticker that arrives focused is selected.
     */
    public void insertSticker(StickerDrawable d, boolean animate) {
        if (!stickers.add(d)) {
            Log.i("TestStickersImageView", "addSticker WTF!!!");
        }
        if (d instanceof ImageStickerDrawable) {
            d.setImageLoader(this.imageLoader);
        }
        if (d.isFocused()) {
            selectSticker(d, animate);
        }
    }

    public StickerDrawable addStickerFromBundle(Bundle bundle) {
        StickerDrawable sticker = StickerDrawable.fromBundle(context, bundle, imageLoader);
        addSticker(sticker);
        return sticker;
    }

    public void addStickersFromBundles(Collection<? extends Bundle> bundles) {
        for (Bundle bundle : bundles) {
            if (bundle != null) {
                // The bundle's class loader is set so parcelables inside it can be unmarshalled.
                // Null entries are skipped and each sticker is inserted with animation.
                bundle.setClassLoader(getContext().getClassLoader());
                insertSticker(StickerDrawable.fromBundle(context, bundle, imageLoader), true);
            }
        }
    }

    public boolean removeSticker(StickerDrawable d) {
        return removeSticker(d, false);
    }

    /**
     * Null is rejected. Focus is dropped first with the removing flag, so the listener learns the
     * sticker is going before it leaves the set.
     */
    public boolean removeSticker(StickerDrawable d, boolean quiet) {
        if (d == null) {
            throw new IllegalArgumentException("Null");
        }
        if (focusedSticker == d) {
            dropFocusInternal(quiet, true);
        }
        return stickers.remove(d);
    }

    public boolean clearAllStickers() {
        return clearStickers(false);
    }

    /**
     * Returns false and notifies nobody when there are no stickers.
     */
    public boolean clearStickers(boolean quiet) {
        boolean cleared = true;
        if (stickers.size() > 0) {
            dropFocusInternal(quiet, true);
            stickers.clear();
        } else {
            cleared = false;
        }
        return cleared;
    }

    public boolean selectSticker(StickerDrawable d) {
        return selectSticker(d, false);
    }

    /**
     * Focuses a selectable sticker that is not already focused. It is taken out of the set before
     * its state changes and put back afterwards, so if the ordering reads that state the TreeSet
     * never holds it at a stale position.
     */
    public boolean selectSticker(StickerDrawable d, boolean animate) {
        boolean changed;
        if (focusedSticker != d && d.isSelectable()) {
            boolean wasInSet = stickers.remove(d);
            if (!wasInSet) {
                // Fall back to an identity lookup when the ordered removal misses the sticker
                Iterator<StickerDrawable> it = stickers.descendingIterator();
                while (it.hasNext()) {
                    if (it.next() == d) {
                        it.remove();
                        wasInSet = true;
                        break;
                    }
                }
            }
            if (wasInSet) {
                // The non-short-circuit | makes both calls run; the old focus is dropped quietly,
                // so no onFocusCleared fires between the two stickers.
                changed = dropFocus(true) | d.setStickerState(StickerState.Focused);
                stickers.add(d);
                focusedSticker = d;
                if (stickerStateListener != null) {
                    stickerStateListener.onStickerFocused(d, animate);
                }
            } else {
                // An unknown sticker is logged with a stack trace and leaves focus unchanged.
                Log.e(TAG, "setFocusedSticker", new IllegalArgumentException("Unknown sticker!"));
                changed = false;
            }
        } else {
            changed = false;
        }
        return changed;
    }

    public StickerDrawable getFocusedSticker() {
        return focusedSticker;
    }

    public boolean dropFocus() {
        return dropFocus(false);
    }

    public boolean dropFocus(boolean quiet) {
        return dropFocusInternal(quiet, false);
    }

    /**
     * The field is cleared before the listener runs, so the listener sees no focused sticker.
     * quiet suppresses only onFocusCleared; onStickerUnfocused always fires when a sticker lost
     * focus.
     */
    public boolean dropFocusInternal(boolean quiet, boolean removingSticker) {
        boolean updated;
        if (focusedSticker != null) {
            updated = focusedSticker.setStickerState(StickerState.Visible);
            StickerDrawable d = focusedSticker;
            focusedSticker = null;
            if (stickerStateListener != null) {
                stickerStateListener.onStickerUnfocused(d, removingSticker);
                if (!quiet) {
                    stickerStateListener.onFocusCleared();
                }
            }
        } else {
            updated = false;
        }
        return updated;
    }

    public boolean removeFocusedSticker() {
        return focusedSticker != null && removeSticker(focusedSticker);
    }

    public void setOnStickerStateChangeListener(OnStickerStateChangeListener listener) {
        stickerStateListener = listener;
    }

    /**
     * Returns true only when disabling dropped a focused sticker whose state changed.
     */
    public boolean setStickersEnabled(boolean enabled) {
        if (stickersEnabled != enabled) {
            stickersEnabled = enabled;
            resetTouchState();
            if (!enabled) {
                return dropFocus();
            }
        }
        return false;
    }

    /**
     * A real change resets the touch state and, on disable, drops focus before the superclass
     * updates.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            resetTouchState();
            if (!enabled) {
                dropFocus();
            }
        }
        super.setEnabled(enabled);
    }

    public boolean isStickersEnabled() {
        return stickersEnabled;
    }

    /**
     * Corner buttons never show for a cropped image sticker.
     */
    protected boolean canShowActiveCorners() {
        return activeCornersEnabled && !(focusedSticker instanceof CroppedImageStickerDrawable);
    }

    public void setActiveCornerEnable(boolean enable) {
        activeCornersEnabled = enable;
    }

    public boolean isCellEditable() {
        return cellEditable;
    }

    public void setCellEditable(boolean enable) {
        cellEditable = enable;
    }

    /**
     * First selectable cell sticker, in ascending order, whose shape contains the view point under
     * the inset matrix.
     */
    public StickerDrawable findEditableStickerAt(float x, float y) {
        if (!stickers.isEmpty()) {
            for (StickerDrawable s : stickers) {
                if (s.isInClip() && s.isSelectable() && s.contains(x, y, getDisplayMatrix(s.isInClip()))) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * The topmost selectable sticker at the view point (x, y), preferring one that is not a cropped
     * photo.
     */
    public StickerDrawable getStickerAt(float x, float y) {
        return findStickerAtPreferNonCropped(x, y);
    }

    /**
     * The sticker whose collage cell holds the point (unit coordinates), or null.
     */
    public StickerDrawable getStickerAt(PointF contentPoint) {
        // Tests cell bounds, not the sticker shape, so any point inside a cell finds that cell's
        // sticker.
        for (StickerDrawable s : stickers) {
            if (s.isInClip() && s.isSelectable() && s.getClip().contains(contentPoint.x, contentPoint.y)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns the first hit sticker that is not cropped, else the last hit cropped one.
     */
    public StickerDrawable findStickerAtPreferNonCropped(float x, float y) {
        StickerDrawable result = null;
        if (!stickers.isEmpty()) {
            for (StickerDrawable s : stickers) {
                if (s.isSelectable() && s.contains(x, y, getDisplayMatrix(s.isInClip()))) {
                    // With ascending order [cropped A, sticker B] both hit, B is returned; if only
                    // cropped ones are hit, the last of them is returned.
                    if (!(s instanceof CroppedImageStickerDrawable)) {
                        return s;
                    }
                    result = s;
                }
            }
        }
        return result;
    }

    /**
     * Walks descending order, ignores cropped stickers and tests with the plain display matrix.
     */
    public StickerDrawable findTopmostStickerAt(float x, float y) {
        if (!stickers.isEmpty()) {
            Iterator<StickerDrawable> it = stickers.descendingIterator();
            while (it.hasNext()) {
                StickerDrawable s = it.next();
                if (!(s instanceof CroppedImageStickerDrawable) && s.isSelectable()
                        && s.contains(x, y, getDisplayMatrix(false))) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Looks for another selectable, non-cropped sticker whose unit rectangle meets this one's.
     * Rotated rectangles are compared by the bounding box of the rotated shape, with aspectRatio
     * taken from this sticker's image; without an image size a ratio of 1 is used. Needs at least
     * two stickers.
     */
    public StickerDrawable findOverlappingSticker(StickerDrawable sticker) {
        if (stickers.size() >= 2) {
            float aspectRatio;
            if (sticker.imageSize == null) {
                aspectRatio = 1.0F;
            } else {
                aspectRatio = sticker.imageSize.y / sticker.imageSize.x;
            }
            RectF bounds = sticker.rectangle;
            if (sticker.getRotationDegrees() % 180.0F != 0.0F) {
                bounds = new RectF();
                getRotatedBounds(sticker, scratchMatrix, bounds, aspectRatio);
            }
            Iterator<StickerDrawable> it = stickers.descendingIterator();
            while (it.hasNext()) {
                StickerDrawable s = it.next();
                if (!(s instanceof CroppedImageStickerDrawable) && s != sticker && s.isSelectable()
                        && stickerIntersects(bounds, s, scratchMatrix, offscreenRect, aspectRatio)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Content bounds mapped to view pixels with the matrix the sticker is drawn with.
     */
    public RectF getStickerBounds(StickerDrawable sticker) {
        Matrix matrix = getDisplayMatrix(sticker.isInClip());
        RectF bounds = sticker.getContentBounds();
        matrix.mapRect(bounds);
        return bounds;
    }

    /**
     * Only 0 and 180 degrees use the rectangle as is; other angles use the rotated bounding box,
     * built with the first sticker's aspect ratio for both.
     */
    private static boolean stickerIntersects(RectF bounds, StickerDrawable s, Matrix scratchMatrix,
                                             RectF scratchRect, float aspectRatio) {
        RectF stickerRect = s.rectangle;
        return s.getRotationDegrees() % 180.0F == 0.0F ? RectF.intersects(stickerRect, bounds)
                : RectF.intersects(getRotatedBounds(s, scratchMatrix, scratchRect, aspectRatio), bounds);
    }

    /**
     * Stretches Y by 1 / aspect to undo the image's proportions, rotates about the centre,
     * squeezes back, then takes the bounding box. A 0.2 x 0.1 rect with aspect 0.5 becomes a 0.2
     * square, rotated 45 degrees spans 0.283, and ends as 0.283 x 0.141.
     */
    private static RectF getRotatedBounds(StickerDrawable sticker, Matrix scratchMatrix, RectF writeRect,
                                          float aspectRatio) {
        RectF stickerRect = sticker.rectangle;
        scratchMatrix.setScale(1.0F, 1.0F / aspectRatio, stickerRect.centerX(), stickerRect.centerY());
        scratchMatrix.postRotate(sticker.getRotationDegrees(), stickerRect.centerX(), stickerRect.centerY());
        scratchMatrix.postScale(1.0F, aspectRatio, stickerRect.centerX(), stickerRect.centerY());
        scratchMatrix.mapRect(writeRect, stickerRect);
        return writeRect;
    }

    /**
     * Inverts into scratchMatrix on each call rather than reading a cached inverse.
     */
    private PointF mapToContent(float x, float y, boolean applyClips) {
        float[] points = {x, y};
        Matrix inverse = scratchMatrix;
        getDisplayMatrix(applyClips).invert(inverse);
        inverse.mapPoints(points);
        return new PointF(points[0], points[1]);
    }

    /**
     * Unit-space distance between the last and current pointer positions, using the matrix of the
     * sticker being dragged.
     */
    private PointF getDragDelta(float x, float y, boolean applyClips) {
        PointF last = mapToContent(lastTouchPoint.x, lastTouchPoint.y, applyClips);
        PointF current = mapToContent(x, y, applyClips);
        return new PointF(current.x - last.x, current.y - last.y);
    }

    /**
     * Sets the down point and the last point together, so the next drag delta starts from here.
     */
    private void setDownPoint(float x, float y) {
        downPoint.x = lastTouchPoint.x = x;
        downPoint.y = lastTouchPoint.y = y;
    }

    private void setDownPointFromMidpoint(float x1, float y1, float x2, float y2) {
        PointF mid = midpoint(x1, y1, x2, y2);
        setDownPoint(mid.x, mid.y);
    }

    private void setLastPoint(float x, float y) {
        lastTouchPoint.x = x;
        lastTouchPoint.y = y;
    }

    private void setLastPointFromMidpoint(float x1, float y1, float x2, float y2) {
        PointF mid = midpoint(x1, y1, x2, y2);
        setLastPoint(mid.x, mid.y);
    }

    /**
     * Puts the down point back to the (-1, -1) sentinel and redraws, which clears the touched
     * look.
     */
    private void resetTouchState() {
        singleTapAllowed = true;
        scalePressed = false;
        setDownPoint(-1.0F, -1.0F);
        invalidate();
    }

    /**
     * Negative coordinates mean no last point.
     */
    private boolean hasLastPoint() {
        return lastTouchPoint.x >= 0.0F && lastTouchPoint.y >= 0.0F;
    }

    private PointF getDownOffset(float x, float y) {
        float xOffset = x - downPoint.x;
        float yOffset = y - downPoint.y;
        return new PointF(xOffset, yOffset);
    }

    private float distanceFromDown(float x, float y) {
        PointF distance = getDownOffset(x, y);
        double xSquared = Math.pow(Math.abs(distance.x), 2.0);
        return (float) Math.sqrt(Math.pow(Math.abs(distance.y), 2.0) + xSquared);
    }

    private PointF midpoint(float x1, float y1, float x2, float y2) {
        return new PointF((x1 + x2) / 2.0F, (y1 + y2) / 2.0F);
    }

    /**
     * Routes each event when an image is shown and zoom or stickers are usable. Corner presses are
     * checked first; while delete or layer is held the detectors see nothing. Otherwise events
     * feed the tap, one-touch and long-press detectors, then cell-edge dragging, else the
     * two-finger detector and the per-action logic that selects, drags or pans. Returns false only
     * without an image or when touch is disabled.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean handled = true;
        if (imageDrawable == null) {
            handled = false;
        } else {
            boolean stickersTouchable = stickersEnabled && !stickers.isEmpty();
            if (isEnabled() && (supportZoom || stickersTouchable)) {
                // On the down event with corners shown, a scale-corner hit arms the one-touch
                // detector with the sticker's pivot; otherwise the delete and layer corners are
                // tested, layer only with more than one sticker.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && focusedSticker != null
                        && canShowActiveCorners()) {
                    scalePressed = focusedSticker.isScaleCornerHit(event.getX(), event.getY(),
                            getDisplayMatrix(focusedSticker.isInClip()));
                    if (scalePressed) {
                        PointF pivot = focusedSticker.getPivot(getDisplayMatrix(focusedSticker.isInClip()));
                        oneTouchDetector.setPivot(pivot);
                    } else {
                        this.deletePressed = focusedSticker.isDeleteCornerHit(event.getX(), event.getY(),
                                getDisplayMatrix(focusedSticker.isInClip()));
                        this.layerPressed = getStickersCount() > 1 && focusedSticker.isLayerCornerHit(
                                event.getX(), event.getY(), getDisplayMatrix(focusedSticker.isInClip()));
                    }
                }
                // Local snapshots made before ACTION_UP clears the fields, so the up event that
                // ends a corner press still skips the gesture handling below.
                boolean deletePressed = this.deletePressed;
                boolean layerPressed = this.layerPressed;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Delete fires only if the finger is still on the delete corner when lifted;
                    // the listener decides whether to remove.
                    if (focusedSticker != null && this.deletePressed && stickerStateListener != null
                            && focusedSticker.isDeleteCornerHit(event.getX(), event.getY(),
                            getDisplayMatrix(focusedSticker.isInClip()))) {
                        stickerStateListener.onStickerDelete(focusedSticker);
                    }
                    // Lifting on the layer corner focuses an overlapping sticker, cycling through
                    // the stack.
                    if (focusedSticker != null && layerPressed && focusedSticker.isLayerCornerHit(
                            event.getX(), event.getY(), getDisplayMatrix(focusedSticker.isInClip()))) {
                        StickerDrawable overlapping = findOverlappingSticker(focusedSticker);
                        if (overlapping != null) {
                            selectSticker(overlapping);
                            invalidate();
                        }
                    }
                    this.deletePressed = false;
                    this.layerPressed = false;
                }
                if (!deletePressed && !layerPressed) {
                    tapDetector.onTouchEvent(event);
                    oneTouchDetector.onSingleTouchEvent(event);
                    // Long press is not fed during a two-finger gesture; such a gesture with no
                    // focused sticker counts as dragging.
                    if (rotateDetector.isInProgress()) {
                        dragging = focusedSticker == null | dragging;
                    } else {
                        longPressDetector.onTouchEvent(event);
                    }
                    int pointerCount = event.getPointerCount();
                    // One extra pointer disables taps until resetTouchState.
                    singleTapAllowed = pointerCount == 1 & singleTapAllowed;
                    // Corner scaling ends if corners are hidden or a second finger lands.
                    scalePressed &= canShowActiveCorners() & singleTapAllowed;
                    // Cell-edge dragging takes the event first; its down time is remembered for
                    // the tap detector's narrow-cell rule.
                    if (stickersEnabled && !scalePressed && isCellEditable() && handleEditCellTouch(event)) {
                        lastEdgeDragDownTime = event.getDownTime();
                    } else {
                        // The pivot is cleared whenever corner scaling is not active, so the
                        // one-touch detector stops acting.
                        if (!scalePressed && oneTouchDetector.hasPivot()) {
                            oneTouchDetector.setPivot(null);
                        }
                        rotateDetector.onTouchEvent(event);
                        touchSwitch:
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN: {
                                // A new touch stops any fling in progress.
                                stopFling();
                                setDownPoint(event.getX(), event.getY());
                                // During corner scaling the last point is the midpoint between
                                // anchor and finger, the same point ACTION_MOVE measures from.
                                if (scalePressed && oneTouchDetector.hasPivot()) {
                                    PointF anchor = oneTouchDetector.computeAnchor(event);
                                    setLastPointFromMidpoint(anchor.x, anchor.y, event.getX(0), event.getY(0));
                                }
                                dragging = false;
                                if (stickersEnabled && hasLastPoint()) {
                                    // A leftover Transformed state is reset to Focused and no
                                    // focus switch is prepared for this touch.
                                    if (focusedSticker != null
                                            && StickerState.Transformed.equals(focusedSticker.getStickerState())) {
                                        if (focusedSticker.setStickerState(StickerState.Focused)) {
                                            invalidate();
                                        }
                                        break;
                                    }
                                    final StickerDrawable hit = findStickerAtPreferNonCropped(event.getX(), event.getY());
                                    // A switch is prepared only for a different selectable
                                    // sticker, outside corner scaling and outside the focused
                                    // sticker.
                                    if (hit != null && hit.isSelectable() && !hit.isFocused() && !scalePressed
                                            && (focusedSticker == null
                                            || focusedSticker instanceof CroppedImageStickerDrawable
                                            || !focusedSticker.contains(event.getX(), event.getY(),
                                            getDisplayMatrix(focusedSticker.isInClip())))
                                            && !dragging
                                            && (focusedSticker == null || !focusedSticker.contains(event.getX(),
                                            event.getY(), getDisplayMatrix(focusedSticker.isInClip())))) {
                                        // The down time ties the pending switch to this gesture;
                                        // the bounds allow undoing any move the old sticker gets
                                        // before the switch runs.
                                        pendingDragDownTime = event.getDownTime();
                                        if (focusedSticker != null) {
                                            savedBounds.set(focusedSticker.getContentBounds());
                                        } else {
                                            savedBounds.setEmpty();
                                        }
                                        // Switches focus to the touched sticker once dragging starts
                                        pendingDragRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Marks this gesture so its ACTION_UP does not
                                                // toggle focus again.
                                                lastTapDownTime = event.getDownTime();
                                                if (savedBounds != null && !savedBounds.isEmpty()
                                                        && getFocusedSticker() != null) {
                                                    // Puts back the bounds the old sticker had at down,
                                                    // undoing any drag it received in the first 50 ms.
                                                    getFocusedSticker().setContentBounds(savedBounds);
                                                }
                                                selectSticker(hit);
                                                invalidate();
                                            }
                                        };
                                    }
                                }
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                                // A released cropped sticker outside its cell gets a snap
                                // animation; otherwise the focused sticker plays its end
                                // animation.
                                if (stickersEnabled) {
                                    cancelAnimator();
                                    ValueAnimator animator;
                                    if (hasClips()) {
                                        animator = getSnapAnimator(event);
                                        if (animator != null) {
                                            startMoveAnimator(animator);
                                        }
                                    } else {
                                        animator = null;
                                    }
                                    if (animator == null && focusedSticker != null) {
                                        ValueAnimator endAnimator = focusedSticker.createEndAnimator();
                                        if (endAnimator != null) {
                                            startMoveAnimator(endAnimator);
                                        }
                                    }
                                    // Tap handling, skipped after a double tap.
                                    if (hasLastPoint() && !doubleTapped) {
                                        // The end of a drag returns the sticker to Focused without
                                        // a tap.
                                        if (focusedSticker != null
                                                && StickerState.Transformed.equals(focusedSticker.getStickerState())) {
                                            if (focusedSticker.setStickerState(StickerState.Focused)) {
                                                invalidate();
                                            }
                                        } else {
                                            StickerDrawable hit = findStickerAtPreferNonCropped(event.getX(), event.getY());
                                            if (hit != null) {
                                                if (hit.isFocused()) {
                                                    // Tapping the focused sticker unfocuses it, except
                                                    // in the gesture that just focused it, or when
                                                    // unfocusing changed nothing; then the listener gets
                                                    // a click.
                                                    if (lastTapDownTime != event.getDownTime() && dropFocus(false)) {
                                                        invalidate();
                                                    } else if (stickerStateListener != null) {
                                                        stickerStateListener.onFocusedStickerClick(hit);
                                                    }
                                                } else if (!dragging && lastTapDownTime != event.getDownTime()) {
                                                    selectSticker(hit);
                                                    invalidate();
                                                }
                                            } else if (lastTapDownTime != event.getDownTime()) {
                                                // A tap on no sticker reports an image click if it
                                                // lies inside the unit square and no second finger
                                                // or pan occurred, then drops focus.
                                                PointF point = mapToContent(event.getX(), event.getY(), false);
                                                if (stickerStateListener != null && singleTapAllowed
                                                        && point.x >= 0.0F && point.y >= 0.0F
                                                        && point.x <= 1.0F && point.y <= 1.0F) {
                                                    stickerStateListener.onImageClick();
                                                }
                                                if (dropFocus(false)) {
                                                    invalidate();
                                                }
                                            }
                                        }
                                    }
                                }
                                doubleTapped = false;
                                resetTouchState();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // The pending switch runs on the first single-finger move of the
                                // same gesture more than 50 ms after the down event.
                                if (pendingDragRunnable != null && singleTapAllowed
                                        && pendingDragDownTime == event.getDownTime()
                                        && event.getEventTime() - pendingDragDownTime > 50L) {
                                    pendingDragRunnable.run();
                                    savedBounds.setEmpty();
                                    pendingDragRunnable = null;
                                }
                                if (hasLastPoint()) {
                                    PointF lastPoint;
                                    // One finger uses its own position, or the anchor midpoint
                                    // while corner scaling; two or more use the midpoint of the
                                    // first two, so moving both fingers drags too.
                                    if (pointerCount == 1) {
                                        if (scalePressed && oneTouchDetector.hasPivot()) {
                                            lastPoint = midpoint(oneTouchDetector.getAnchor().x,
                                                    oneTouchDetector.getAnchor().y, event.getX(0), event.getY(0));
                                        } else {
                                            lastPoint = new PointF(event.getX(), event.getY());
                                        }
                                    } else {
                                        lastPoint = midpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                                    }
                                    // Delta in unit space, with the inset matrix when the focused
                                    // sticker sits in a cell.
                                    PointF dragOffset = getDragDelta(lastPoint.x, lastPoint.y,
                                            focusedSticker != null && focusedSticker.isInClip());
                                    if (focusedSticker != null) {
                                        // A sticker already Transformed moves on every event;
                                        // otherwise it starts only beyond tapSlop, and the
                                        // non-short-circuit | both drags it and sets Transformed.
                                        if (StickerState.Transformed.equals(focusedSticker.getStickerState())) {
                                            if (onDragTransform(dragOffset.x, dragOffset.y, event,
                                                    getDisplayMatrix(focusedSticker.isInClip()))) {
                                                invalidate();
                                            }
                                        } else if (distanceFromDown(lastPoint.x, lastPoint.y) > tapSlop
                                                && (onDragTransform(dragOffset.x, dragOffset.y, event,
                                                getDisplayMatrix(focusedSticker.isInClip()))
                                                | focusedSticker.setStickerState(StickerState.Transformed))) {
                                            invalidate();
                                        }
                                    } else if (dragging) {
                                        if (onTranslate(dragOffset.x, dragOffset.y)) {
                                            invalidate();
                                        }
                                    } else if (distanceFromDown(lastPoint.x, lastPoint.y) > tapSlop) {
                                        dragging = true;
                                        if (onTranslate(dragOffset.x, dragOffset.y)) {
                                            invalidate();
                                        }
                                        singleTapAllowed = false;
                                    }
                                    // Updated on every move so each delta covers only the latest
                                    // step.
                                    setLastPoint(lastPoint.x, lastPoint.y);
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_OUTSIDE:
                                // A cancelled gesture plays the end animation and returns a
                                // transformed sticker to Focused.
                                resetTouchState();
                                if (focusedSticker != null && focusedSticker.isFocused()
                                        && !StickerState.Focused.equals(focusedSticker.getStickerState())) {
                                    startMoveAnimator(focusedSticker.createEndAnimator());
                                    if (focusedSticker.setStickerState(StickerState.Focused)) {
                                        invalidate();
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                // Resets the reference to the two-finger midpoint so the first
                                // pinch move does not jump.
                                if (pointerCount <= 2) {
                                    setLastPointFromMidpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                                }
                                break;
                            case MotionEvent.ACTION_POINTER_UP:
                                // The count still includes the lifting pointer. From two, the
                                // remaining finger becomes the new down and last point. From
                                // three, the midpoint of the two staying pointers is used: lifting
                                // index 1 keeps 0 and 2, index 0 keeps 1 and 2, index 2 keeps 0
                                // and 1.
                                switch (pointerCount) {
                                    case 2:
                                        break;
                                    case 3: {
                                        int actionIndex = event.getActionIndex();
                                        int firstIndex = actionIndex == 0 ? 1 : 0;
                                        int secondIndex = actionIndex == 2 ? 1 : 2;
                                        setDownPointFromMidpoint(event.getX(firstIndex), event.getY(firstIndex),
                                                event.getX(secondIndex), event.getY(secondIndex));
                                        break touchSwitch;
                                    }
                                    default:
                                        break touchSwitch;
                                }
                                if (event.getActionIndex() == 0) {
                                    setDownPoint(event.getX(1), event.getY(1));
                                    break;
                                }
                                setDownPoint(event.getX(0), event.getY(0));
                                break;
                            default:
                                break;
                        }
                    }
                } else if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                    invalidate();
                }
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * True when first exceeds second by more than the margin: 0.5 against 0.45 is true, 0.5
     * against 0.5 is false.
     */
    private static boolean overlapsEdge(float first, float second) {
        return first - second > EDIT_CELL_TOUCH_MARGIN;
    }

    /**
     * Handles dragging of the edges between collage cells.
     */
    private boolean handleEditCellTouch(MotionEvent event) {
        boolean handled;
        // Runs only while edit cells are shown, and after the down event only while an edge drag
        // is active.
        if (shouldShowEditCells() && (event.getActionMasked() == MotionEvent.ACTION_DOWN || !editCells.isEmpty())) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // On the down event a focused or touched non-cropped sticker wins, so ordinary
                // stickers are never overridden by edge handles.
                if (focusedSticker != null && !(focusedSticker instanceof CroppedImageStickerDrawable)) {
                    return false;
                }
                StickerDrawable sticker = findStickerAtPreferNonCropped(event.getX(), event.getY());
                if (sticker != null && !(sticker instanceof CroppedImageStickerDrawable)) {
                    return false;
                }
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // The hit test returns the centre of the grabbed line in unit coordinates, or
                    // null on a miss.
                    float[] controlPoint = editClipControls.hitTestControls(event, getDisplayMatrix(true), clipParams);
                    if (controlPoint == null) {
                        handled = false;
                        break;
                    }
                    float minX = controlPoint[0] - EDIT_CELL_TOUCH_MARGIN;
                    float maxX = controlPoint[0] + EDIT_CELL_TOUCH_MARGIN;
                    float minY = controlPoint[1] - EDIT_CELL_TOUCH_MARGIN;
                    float maxY = controlPoint[1] + EDIT_CELL_TOUCH_MARGIN;
                    // Starts as a point at the control and grows along the line.
                    RectF editCellRect = new RectF(controlPoint[0], controlPoint[1], controlPoint[0], controlPoint[1]);
                    int axis = 0;
                    // Grow the edited line over all clip edges that lie on it
                    for (int index = 0; index < clips.size(); index++) {
                        RectF clipRect = clips.get(index).getBounds();
                        int gravity;
                        edgeFound:
                        {
                            // An edge joins if it is interior, lies within the margin of the
                            // control, matches the axis chosen so far and overlaps the current
                            // span by more than the margin. Between cells (0, 0, 0.5, 0.5) and
                            // (0.5, 0, 1, 0.5) a control at (0.5, 0.25) grows to x = 0.5 from y 0
                            // to 0.5; cells below that only touch at y = 0.5 do not join.
                            if (clipRect.left != 0.0F && clipRect.left > minX && clipRect.left < maxX
                                    && axis != EDGE_AXIS_HORIZONTAL) {
                                gravity = Gravity.LEFT;
                                if (overlapsEdge(editCellRect.bottom, clipRect.top)
                                        && overlapsEdge(clipRect.bottom, editCellRect.top)) {
                                    break edgeFound;
                                }
                            }
                            if (clipRect.right != 1.0F && clipRect.right > minX && clipRect.right < maxX
                                    && axis != EDGE_AXIS_HORIZONTAL) {
                                gravity = Gravity.RIGHT;
                                if (overlapsEdge(editCellRect.bottom, clipRect.top)
                                        && overlapsEdge(clipRect.bottom, editCellRect.top)) {
                                    break edgeFound;
                                }
                            }
                            if (clipRect.top != 0.0F && clipRect.top > minY && clipRect.top < maxY
                                    && axis != EDGE_AXIS_VERTICAL) {
                                gravity = Gravity.TOP;
                                if (overlapsEdge(editCellRect.right, clipRect.left)
                                        && overlapsEdge(clipRect.right, editCellRect.left)) {
                                    break edgeFound;
                                }
                            }
                            if (clipRect.bottom == 1.0F || !(clipRect.bottom > minY) || !(clipRect.bottom < maxY)
                                    || axis == EDGE_AXIS_VERTICAL) {
                                continue;
                            }
                            gravity = Gravity.BOTTOM;
                            if (!overlapsEdge(editCellRect.right, clipRect.left)
                                    || !overlapsEdge(clipRect.right, editCellRect.left)) {
                                continue;
                            }
                        }
                        // The first edge found fixes the axis for the rest of the scan.
                        if (axis == 0) {
                            axis = gravity != Gravity.LEFT && gravity != Gravity.RIGHT
                                    ? EDGE_AXIS_HORIZONTAL : EDGE_AXIS_VERTICAL;
                        }
                        if (axis == EDGE_AXIS_VERTICAL) {
                            if (clipRect.top < editCellRect.top || clipRect.bottom > editCellRect.bottom) {
                                editCellRect.top = Math.min(editCellRect.top, clipRect.top);
                                editCellRect.bottom = Math.max(editCellRect.bottom, clipRect.bottom);
                                // Growing the span may make clips already passed qualify, so the
                                // scan restarts from the first clip.
                                index = -1;
                            }
                        } else if (clipRect.left < editCellRect.left || clipRect.right > editCellRect.right) {
                            editCellRect.left = Math.min(editCellRect.left, clipRect.left);
                            editCellRect.right = Math.max(editCellRect.right, clipRect.right);
                            index = -1;
                        }
                    }
                    // Same edge tests against the final span; every image sticker that can edit
                    // its cell and whose clip matches gets an EditCell, and the one whose edge
                    // lies at the control becomes the selected cell.
                    for (Clip clip : clips) {
                        RectF clipRect = clip.getBounds();
                        int gravity;
                        edgeFound:
                        {
                            if (clipRect.left != 0.0F && clipRect.left > minX && clipRect.left < maxX
                                    && axis != EDGE_AXIS_HORIZONTAL) {
                                gravity = Gravity.LEFT;
                                if (overlapsEdge(editCellRect.bottom, clipRect.top)
                                        && overlapsEdge(clipRect.bottom, editCellRect.top)) {
                                    break edgeFound;
                                }
                            }
                            if (clipRect.right != 1.0F && clipRect.right > minX && clipRect.right < maxX
                                    && axis != EDGE_AXIS_HORIZONTAL) {
                                gravity = Gravity.RIGHT;
                                if (overlapsEdge(editCellRect.bottom, clipRect.top)
                                        && overlapsEdge(clipRect.bottom, editCellRect.top)) {
                                    break edgeFound;
                                }
                            }
                            if (clipRect.top != 0.0F && clipRect.top > minY && clipRect.top < maxY
                                    && axis != EDGE_AXIS_VERTICAL) {
                                gravity = Gravity.TOP;
                                if (overlapsEdge(editCellRect.right, clipRect.left)
                                        && overlapsEdge(clipRect.right, editCellRect.left)) {
                                    break edgeFound;
                                }
                            }
                            if (clipRect.bottom == 1.0F || !(clipRect.bottom > minY) || !(clipRect.bottom < maxY)
                                    || axis == EDGE_AXIS_VERTICAL) {
                                continue;
                            }
                            gravity = Gravity.BOTTOM;
                            if (!overlapsEdge(editCellRect.right, clipRect.left)
                                    || !overlapsEdge(clipRect.right, editCellRect.left)) {
                                continue;
                            }
                        }
                        if (axis == 0) {
                            axis = gravity != Gravity.LEFT && gravity != Gravity.RIGHT
                                    ? EDGE_AXIS_HORIZONTAL : EDGE_AXIS_VERTICAL;
                        }
                        Iterator<StickerDrawable> it = getStickers().descendingIterator();
                        while (it.hasNext()) {
                            StickerDrawable s = it.next();
                            if (s instanceof ImageStickerDrawable && s.canEditCell()
                                    && Utils.rectsEqual(s.getClip().getBounds(), clipRect)) {
                                EditCell cell = new EditCell(s, clipRect, gravity);
                                editCells.add(cell);
                                if (getEdgeRect(cell.bounds, cell.gravity, offscreenRect)
                                        .contains(controlPoint[0], controlPoint[1])) {
                                    selectedEditCell = cell;
                                }
                            }
                        }
                    }
                    // Control centre minus the finger position, both in unit coordinates.
                    editOffset.set(controlPoint[0], controlPoint[1]);
                    controlPoint[0] = event.getX();
                    controlPoint[1] = event.getY();
                    getInverseMatrix(true).mapPoints(controlPoint);
                    editOffset.offset(-controlPoint[0], -controlPoint[1]);
                    invalidate();
                    // Handled only if at least one cell was collected; otherwise the touch falls
                    // through to sticker handling.
                    handled = !editCells.isEmpty();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // Snap moved edges to nearby clip edges
                    for (EditCell cell : editCells) {
                        int gravity = cell.gravity;
                        int axis;
                        if (gravity != Gravity.LEFT && gravity != Gravity.RIGHT) {
                            axis = EDGE_AXIS_HORIZONTAL;
                        } else {
                            axis = EDGE_AXIS_VERTICAL;
                        }
                        // Each moved edge snaps to an interior edge of any clip on the same axis
                        // within the margin: an edge at 0.62 snaps to a neighbour at 0.6, within
                        // (0.58, 0.66). When several match, the last clip checked wins.
                        float currentValue = cell.getEdge();
                        float minValue = currentValue - EDIT_CELL_TOUCH_MARGIN;
                        float maxValue = EDIT_CELL_TOUCH_MARGIN + currentValue;
                        for (Clip clip : clips) {
                            RectF bounds = clip.getBounds();
                            float snapValue;
                            snapFound:
                            {
                                if (axis == EDGE_AXIS_VERTICAL) {
                                    snapValue = bounds.left;
                                    if (snapValue != 0.0F && snapValue != currentValue && bounds.left > minValue
                                            && bounds.left < maxValue) {
                                        break snapFound;
                                    }
                                    snapValue = bounds.right;
                                    if (snapValue != 1.0F && snapValue != currentValue && bounds.right > minValue
                                            && bounds.right < maxValue) {
                                        break snapFound;
                                    }
                                }
                                if (axis != EDGE_AXIS_HORIZONTAL) {
                                    continue;
                                }
                                snapValue = bounds.top;
                                if (snapValue == 0.0F || snapValue == currentValue || !(bounds.top > minValue)
                                        || !(bounds.top < maxValue)) {
                                    snapValue = bounds.bottom;
                                    if (snapValue == 1.0F || snapValue == currentValue || !(bounds.bottom > minValue)
                                            || !(bounds.bottom < maxValue)) {
                                        continue;
                                    }
                                }
                            }
                            cell.setEdge(snapValue, snapValue);
                        }
                    }
                    // Ends the drag so later events no longer come here.
                    editCells.clear();
                    selectedEditCell = null;
                    invalidate();
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // The finger maps to unit space plus the grab offset, is clamped by every cell
                    // in turn, and then the same value goes to all cells so the shared line stays
                    // straight.
                    float[] dragPoints = {event.getX(), event.getY()};
                    getInverseMatrix(true).mapPoints(dragPoints);
                    float newX = dragPoints[0] + editOffset.x;
                    float newY = dragPoints[1] + editOffset.y;
                    for (EditCell cell : editCells) {
                        newX = cell.clampX(newX);
                        newY = cell.clampY(newY);
                    }
                    for (EditCell cell : editCells) {
                        cell.setEdge(newX, newY);
                    }
                    invalidate();
                    handled = true;
                    break;
                }
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Returns the animation that moves a dragged cropped sticker into the clip under the pointer
     * or back to its last clip.
     */
    private ValueAnimator getSnapAnimator(MotionEvent motionEvent) {
        if (hasClips()) {
            StickerDrawable currentSticker = getFocusedSticker();
            if (currentSticker instanceof CroppedImageStickerDrawable && !currentSticker.isInClip()) {
                // A new cell is looked for only when no second finger was used in the gesture.
                if (singleTapAllowed) {
                    float[] focalPoint = {motionEvent.getX(), motionEvent.getY()};
                    getInverseMatrix(true).mapPoints(focalPoint);
                    for (Clip clip : clips) {
                        if (clip.contains(focalPoint[0], focalPoint[1])) {
                            StickerDrawable target = findEditableStickerAt(motionEvent.getX(), motionEvent.getY());
                            if (target == currentSticker && currentSticker.isInClip()) {
                                return null;
                            }
                            // Swap: the sticker in the target cell moves into the dragged
                            // sticker's last cell, or takes its bounds when there is none.
                            if (target instanceof CroppedImageStickerDrawable && target != currentSticker) {
                                if (currentSticker.isInClip()) {
                                    target.applyClip(currentSticker.getClip());
                                } else if (currentSticker.getLastClip() != null) {
                                    target.applyClip(currentSticker.getLastClip());
                                } else {
                                    target.setClip(null);
                                    target.setContentBounds(currentSticker.getContentBounds());
                                }
                            }
                            // Animates into a copy of the target clip.
                            ValueAnimator result = currentSticker.animateToClip(clip.copy());
                            invalidate();
                            return result;
                        }
                    }
                }
                // Dropped outside every cell, or with taps disabled, the sticker animates back
                // into its last clip.
                if (!currentSticker.isInClip()) {
                    Clip lastClip = currentSticker.getLastClip();
                    if (lastClip != null) {
                        ValueAnimator result = currentSticker.animateToClip(lastClip);
                        invalidate();
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null is ignored; a previous animator is not stopped here, so callers cancel first when
     * needed.
     */
    public void startMoveAnimator(ValueAnimator animator) {
        if (animator != null) {
            animator.addUpdateListener(redrawListener);
            animator.start();
            moveAnimator = animator;
        }
    }

    /**
     * Listeners are removed before end() so the jump to the final values does not trigger the
     * redraw listener.
     */
    public void finishAnimator() {
        if (moveAnimator != null && moveAnimator.isRunning()) {
            moveAnimator.removeAllUpdateListeners();
            moveAnimator.end();
            moveAnimator = null;
        }
    }

    public void cancelAnimator() {
        if (moveAnimator != null && moveAnimator.isRunning()) {
            moveAnimator.removeAllUpdateListeners();
            moveAnimator.cancel();
            moveAnimator = null;
        }
    }

    /**
     * A two-finger start puts the focused sticker into Transformed; a one-touch start changes no
     * state. Always returns true so the detector keeps reporting.
     */
    @Override
    public boolean onScaleAndRotateBegin(IBCScaleAndRotateGestureDetector detector) {
        if (stickersEnabled && focusedSticker != null
                && (detector instanceof OneTouchScaleAndRotateGestureDetector
                || focusedSticker.setStickerState(StickerState.Transformed))) {
            invalidate();
        }
        return true;
    }

    /**
     * With a focused sticker the gesture scales and rotates it about the focus in its unit space,
     * the non-short-circuit | making both calls run; otherwise it zooms the image about the focus.
     */
    @Override
    public boolean onScaleAndRotate(IBCScaleAndRotateGestureDetector detector) {
        float scale = detector.getScaleFactor();
        if (stickersEnabled && focusedSticker != null) {
            boolean oneTouch = detector instanceof OneTouchScaleAndRotateGestureDetector;
            PointF mapped = mapToContent(detector.getFocusX(), detector.getFocusY(), focusedSticker.isInClip());
            float rotation = (float) detector.getRotationDegrees();
            if (focusedSticker.scale(scale, mapped.x, mapped.y, oneTouch)
                    | focusedSticker.rotate(rotation, mapped.x, mapped.y, oneTouch)) {
                invalidate();
            }
        } else {
            float rotation = (float) detector.getRotationDegrees();
            PointF focus = mapToContent(detector.getFocusX(), detector.getFocusY(), false);
            if (onScale(scale, focus.x, focus.y) | onRotate(rotation)) {
                invalidate();
            }
        }
        return true;
    }

    @Override
    public void onScaleAndRotateEnd(IBCScaleAndRotateGestureDetector detector) {
    }

    /**
     * The scroll range is how far the zoomed image overflows the view: a 2000 px wide image in a
     * 1000 px view with its left at -300 gives maxX 1000 and startX 300. A fling starts only if
     * its direction has room, e.g. a leftward velocity needs startX < maxX. Velocities are negated
     * because the scroll offset moves against the finger.
     */
    private boolean startFling(float velocityX, float velocityY) {
        boolean flingStarted = false;
        stopFling();
        RectF zoomCurrentBounds = new RectF();
        getDisplayMatrix(false).mapRect(zoomCurrentBounds, UNIT_RECT);
        int maxX = (int) (zoomCurrentBounds.width() - viewSize.x);
        int startX;
        if (maxX > 0) {
            startX = (int) -zoomCurrentBounds.left;
        } else {
            maxX = 0;
            startX = 0;
        }
        int maxY = (int) (zoomCurrentBounds.height() - viewSize.y);
        int startY;
        if (maxY > 0) {
            startY = (int) -zoomCurrentBounds.top;
        } else {
            maxY = 0;
            startY = 0;
        }
        if ((velocityX < 0.0F ? startX < maxX : startX > 0) || (velocityY < 0.0F ? startY < maxY : startY > 0)) {
            flingRunnable = new Fling(context, startX, startY, maxX, maxY, (int) -velocityX, (int) -velocityY);
            postFrame(flingRunnable);
            flingStarted = true;
        }
        return flingStarted;
    }

    /**
     * Returns whether a fling was running.
     */
    private boolean stopFling() {
        boolean flingStopped;
        if (flingRunnable != null) {
            flingRunnable.stop();
            flingRunnable = null;
            flingStopped = true;
        } else {
            flingStopped = false;
        }
        return flingStopped;
    }

    /**
     * Posts on the next animation frame where available, otherwise after 16 ms.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void postFrame(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postOnAnimation(runnable);
        } else {
            postDelayed(runnable, 16L);
        }
    }

    public int getStickersCount() {
        return stickers.size();
    }

    /**
     * Counts only ImageStickerDrawable instances.
     */
    public int getImageStickersCount() {
        Iterator<StickerDrawable> stickerIterator = getStickers().descendingIterator();
        int count = 0;
        while (stickerIterator.hasNext()) {
            if (stickerIterator.next() instanceof ImageStickerDrawable) {
                count++;
            }
        }
        return count;
    }

    /**
     * Continues the pan after a fling gesture.
     */
    class Fling implements Runnable {
        private int currentX = 0;
        private int currentY = 0;
        private Scroller scroller;

        /**
         * The scroller runs in pixel scroll offsets bounded by 0..maxX and 0..maxY.
         */
        public Fling(Context context, int startX, int startY, int maxX, int maxY, int velocityX, int velocityY) {
            scroller = new Scroller(context);
            scroller.fling(startX, startY, velocityX, velocityY, 0, maxX, 0, maxY);
            currentX = startX;
            currentY = startY;
        }

        /**
         * Forcing the scroller to finish makes the next run clear it and stop posting.
         */
        public void stop() {
            if (scroller != null) {
                scroller.forceFinished(true);
            }
        }

        @Override
        public void run() {
            // Each frame maps the old and new scroll offsets through the inverse display matrix;
            // translation cancels, leaving a unit delta. dx is old minus new because a growing
            // offset moves the content the other way. Frames repost until the scroller finishes.
            if (scroller.isFinished()) {
                scroller = null;
            } else if (scroller.computeScrollOffset()) {
                // previous position followed by the new one
                float[] points = {currentX, currentY, currentX = scroller.getCurrX(), currentY = scroller.getCurrY()};
                getInverseMatrix(false).mapPoints(points);
                float dx = points[0] - points[2];
                float dy = points[1] - points[3];
                onTranslate(dx, dy);
                invalidate();
                postFrame(this);
            }
        }
    }

    /**
     * An edge of a cell sticker's clip that is being dragged.
     */
    private static class EditCell {
        /**
         * Smallest cell size in unit coordinates: the larger of 0.09 and 100 /
         * DisplayDimension.shorterSide, so if that were 1000 the bound would be 0.1.
         */
        private final float minSize = Math.max(0.09F, 100.0F / DisplayDimension.shorterSide);
        public StickerDrawable sticker;
        public RectF bounds;
        public int gravity;

        private EditCell(StickerDrawable sticker, RectF bounds, int gravity) {
            this.sticker = sticker;
            this.bounds = bounds;
            this.gravity = gravity;
        }

        /**
         * Keeps the cell at least minSize wide: a LEFT edge with right at 0.5 and minSize 0.09
         * cannot pass 0.41.
         */
        public float clampX(float x) {
            if (gravity == Gravity.LEFT && bounds.right - x < minSize) {
                x = bounds.right - minSize;
            } else if (gravity == Gravity.RIGHT && x - bounds.left < minSize) {
                x = bounds.left + minSize;
            }
            return x;
        }

        /**
         * Same rule vertically for TOP and BOTTOM edges.
         */
        public float clampY(float y) {
            if (gravity == Gravity.TOP && bounds.bottom - y < minSize) {
                y = bounds.bottom - minSize;
            } else if (gravity == Gravity.BOTTOM && y - bounds.top < minSize) {
                y = bounds.top + minSize;
            }
            return y;
        }

        /**
         * Takes both coordinates but writes only the one matching the edge, then passes the new
         * bounds to the sticker.
         */
        public void setEdge(float x, float y) {
            if (gravity == Gravity.LEFT) {
                bounds.left = x;
            } else if (gravity == Gravity.RIGHT) {
                bounds.right = x;
            } else if (gravity == Gravity.TOP) {
                bounds.top = y;
            } else if (gravity == Gravity.BOTTOM) {
                bounds.bottom = y;
            }
            sticker.updateClipBounds(bounds);
        }

        /**
         * 0 for any gravity other than the four sides.
         */
        public float getEdge() {
            return gravity == Gravity.LEFT ? bounds.left : gravity == Gravity.RIGHT ? bounds.right
                    : gravity == Gravity.TOP ? bounds.top : gravity == Gravity.BOTTOM ? bounds.bottom : 0.0F;
        }
    }

    /**
     * Receives the X scale of the zoom matrix, 1 when unzoomed.
     */
    public interface OnZoomChangeListener {
        void onZoomChanged(float zoom);
    }

    /**
     * Handles drawn on the edges between collage cells.
     */
    private static class EditClipControls {
        /**
         * One control per distinct interior line, rebuilt by rebuildControls.
         */
        ArrayList<Control> controls = new ArrayList<>();
        /**
         * hitTestControls returns this very array, so the result is overwritten by the next hit
         * test or by the caller.
         */
        final float[] touchPoint = new float[2];
        private Drawable drawable;
        private Drawable pressedDrawable;

        public EditClipControls(Resources resources) {
            drawable = resources.getDrawable(R.drawable.stckr_move_control_rotated);
            pressedDrawable = resources.getDrawable(R.drawable.stckr_move_control_pressed_rotated);
        }

        /**
         * Creates a control at every interior edge of each clip, grows each control along its line
         * over the touching edges of all clips, as handleEditCellTouch does, then drops
         * duplicates. Left cells (0, 0, 0.5, 0.5) and (0, 0.5, 0.5, 1) beside one right cell give
         * two RIGHT controls that both grow to x = 0.5 from 0 to 1 and merge; the right cell's
         * LEFT control stays separate because gravity differs.
         */
        private void rebuildControls(ArrayList<Clip> clips) {
            controls.clear();
            for (Clip clip : clips) {
                RectF bounds = clip.getBounds();
                Control.addControls(controls, bounds, drawable, pressedDrawable, 0);
            }
            for (Control control : controls) {
                float minX = control.position.centerX() - EDIT_CELL_TOUCH_MARGIN;
                float maxX = control.position.centerX() + EDIT_CELL_TOUCH_MARGIN;
                float minY = control.position.centerY() - EDIT_CELL_TOUCH_MARGIN;
                float maxY = control.position.centerY() + EDIT_CELL_TOUCH_MARGIN;
                RectF compositeRect = control.position;
                int axis = 0;
                for (int index = 0; index < clips.size(); index++) {
                    RectF bounds = clips.get(index).getBounds();
                    int gravity;
                    edgeFound:
                    {
                        if (bounds.left != 0.0F && bounds.left > minX && bounds.left < maxX
                                && axis != EDGE_AXIS_HORIZONTAL) {
                            gravity = Gravity.LEFT;
                            if (StickersImageView.overlapsEdge(compositeRect.bottom, bounds.top)
                                    && StickersImageView.overlapsEdge(bounds.bottom, compositeRect.top)) {
                                break edgeFound;
                            }
                        }
                        if (bounds.right != 1.0F && bounds.right > minX && bounds.right < maxX
                                && axis != EDGE_AXIS_HORIZONTAL) {
                            gravity = Gravity.RIGHT;
                            if (StickersImageView.overlapsEdge(compositeRect.bottom, bounds.top)
                                    && StickersImageView.overlapsEdge(bounds.bottom, compositeRect.top)) {
                                break edgeFound;
                            }
                        }
                        if (bounds.top != 0.0F && bounds.top > minY && bounds.top < maxY
                                && axis != EDGE_AXIS_VERTICAL) {
                            gravity = Gravity.TOP;
                            if (StickersImageView.overlapsEdge(compositeRect.right, bounds.left)
                                    && StickersImageView.overlapsEdge(bounds.right, compositeRect.left)) {
                                break edgeFound;
                            }
                        }
                        if (bounds.bottom == 1.0F || !(bounds.bottom > minY) || !(bounds.bottom < maxY)
                                || axis == EDGE_AXIS_VERTICAL) {
                            continue;
                        }
                        gravity = Gravity.BOTTOM;
                        if (!StickersImageView.overlapsEdge(compositeRect.right, bounds.left)
                                || !StickersImageView.overlapsEdge(bounds.right, compositeRect.left)) {
                            continue;
                        }
                    }
                    if (axis == 0) {
                        axis = gravity != Gravity.LEFT && gravity != Gravity.RIGHT
                                ? EDGE_AXIS_HORIZONTAL : EDGE_AXIS_VERTICAL;
                    }
                    if (axis == EDGE_AXIS_VERTICAL) {
                        if (bounds.top < compositeRect.top || bounds.bottom > compositeRect.bottom) {
                            compositeRect.top = Math.min(compositeRect.top, bounds.top);
                            compositeRect.bottom = Math.max(compositeRect.bottom, bounds.bottom);
                            index = -1;
                        }
                    } else if (bounds.left < compositeRect.left || bounds.right > compositeRect.right) {
                        compositeRect.left = Math.min(compositeRect.left, bounds.left);
                        compositeRect.right = Math.max(compositeRect.right, bounds.right);
                        index = -1;
                    }
                }
            }
            // Duplicates are removed through equals and hashCode; the resulting order follows the
            // HashSet.
            HashSet<Control> set = new HashSet<>();
            set.addAll(controls);
            controls.clear();
            controls.addAll(set);
        }

        /**
         * Returns the first control whose hit area contains the finger, in list order.
         */
        public float[] hitTestControls(MotionEvent event, Matrix matrix, ClipParams params) {
            float[] matchedPoint = null;
            for (Control control : controls) {
                matchedPoint = control.hitTest(event, matrix, touchPoint, params);
                if (matchedPoint != null) {
                    break;
                }
            }
            return matchedPoint;
        }

        /**
         * A control is drawn pressed when its line holds the selected cell's edge.
         */
        public void drawControls(Canvas canvas, Matrix matrix, EditCell cell, ClipParams params) {
            for (Control control : controls) {
                control.draw(canvas, matrix, touchPoint, control.containsCell(cell), params);
            }
        }

        private static class Control {
            /**
             * Distance in unit coordinates, times the ClipParams scale, by which handles sit off
             * their edge.
             */
            private static float handleSize = 0.038F;
            public RectF position = new RectF();
            private RectF tempRect = new RectF();
            public int gravity;
            private Drawable drawable;
            private Drawable pressedDrawable;
            private int flags;

            public Control(int gravity, float centerX, float centerY, Drawable drawable, Drawable pressedDrawable,
                           int flags) {
                this.gravity = gravity;
                position.set(centerX, centerY, centerX, centerY);
                this.drawable = drawable;
                this.pressedDrawable = pressedDrawable;
                this.flags = flags;
            }

            @Override
            public boolean equals(Object o) {
                // Equal when gravity and position match.
                boolean result = true;
                if (this != o) {
                    if (!(o instanceof Control)) {
                        result = false;
                    } else {
                        Control control = (Control) o;
                        if (gravity != control.gravity) {
                            result = false;
                        } else if (position != null ? !Utils.rectsEqual(position, control.position)
                                : control.position != null) {
                            result = false;
                        }
                    }
                }
                return result;
            }

            @Override
            public int hashCode() {
                int result = gravity * 31;
                return (position != null ? position.hashCode() : 0) + result;
            }

            /**
             * Adds a control at the midpoint of each side not on the image border: (0, 0, 0.5,
             * 0.5) gives RIGHT at (0.5, 0.25) and BOTTOM at (0.25, 0.5).
             */
            public static void addControls(ArrayList<Control> controls, RectF rect, Drawable drawable,
                                           Drawable pressedDrawable, int flags) {
                if (rect.left > 0.0F) {
                    controls.add(new Control(Gravity.LEFT, rect.left, rect.centerY(), drawable, pressedDrawable, flags));
                }
                if (rect.right < 1.0F) {
                    controls.add(new Control(Gravity.RIGHT, rect.right, rect.centerY(), drawable, pressedDrawable, flags));
                }
                if (rect.top > 0.0F) {
                    controls.add(new Control(Gravity.TOP, rect.centerX(), rect.top, drawable, pressedDrawable, flags));
                }
                if (rect.bottom < 1.0F) {
                    controls.add(new Control(Gravity.BOTTOM, rect.centerX(), rect.bottom, drawable, pressedDrawable,
                            flags));
                }
            }

            /**
             * The same two drawables serve every control, so the level is set from the edge
             * orientation before each use.
             */
            private Drawable getDrawable(boolean pressed) {
                Drawable result;
                if (pressed) {
                    result = pressedDrawable;
                } else {
                    result = drawable;
                }
                result.setLevel(gravity != Gravity.LEFT && gravity != Gravity.RIGHT ? 2500 : 1);
                return result;
            }

            private int getDrawableWidth(boolean pressed) {
                return getDrawable(pressed).getIntrinsicWidth();
            }

            private int getDrawableHeight(boolean pressed) {
                return getDrawable(pressed).getIntrinsicHeight();
            }

            /**
             * Computes the handle rectangle in view pixels, moved into the cell by the scaled
             * handle size. For drawing it uses the drawable's size; for hit testing the side along
             * the edge spans the mapped length of the whole line, so the entire line can be
             * grabbed.
             */
            private RectF computeBounds(Matrix matrix, float[] points, RectF writeRect, boolean pressed,
                                        boolean drawableSize, ClipParams params) {
                tempRect.set(0.0F, 0.0F, handleSize * params.getScale(), handleSize * params.getScale());
                matrix.mapRect(tempRect);
                float scaledWidth = tempRect.width();
                float scaledHeight = tempRect.height();
                tempRect.set(position);
                matrix.mapRect(tempRect);
                float centerX = tempRect.centerX();
                float centerY = tempRect.centerY();
                boolean verticalEdge = gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
                float halfWidth = (!drawableSize && !verticalEdge ? tempRect.width() : getDrawableWidth(pressed)) / 2.0F;
                float halfHeight = (!drawableSize && verticalEdge ? tempRect.height() : getDrawableHeight(pressed)) / 2.0F;
                writeRect.set(-halfWidth, -halfHeight, halfWidth, halfHeight);
                writeRect.offset(centerX, centerY);
                writeRect.offset(gravity == Gravity.LEFT ? scaledWidth : gravity == Gravity.RIGHT ? -scaledWidth : 0.0F,
                        gravity == Gravity.TOP ? scaledHeight : gravity == Gravity.BOTTOM ? -scaledHeight : 0.0F);
                return writeRect;
            }

            public void draw(Canvas canvas, Matrix matrix, float[] points, boolean pressed, ClipParams params) {
                RectF drawRect = computeBounds(matrix, points, tempRect, pressed, true, params);
                Drawable handleDrawable = getDrawable(pressed);
                // On the oldest platforms the drawable is drawn at the origin of a translated
                // canvas instead of at its own offset.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    canvas.save();
                    canvas.translate(drawRect.left, drawRect.top);
                    drawRect.offsetTo(0.0F, 0.0F);
                }
                handleDrawable.setBounds((int) drawRect.left, (int) drawRect.top, (int) drawRect.right,
                        (int) drawRect.bottom);
                handleDrawable.invalidateSelf();
                handleDrawable.draw(canvas);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    canvas.restore();
                }
            }

            /**
             * Writes the line centre in unit coordinates into the shared array on a hit, returns
             * null on a miss.
             */
            public float[] hitTest(MotionEvent event, Matrix matrix, float[] points, ClipParams params) {
                if (computeBounds(matrix, points, tempRect, true, false, params).contains(event.getX(), event.getY())) {
                    points[0] = position.centerX();
                    points[1] = position.centerY();
                } else {
                    points = null;
                }
                return points;
            }

            /**
             * True when the cell's edge midpoint lies within the margin of this control's line
             * midpoint; false for a null cell.
             */
            public boolean containsCell(EditCell cell) {
                boolean result = false;
                if (cell != null) {
                    StickersImageView.getEdgeRect(position, gravity, tempRect);
                    if (cell.gravity == Gravity.LEFT) {
                        result = tempRect.contains(cell.bounds.left, cell.bounds.centerY());
                    } else if (cell.gravity == Gravity.RIGHT) {
                        result = tempRect.contains(cell.bounds.right, cell.bounds.centerY());
                    } else if (cell.gravity == Gravity.TOP) {
                        result = tempRect.contains(cell.bounds.centerX(), cell.bounds.top);
                    } else if (cell.gravity == Gravity.BOTTOM) {
                        result = tempRect.contains(cell.bounds.centerX(), cell.bounds.bottom);
                    }
                }
                return result;
            }
        }
    }

    /**
     * Receives the imagePadding field itself, in pixels, each time it is reported.
     */
    public interface OnImagePaddingChangeListener {
        void onImagePaddingChanged(View view, RectF padding);
    }

    public interface OnStickerStateChangeListener {
        /**
         * Fires after a sticker loses focus, unless the drop was quiet.
         */
        void onFocusCleared();

        void onDoubleTap(MotionEvent event);

        /**
         * Fires on a tap on the already-focused sticker when the tap does not unfocus it.
         */
        void onFocusedStickerClick(StickerDrawable sticker);

        /**
         * animate is true for stickers inserted from bundles and false for plain selection.
         */
        void onStickerFocused(StickerDrawable sticker, boolean animate);

        /**
         * Fires on a single tap inside the image with no sticker under it.
         */
        void onImageClick();

        void onStickerDoubleTap(StickerDrawable sticker);

        /**
         * removed is true when focus is lost because the sticker is removed or the stickers are
         * cleared.
         */
        void onStickerUnfocused(StickerDrawable sticker, boolean removed);

        /**
         * Its result becomes the tap detector's result.
         */
        boolean onSingleTapConfirmed(MotionEvent event);

        /**
         * Fires when the delete corner is released over the sticker; the view itself removes
         * nothing.
         */
        void onStickerDelete(StickerDrawable sticker);
    }
}
