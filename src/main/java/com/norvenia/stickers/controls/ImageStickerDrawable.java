/*
 * Renders an image sticker whose content comes from a Uri, loaded asynchronously as either a
 * Bitmap or a Drawable, with 3D camera rotation, an optional frame, a drop shadow, and feather and
 * blur-border effects along a clip's edge. The loader callback stores the bitmap or drawable and
 * its pixel size, which set the sticker's aspect ratio and the source-to-rectangle matrix.
 * drawContent takes one of three paths: a Drawable is scaled from a square into the sticker
 * rectangle, a CroppedImageStickerDrawable bitmap is drawn directly under feather and blur masks,
 * and any other bitmap is drawn from a cached copy, built by updateShadowCache, that already
 * contains frame padding and shadow. Rotation angles are stored in [0,360) and wrapped to
 * (-180,180] before they reach a Camera; rotate-by-touch drags, flip animators and snap animators
 * all change them through the same setters. saveState and the Bundle constructor use the same keys
 * for the Uri, alpha, angles and frame.
 */
package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.norvenia.stickers.frames.Frame;
import com.norvenia.stickers.frames.FrameDrawable;
import com.norvenia.stickers.frames.FrameDrawableFactory;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.BlurHelper;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAnimatorListener;

public class ImageStickerDrawable extends StickerDrawable {
    public static final String                 TAG              = ImageStickerDrawable.class.getSimpleName();
    public static final String                 NAME             = ImageStickerDrawable.class.getSimpleName();
    public static final StickerKind            KIND             = StickerKind.Image;
    /**
     * One shared interpolator instance, used by every snap animator that animateSnap builds.
     */
    private static final Interpolator DECELERATE = new DecelerateInterpolator();

    /**
     * Pixel size of the loaded image, with its origin at 0,0; right and bottom are filled in by
     * the loader callback and are the source side of drawMatrix.
     */
    private RectF sourceRect = new RectF(0, 0, 0, 0);
    /**
     * Scratch matrix that each draw path overwrites, so a value set by updateMatrix lasts only
     * until the next drawContent.
     */
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * -1 means no alpha has been set; getImageAlpha turns it, and any value outside 1..255, into
     * 255.
     */
    private int alpha = -1;
    /**
     * Reused output of camera.getMatrix, so no matrix is allocated on each rotated draw.
     */
    private Matrix cameraMatrix = new Matrix();
    private Camera camera;

    /**
     * Camera angles in degrees, kept in [0,360) by their setters.
     */
    private float                   rotateX;
    private float                   rotateY;
    private float                   rotateZ;
    private boolean                 rotateByTouch        = false;
    private final Paint             borderPaint          = new Paint(Paint.DITHER_FLAG);
    /**
     * Copy of the base draw paint made when the object is built; later changes to the base paint's
     * alpha do not reach it.
     */
    private Paint                   bitmapPaint          = new Paint(super.getDrawPaint());
    private float                   lastDownTime         = 0;
    /**
     * Angle accumulated so far in the current rotate-by-touch gesture; onDrag resets it whenever a
     * new down time is seen.
     */
    private float                   startRotateX         = 0;
    private float                   startRotateY         = 0;
    /**
     * Smallest and largest accumulated angles reached in the current gesture; onDrag uses them to
     * cap how far one gesture can rotate.
     */
    private RectF touchLimits = new RectF();
    /**
     * Scratch point for mapping x through the frame transform in drawFrame.
     */
    private final float[]           tmpPoint             = new float[]{0, 0};
    protected Uri uri;
    protected IAsyncImageLoader imageLoader;
    private boolean loading = false;

    protected Drawable drawable;
    protected Bitmap bitmap;
    protected FrameDrawable frameDrawable;

    /**
     * Cached render of the image plus frame padding and shadow; non-cropped bitmaps are drawn from
     * this and not from the bitmap itself.
     */
    private Bitmap shadowCache;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Space around the image inside shadowCache (frame padding plus shadow size); the draw path
     * subtracts it so only the image area maps onto the rectangle.
     */
    private RectF padding = new RectF();
    /**
     * Shared scratch rectangle; every user reads it right away, for example createFlipAnimator
     * copies its edges into locals before returning.
     */
    private RectF tmpRect = new RectF();
    /**
     * Scratch integer rectangle, used both for the crop source in updateShadowCache and for the
     * rotate icon bounds.
     */
    private Rect cropRect = new Rect();

    private RectF clipRect;

    /**
     * 30x30 blurred thumbnail of the bitmap for the blur-border effect; blurDirty forces it to be
     * repainted after a new bitmap loads.
     */
    private Bitmap blurBitmap;
    /**
     * Half-size alpha mask shared by the feather and blur-border effects; it is erased and redrawn
     * for each effect on each draw.
     */
    private Bitmap shadowBitmap;
    private boolean blurDirty;

    /**
     * Builds a new sticker for the given Uri and starts loading it at once; nothing is drawn until
     * the loader calls back.
     */
    public ImageStickerDrawable(final Context context, final Uri uri,
                                final IAsyncImageLoader imageLoader) {
        super(context);
        this.uri = uri;
        this.imageLoader = imageLoader;
        loadImage();
    }

    /**
     * Restores a sticker from a Bundle written by saveState; it throws when image_uri is not a Uri
     * or when a frame entry is not a Frame, and starts loading the image at the end.
     */
    public ImageStickerDrawable(final Context context, final Bundle bundle,
                                final IAsyncImageLoader imageLoader) {
        super(context, bundle);

        Object object = bundle.get("image_uri");
        if (object instanceof Uri) {
            this.uri = (Uri) object;
        } else {
            throw new IllegalStateException("");
        }

        // Missing keys fall back to full alpha and zero angles, so an older bundle without them
        // still restores.
        this.alpha = bundle.getInt("image_alpha", 255);
        this.rotateX = bundle.getFloat("camera_rotate_x", 0F);
        this.rotateY = bundle.getFloat("camera_rotate_y", 0F);
        this.rotateZ = bundle.getFloat("camera_rotate_z", 0F);

        this.imageLoader = imageLoader;

        if (bundle.containsKey("frame")) {
            object = bundle.get("frame");
            if (object instanceof Frame) {
                this.setFrame(context, (Frame) object);
            } else {
                throw new IllegalArgumentException("Undefined data format!");
            }
        }

        loadImage();
    }

    /**
     * Inside a clip the limit depends on aspect ratio: unset ratio gives 15, otherwise max(5,
     * 5/ratio), e.g. ratio 0.5 gives 10 and ratio 2 gives 5; outside a clip the base limit
     * applies.
     */
    @Override
    protected float getMaxScale() {
        return this.isInClip() ? (this.aspectRatio == -1f ? 15f
                : Math.max(5f, 5f / this.aspectRatio)) : super.getMaxScale();
    }

    /**
     * Inside a clip this returns max(5, 5*ratio), e.g. ratio 2 gives 10 and ratio 0.5 gives 5, or
     * 15 while the ratio is unset; outside a clip the base value applies.
     */
    @Override
    protected float getMinScale() {
        return this.isInClip() ? (this.aspectRatio == -1f ? 15f
                : Math.max(5f, 5f * this.aspectRatio)) : super.getMinScale();
    }

    @Override
    protected float getInsetRatio() {
        return 0.06F;
    }

    /**
     * Very wide images get a smaller step: ratio 20 gives 0.5/20 = 0.025, while ratio 10 or less
     * keeps 0.06.
     */
    @Override
    protected float getStepRatio() {
        return this.aspectRatio > 10f ? 0.5f / this.aspectRatio : 0.06F;
    }

    /**
     * Builds a FrameDrawable for the frame through the factory and hands it to setFrameDrawable.
     */
    public void setFrame(final Context context, final Frame frame) {
        this.setFrameDrawable(FrameDrawableFactory.create(context, frame));
    }

    /**
     * Marks the frame as changed so the cached render that bakes the frame in is rebuilt on the
     * next draw.
     */
    public void setFrameDrawable(final FrameDrawable drawable) {
        this.frameDrawable = drawable;
        super.invalidate(FLAG_FRAME);
    }

    /**
     * Builds a horizontal flip: the rectangle is mirrored across the clip's center and the Y angle
     * is reflected to 180 minus its current value.
     */
    public ValueAnimator animateFlipX() {
        tmpRect.set(getDisplayRect());
        if (this.isInClip()) {
            // Moves the rect by twice the gap between the centers, e.g. clip center x 500 and rect
            // center x 300 gives an offset of 400, so the new center is 700.
            tmpRect.offset(2 * (this.getClip().getBounds().centerX() - getDisplayRect().centerX()), 0);
            // When constrainRect returns a rectangle it replaces the mirrored one; on null the
            // mirrored rectangle is used as is.
            RectF rect = this.constrainRect(null, tmpRect);
            if (rect != null) {
                tmpRect.set(rect);
            }
        }
        return createFlipAnimator(tmpRect,
                getRotateX(), 180 - getRotateY());
    }

    /**
     * Builds a vertical flip: the rectangle is mirrored across the clip's vertical center, X
     * becomes 180 minus X, and Y is negated.
     */
    public ValueAnimator animateFlipY() {
        tmpRect.set(getDisplayRect());
        if (this.isInClip()) {
            tmpRect.offset(0, 2 * (this.getClip().getBounds().centerY() - getDisplayRect().centerY()));
            RectF rect = this.constrainRect(null, tmpRect);
            if (rect != null) {
                tmpRect.set(rect);
            }
        }
        // 180 is kept as 180 and not turned into -180; any other Y is negated, e.g. 30 becomes
        // -30, which setRotateY stores as 330.
        final float rotateY = getRotateY() == 180f ? 180f : -getRotateY();
        return createFlipAnimator(tmpRect, 180 - getRotateX(), rotateY);
    }

    /**
     * Animates the rectangle edges and the X and Y angles together over 400 ms; the caller must
     * start the returned animator.
     */
    private ValueAnimator createFlipAnimator(final RectF targetRect, final float rotateX,
                                             final float rotateY) {
        // The start rectangle is read now, so the flip always starts from where the sticker is
        // when the animator is built.
        final float left = rectangle.left, top = rectangle.top, right = rectangle.right, bottom = rectangle.bottom;
        final float targetLeft = targetRect.left, targetTop = targetRect.top;
        final float targetRight = targetRect.right, targetBottom = targetRect.bottom;

        // Both ends of each angle are wrapped to (-180,180] first, so going from 350 to 10
        // animates across 0 (from -10 to 10) and not back through 180.
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("l", left, targetLeft),
                PropertyValuesHolder.ofFloat("t", top, targetTop),
                PropertyValuesHolder.ofFloat("r", right, targetRight),
                PropertyValuesHolder.ofFloat("b", bottom, targetBottom),
                PropertyValuesHolder.ofFloat("rotateX", wrapAngle(getRotateX()), wrapAngle(rotateX)),
                PropertyValuesHolder.ofFloat("rotateY", wrapAngle(getRotateY()), wrapAngle(rotateY))
        );
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                ImageStickerDrawable.this.setRectangle((Float) animation.getAnimatedValue("l"), (Float) animation.getAnimatedValue("t"),
                        (Float) animation.getAnimatedValue("r"), (Float) animation.getAnimatedValue("b"));

                ImageStickerDrawable.this.setRotateX((Float) animation.getAnimatedValue("rotateX"));
                ImageStickerDrawable.this.setRotateY((Float) animation.getAnimatedValue("rotateY"));
            }
        });
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationCancel(final Animator animation) {
                // A cancelled flip jumps straight to the final rectangle and angles, the same as a
                // finished one.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                ImageStickerDrawable.this.setRectangle(targetLeft, targetTop, targetRight, targetBottom);
                ImageStickerDrawable.this.setRotateX(rotateX);
                ImageStickerDrawable.this.setRotateY(rotateY);
            }
        });
        animator.setDuration(400L);
        return animator;
    }

    /**
     * Adds deltas to the stored angles; the setters normalize the sums, so adding 30 to 350 gives
     * 20.
     */
    public void addRotation(float x, float y, float z) {
        setRotation(rotateX + x, rotateY + y, rotateZ + z);
    }

    public void setRotation(float x, float y, float z) {
        setRotateX(x);
        setRotateY(y);
        setRotateZ(z);
    }

    /**
     * Maps any angle into [0,360): -30 gives (-30+360)%360 = 330, and 730 gives (10+360)%360 = 10.
     */
    public void setRotateX(final float x) {
        this.rotateX = (x % 360f + 360f) % 360f;
    }

    public void setRotateY(final float y) {
        this.rotateY = (y % 360f + 360f) % 360f;
    }

    public void setRotateZ(final float z) {
        this.rotateZ = (z % 360f + 360f) % 360f;
    }

    /**
     * The setters already keep the value below 360, so the modulo here leaves it unchanged.
     */
    public float getRotateX() {
        return this.rotateX % 360f;
    }

    public float getRotateY() {
        return this.rotateY % 360f;
    }

    public float getRotateZ() {
        return this.rotateZ % 360f;
    }

    /**
     * @return {@code true} if any of the camera rotation angles is not zero
     */
    public boolean isRotated() {
        return this.getRotateX() != 0f || this.getRotateY() != 0f || this.getRotateZ() != 0f;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Values outside 1..255 read as fully opaque, including the unset -1 and also 0.
     */
    public int getImageAlpha() {
        return alpha > 0 && alpha < 256 ? alpha : 255;
    }

    public void setImageAlpha(final int alpha) {
        this.alpha = alpha;
    }

    /**
     * The image is loaded again only when a different loader instance is given; passing the same
     * one does nothing.
     */
    @Override
    public void setImageLoader(IAsyncImageLoader i) {
        if (this.imageLoader != i) {
            imageLoader = i;
            loadImage();
        }
    }

    /**
     * Sets up the focus border paint and asks the loader for the image; with a null loader nothing
     * is loaded and the sticker stays empty.
     */
    private void loadImage() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        // The border stroke is 3 dp, converted to pixels with the system display metrics.
        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, Resources.getSystem().getDisplayMetrics()));

        if (imageLoader != null) {
            imageLoader.load(uri, this, new IAsyncImageLoader.OnLoaded() {
                @Override
                public void onLoaded(final Bitmap image) {
                    loading = false;
                    // A bitmap recycled before it arrives cannot be drawn, so this throws and does
                    // not store it.
                    if (!image.isRecycled()) {
                        bitmap = image;
                        // A new bitmap makes the cached blur thumbnail stale.
                        blurDirty = true;
                        sourceRect.right = image.getWidth();
                        sourceRect.bottom = image.getHeight();
                        // The aspect ratio is width over height, e.g. an 800x600 image gives
                        // 1.333.
                        final float ratio = sourceRect.right / sourceRect.bottom;
                        ImageStickerDrawable.this.setAspectRatio(ratio);
                        updateMatrix();
                    } else {
                        final String errorMsg = "Bitmap (" + uri.toString() + ") is recycled!";
                        throw new IllegalStateException(TAG + " " + errorMsg);
                    }

                    requestRedraw();
                }

                @Override
                public void onLoaded(final Drawable result) {
                    loading = false;
                    drawable = result;
                    // A Drawable reports -1 for an intrinsic size it does not have.
                    if (drawable.getIntrinsicWidth() != -1 && drawable.getIntrinsicHeight() != -1) {
                        sourceRect.right = drawable.getIntrinsicWidth();
                        sourceRect.bottom = drawable.getIntrinsicHeight();
                        final float ratio = sourceRect.right / sourceRect.bottom;
                        ImageStickerDrawable.this.setAspectRatio(ratio);
                        updateMatrix();
                    } else {
                        // No intrinsic size: fall back to a square
                        ImageStickerDrawable.this.setAspectRatio(1f);
                    }
                    requestRedraw();
                }

                @Override
                public boolean onFrameLoaded(final Uri uri, final Bitmap bitmap) {
                    loading = false;
                    return false;
                }
            });
        }
    }

    @Override
    protected void onLayoutChanged() {
        super.onLayoutChanged();
        updateMatrix();
    }

    /**
     * Maps the whole image onto the sticker rectangle with FILL, which stretches it and does not
     * keep the aspect ratio; it does nothing until a bitmap is set.
     */
    protected void updateMatrix() {
        if (bitmap != null) {
            drawMatrix.setRectToRect(sourceRect, rectangle, Matrix.ScaleToFit.FILL);
        }
    }

    public boolean isRotateByTouch() {
        return rotateByTouch;
    }

    public void setRotateByTouch(boolean enabled) {
        this.rotateByTouch = enabled;
    }

    @Override
    protected boolean hasContent() {
        return super.hasContent();
    }

    /**
     * True once the loader has handed over a drawable or a bitmap that is not recycled.
     */
    public boolean isLoaded() {
        return !loading && (drawable != null || bitmap != null && !bitmap.isRecycled());
    }

    /**
     * A clip rectangle that is null or empty counts as absent, and getClipRect then returns null.
     */
    public boolean hasClipRect() {
        return clipRect != null && !clipRect.isEmpty();
    }

    public RectF getClipRect() {
        return hasClipRect() ? clipRect : null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void drawContent(final Canvas canvas, final Matrix currentMatrix,
                               final Matrix initMatrix, final PointF savedScale) {
        if (drawable != null) {
            prepareCanvas(canvas);

            // The drawable is laid out in a square of the display's longer side and then stretched
            // onto the rectangle; onLoaded set the aspect ratio from its intrinsic size.
            int width = DisplayDimension.longerSide;
            int height = DisplayDimension.longerSide;

            tmpRect.set(0, 0, width, height);
            drawMatrix.setRectToRect(tmpRect, rectangle, Matrix.ScaleToFit.FILL);

            canvas.save();
            canvas.concat(drawMatrix);

            drawable.setAlpha(getImageAlpha());
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);

            canvas.restore();
        } else if (bitmap != null) {
            // Cropped stickers draw the raw bitmap each frame so clip effects can be applied;
            // every other bitmap goes through the cached shadow render below.
            if (this instanceof CroppedImageStickerDrawable) {
                prepareCanvas(canvas);

                tmpRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // Maps the full bitmap onto the content rect, so the effects below work in bitmap
                // pixel coordinates.
                drawMatrix.setRectToRect(tmpRect, getContentRect(), Matrix.ScaleToFit.FILL);

                canvas.save();
                canvas.concat(drawMatrix);

                // Feather: the bitmap is drawn through an alpha mask that fades out along the
                // clip's outline.
                if (this.isInClip() && this.getClip().getParams().getFeather() > 0f) {
                    // The mask is built at half resolution; an odd width such as 101 gives dWidth
                    // 50 and scaleX 2.02.
                    int dWidth = (int) ((float) bitmap.getWidth() / 2f);
                    int dHeight = (int) ((float) bitmap.getHeight() / 2f);

                    RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    float scaleX = (float) bitmap.getWidth() / dWidth;
                    float scaleY = (float) bitmap.getHeight() / dHeight;

                    Paint paint = new Paint(super.getDrawPaint());
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                            Shader.TileMode.CLAMP);
                    Matrix matrix = new Matrix();
                    // The shader is scaled down by the same factor as the mask, so both share the
                    // half-size coordinate space.
                    matrix.setScale(1F / scaleX, 1F / scaleY);
                    shader.setLocalMatrix(matrix);
                    paint.setShader(shader);

                    // The mask bitmap is created again only when it is missing, recycled or a
                    // different size; otherwise it is reused.
                    boolean recalculate = shadowBitmap == null || shadowBitmap.isRecycled();
                    recalculate = recalculate || shadowBitmap.getWidth() != dWidth || shadowBitmap.getHeight() != dHeight;

                    if (recalculate) {
                        shadowBitmap = Bitmap.createBitmap(dWidth, dHeight, Bitmap.Config.ALPHA_8);
                    }
                    shadowBitmap.eraseColor(Color.TRANSPARENT);

                    // Turns the feather value into bitmap pixels: feather 30, bitmap width 1000
                    // and content width 500 give 30 * (2/15) = 4.
                    final float radius = this.getClip().getParams().getFeather() * (bitmap.getWidth() / this.getContentRect().width() / 15f);
                    Paint outlinePaint = new Paint(super.getDrawPaint());
                    outlinePaint.setColor(Color.BLACK);
                    outlinePaint.setStyle(Paint.Style.STROKE);
                    outlinePaint.setStrokeWidth(2f * radius);
                    final MaskFilter mask = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                    outlinePaint.setMaskFilter(mask);

                    // The mask canvas is scaled to half size and gets the same camera rotation,
                    // minus the sticker's plane rotation, so the outline sits where the image
                    // content is.
                    Canvas shadowCanvas = new Canvas(shadowBitmap);
                    shadowCanvas.scale(1F / scaleX, 1F / scaleY);
                    this.applyRotationAt(shadowCanvas, rectF.centerX(), rectF.centerY(), 1.0F);
                    shadowCanvas.rotate(-this.getRotationDegrees(), rectF.centerX(), rectF.centerY());

                    Matrix drawShadowMatrix = new Matrix();
                    // Maps content-rect coordinates into bitmap coordinates, so the clip outline
                    // is drawn in the bitmap's space.
                    drawShadowMatrix.setRectToRect(this.getContentRect(), rectF, Matrix.ScaleToFit.FILL);

                    this.getClip().draw(shadowCanvas, outlinePaint, null, drawShadowMatrix);
                    // SRC_OUT inverts the mask: where the blurred outline stroke was drawn it
                    // becomes transparent and the rest becomes opaque black.
                    shadowCanvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC_OUT);

                    // The alpha-only mask is stretched back to full bitmap size and coloured by
                    // the bitmap shader.
                    canvas.drawBitmap(shadowBitmap, null, rectF, paint);
                } else {
                    canvas.drawBitmap(bitmap, 0, 0, super.getDrawPaint());
                }

                // Blur border: a blurred copy of the image is painted only in a band along the
                // clip outline.
                if (this.isInClip() && this.getClip().getParams().getBlurBorder() > 0f) {
                    int dWidth = (int) ((float) bitmap.getWidth() / 2f);
                    int dHeight = (int) ((float) bitmap.getHeight() / 2f);

                    RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    float scaleX = (float) bitmap.getWidth() / dWidth;
                    float scaleY = (float) bitmap.getHeight() / dHeight;

                    boolean recalculate = blurBitmap == null || blurBitmap.isRecycled();
                    // The thumbnail is always 30x30, so only a missing or recycled bitmap forces
                    // it to be created again.
                    recalculate = recalculate || (blurBitmap.getWidth() != 30 || blurBitmap.getHeight() != 30);

                    // The thumbnail is repainted when it is new or when a new image was loaded,
                    // and otherwise reused from the last draw.
                    boolean repaint = recalculate || blurDirty;

                    if (recalculate) {
                        blurBitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
                    }

                    if (repaint) {
                        blurDirty = false;
                        Canvas blurCanvas = new Canvas(blurBitmap);
                        Matrix matrix = new Matrix();
                        // Shrinks the whole bitmap into the 30x30 thumbnail, which BlurHelper then
                        // blurs with a value of 4.
                        matrix.setRectToRect(rectF, new RectF(0, 0, 30, 30), Matrix.ScaleToFit.FILL);

                        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                        blurCanvas.drawBitmap(bitmap, matrix, paint);
                        BlurHelper.blur(blurBitmap, 4);
                    }

                    Paint paint = new Paint(super.getDrawPaint());
                    BitmapShader shader = new BitmapShader(blurBitmap, Shader.TileMode.CLAMP,
                            Shader.TileMode.CLAMP);
                    Matrix matrix = new Matrix();
                    // Stretches the 30x30 thumbnail to the half-size mask space, e.g. dWidth 500
                    // gives a scale of 500/30.
                    matrix.setScale((float) dWidth / 30F, (float) dHeight / 30F);
                    shader.setLocalMatrix(matrix);
                    paint.setShader(shader);

                    // Reuses the mask that feather may have just drawn; it is erased below before
                    // this effect draws into it.
                    boolean redraw = shadowBitmap == null || shadowBitmap.isRecycled();
                    redraw = redraw || shadowBitmap.getWidth() != dWidth || shadowBitmap.getHeight() != dHeight;

                    if (redraw) {
                        shadowBitmap = Bitmap.createBitmap(dWidth, dHeight, Bitmap.Config.ALPHA_8);
                    }
                    shadowBitmap.eraseColor(Color.TRANSPARENT);

                    // Same pixel conversion as feather, but the stroke has no blur filter and is
                    // not inverted, so the blurred image shows only inside the stroke band.
                    final float radius = this.getClip().getParams().getBlurBorder() * (bitmap.getWidth() / this.getContentRect().width() / 15F);
                    Paint outlinePaint = new Paint(super.getDrawPaint());
                    outlinePaint.setColor(Color.BLACK);
                    outlinePaint.setStyle(Paint.Style.STROKE);
                    outlinePaint.setStrokeWidth(radius * 2F);

                    Canvas shadowCanvas = new Canvas(shadowBitmap);
                    shadowCanvas.scale(1F / scaleX, 1F / scaleY);
                    this.applyRotationAt(shadowCanvas, rectF.centerX(), rectF.centerY(), 1.0F);
                    shadowCanvas.rotate(-this.getRotationDegrees(), rectF.centerX(), rectF.centerY());

                    Matrix drawShadowMatrix = new Matrix();
                    drawShadowMatrix.setRectToRect(this.getContentRect(), rectF, Matrix.ScaleToFit.FILL);

                    this.getClip().draw(shadowCanvas, outlinePaint, null, drawShadowMatrix);
                    canvas.drawBitmap(shadowBitmap, null, rectF, paint);
                }

                canvas.restore();
                // Reports that the content was redrawn once both clip effects are done.
                super.onRedrawn();
            } else {
                // Makes sure shadowCache is present and current before it is drawn.
                updateShadowCache(savedScale);

                // Only the image area of the cache, without padding, is mapped to the rectangle,
                // so the frame padding and shadow extend outside the rectangle.
                tmpRect.set(padding.left, padding.top, shadowCache.getWidth() - padding.right,
                        shadowCache.getHeight() - padding.bottom);
                drawMatrix.setRectToRect(tmpRect, rectangle, Matrix.ScaleToFit.FILL);

                canvas.save();
                prepareCanvas(canvas);

                canvas.concat(drawMatrix);
                // Alpha is applied here at draw time, so an alpha change does not require
                // rebuilding the cache.
                super.getDrawPaint().setAlpha(getImageAlpha());
                canvas.drawBitmap(shadowCache, 0, 0, super.getDrawPaint());

                // While focused in rotate-by-touch mode, a border is drawn around the whole cache,
                // padding included.
                if (isFocused() && rotateByTouch) {
                    tmpRect.set(0, 0, shadowCache.getWidth(), shadowCache.getHeight());
                    canvas.drawRect(tmpRect, borderPaint);
                }

                canvas.restore();

                if (isFocused() && rotateByTouch && rotateIcon != null) {
                    // The icon scale is capped at 1 and shrinks when the display rect is smaller
                    // than the icon, e.g. a display rect half the icon's width gives 0.5.
                    float visibleScale = Math.min(1f,
                            Math.min(getDisplayRect().width() / savedScale.x / rotateIcon.getIntrinsicWidth(),
                                    getDisplayRect().height() / savedScale.y / rotateIcon.getIntrinsicHeight()));

                    canvas.save();
                    canvas.scale(savedScale.x * visibleScale, visibleScale * savedScale.y,
                            getDisplayRect().centerX(), getDisplayRect().centerY());

                    cropRect.set(0, 0, rotateIcon.getIntrinsicWidth(), rotateIcon.getIntrinsicHeight());
                    // Centers the icon bounds on the canvas origin.
                    cropRect.offset(-cropRect.width() / 2, -cropRect.height() / 2);
                    rotateIcon.setBounds(cropRect);
                    rotateIcon.draw(canvas);
                    canvas.restore();
                }

                // Only frames with a non-identity transform are drawn here; a frame with a null or
                // identity transform is baked into the cache by updateShadowCache, so the two
                // cases do not overlap.
                if (this.frameDrawable != null && this.isInClip() == false && this.frameDrawable.getTransform() != null
                        && this.frameDrawable.getTransform().isIdentity() == false) {
                    this.drawFrame(canvas, currentMatrix, initMatrix, savedScale);
                }
            }
        }
    }

    protected void prepareCanvas(final Canvas canvas) {
        this.applyRotation(canvas, 1.0F);
    }

    /**
     * Adds or subtracts 360 once, so inputs in [0,360) come out in (-180,180]: 330 becomes -30 and
     * 180 stays 180.
     */
    private static float wrapAngle(float angle) {
        if (angle > 180f) {
            angle -= 360f;
        } else if (angle < -180f) {
            angle += 360f;
        }
        return angle;
    }

    /**
     * Rotates about the content rect's center; it is a no-op when all three angles are zero.
     */
    protected void applyRotation(final Canvas canvas, float factor) {
        if (this.isRotated()) {
            this.applyRotationAt(canvas, getContentRect().centerX(), getContentRect().centerY(), factor);
        }
    }

    /**
     * Concatenates the camera's 3D rotation onto the canvas about the pivot x,y, scaled by factor.
     */
    protected void applyRotationAt(final Canvas canvas, float x, float y, float factor) {
        if (this.isRotated()) {
            if (this.camera == null) {
                this.camera = new Camera();
            }
            // Save and restore around the rotations keep the Camera's state from building up
            // across calls.
            this.camera.save();

            // On these API levels the camera location is also moved, to a different depth when the
            // sticker is inside a clip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                float depth = this.isInClip() ? -0.1f : -0.01f;
                this.camera.setLocation(0, 0, depth); // change the view point
            }

            // factor scales all three angles: 1 applies the full rotation and smaller values apply
            // part of it.
            this.camera.rotateX(wrapAngle(this.getRotateX()) * factor);
            this.camera.rotateY(wrapAngle(this.getRotateY()) * factor);
            this.camera.rotateZ(wrapAngle(this.getRotateZ()) * factor);

            this.camera.getMatrix(this.cameraMatrix);
            // The translations move the pivot to the origin and back, so the rotation is about x,y
            // and not about the canvas origin.
            this.cameraMatrix.preTranslate(-x, -y);
            this.cameraMatrix.postTranslate(x, y);
            canvas.concat(this.cameraMatrix);

            this.camera.restore();
        }
    }

    /**
     * While rotate-by-touch is on, the base drawing step is skipped.
     */
    @Override
    protected void drawUnlessRotating(final Canvas canvas, final Matrix currentMatrix,
                                      final Matrix initMatrix, final boolean leave) {
        if (!rotateByTouch) {
            super.drawUnlessRotating(canvas, currentMatrix, initMatrix, leave);
        }
    }

    /**
     * Rebuilds the cached image, frame and shadow bitmap when it is missing or recycled, or when
     * there is no content and the resize, content or frame flag is set.
     */
    private void updateShadowCache(final PointF scale) {
        if (!this.hasContent() && super.isInvalidated(FLAG_RESIZED | FLAG_CONTENT | FLAG_FRAME)
                || shadowCache == null || shadowCache.isRecycled()) {

            if (shadowCache != null) {
                shadowCache.recycle();
                shadowCache = null;
            }

            // The padding around the image is large enough to hold the shadow blur plus its
            // offset.
            float borderSize = ImageStickerDrawable.shadowRadius + ImageStickerDrawable.shadowOffset;
            int drawShadowPadding = (int) borderSize;
            tmpRect.set(rectangle);

            // Undoes the view scale so the size below does not depend on the current zoom.
            inverseMatrix.reset();
            inverseMatrix.preScale(1.0f / scale.x, 1.0f / scale.y);
            inverseMatrix.mapRect(tmpRect);

            float left = tmpRect.left;
            float top = tmpRect.top;
            float right = tmpRect.right;
            float bottom = tmpRect.bottom;
            float widthUnscaled = right - left;
            float heightUnscaled = bottom - top;

            // Cache size in pixels is the unscaled size times longerSide divided by the larger
            // inverse scale, e.g. width 0.5 at scale 1 with longerSide 2000 gives 1000.
            float scaleCoef = Math.max(1f / scale.x, 1f / scale.y) / DisplayDimension.longerSide;
            int widthCropScaledWithoutShadow = (int) Math.ceil(widthUnscaled / scaleCoef);
            int heightCropScaledWithoutShadow = (int) Math.ceil(heightUnscaled / scaleCoef);

            // Frames are not used inside a clip, so padding and frame drawing drop out there.
            final FrameDrawable frame = this.isInClip() ? null : this.frameDrawable;
            if (frame != null) {
                // The frame's inner area is its intrinsic size minus padding, raised to at least
                // the crop size, so the coefficient below is at most 1.
                float widthFrameCoef = frame.getIntrinsicWidth() - frame.getPadding().left - frame.getPadding().right;
                widthFrameCoef = Math.max(widthFrameCoef, widthCropScaledWithoutShadow);

                float heightFrameCoef = frame.getIntrinsicHeight() - frame.getPadding().top - frame.getPadding().bottom;
                heightFrameCoef = Math.max(heightFrameCoef, heightCropScaledWithoutShadow);

                // Enlarges the image to fit the frame: crop 300x200 with an inner area of 600x600
                // gives min(0.5, 0.333) = 0.333, so the image becomes 900x600.
                float scaleCoef2 = Math.min(widthCropScaledWithoutShadow / widthFrameCoef,
                        heightCropScaledWithoutShadow / heightFrameCoef);

                widthCropScaledWithoutShadow = (int) (widthCropScaledWithoutShadow / scaleCoef2);
                heightCropScaledWithoutShadow = (int) (heightCropScaledWithoutShadow / scaleCoef2);
            } else {
                // Shrinks to the maximum pixel count while keeping the aspect ratio: 4000x3000
                // with a limit of 3,000,000 gives sqrt(0.25) = 0.5, so 2000x1500; smaller images
                // are left as they are.
                double sizeCoef = Math.sqrt(Math.min(1f, getMaxBitmapPixels() / (widthCropScaledWithoutShadow * heightCropScaledWithoutShadow)));
                widthCropScaledWithoutShadow *= sizeCoef;
                heightCropScaledWithoutShadow *= sizeCoef;
            }

            // Padding starts from zero each rebuild, so padding from an earlier frame or shadow
            // size does not carry over.
            padding.set(0, 0, 0, 0);
            if (frame != null) {
                padding.set(frame.getPadding());
            }
            padding.set(padding.left + drawShadowPadding, padding.top + drawShadowPadding,
                    padding.right + drawShadowPadding, padding.bottom + drawShadowPadding);

            final int width = widthCropScaledWithoutShadow + (int) (padding.left + padding.right);
            final int height = heightCropScaledWithoutShadow + (int) (padding.top + padding.bottom);
            final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(result);

            Rect rect = null;
            // A crop fraction picks a sub-rectangle of the bitmap scaled by its width and height;
            // a null fraction, as this class returns, draws the whole bitmap.
            if (this.getCropFraction() != null) {
                cropRect.set(
                        (int) (this.bitmap.getWidth() * this.getCropFraction().left), (int) (this.bitmap.getHeight() * this.getCropFraction().top),
                        (int) (this.bitmap.getWidth() * this.getCropFraction().right), (int) (this.bitmap.getHeight() * this.getCropFraction().bottom)
                );
                rect = cropRect;
            }
            tmpRect.set((int) padding.left, (int) padding.top, result.getWidth() - (int) padding.right, result.getHeight() - (int) padding.bottom);
            // An odd target width or height is made even by growing the right or bottom edge by
            // one pixel.
            if (tmpRect.width() % 2.0F == 1.0F) {
                tmpRect.right++;
            }
            if (tmpRect.height() % 2.0F == 1.0F) {
                tmpRect.bottom++;
            }
            canvas.drawBitmap(this.bitmap, rect, tmpRect, this.bitmapPaint);
            // Frames with a null or identity transform are drawn around the image here, once, into
            // the cache.
            if (frame != null && (frame.getTransform() == null || frame.getTransform().isIdentity())) {
                frame.drawAround(canvas, tmpRect);
            }

            // Cropped stickers follow cropShadowEnabled and others shadowEnabled; with the shadow
            // on, the unshadowed result is recycled once the shadowed copy exists.
            if (this instanceof CroppedImageStickerDrawable ? this.cropShadowEnabled : this.shadowEnabled) {
                shadowCache = createShadowBitmap(result, shadowColor, ImageStickerDrawable.shadowRadius, ImageStickerDrawable.shadowOffset);
                result.recycle();
            } else {
                shadowCache = result;
            }

            Log.d("StickDrawCache", "recreate IS Shadow: cache=" + shadowCache.getWidth() + "x" + shadowCache.getHeight()
                    + "; mRectangle=" + rectangle.width() + ", " + rectangle.height() + ", scale=" + scaleCoef
                    + ", reusedRectF=" + tmpRect.width() + ", " + tmpRect.height());
            // Reports that the cache was rebuilt.
            super.onRedrawn();
        }
    }

    /**
     * Returns a new bitmap of the same size with a shadow of the image's alpha drawn under the
     * image; the shadow must fit inside the padding because the size does not grow.
     */
    public Bitmap createShadowBitmap(final Bitmap originBitmap, final int color,
                                     final float radius, final float offset) {
        Bitmap shadowBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadowBitmap);

        double a = Math.toRadians(this.getRotationDegrees());
        // The offset depends on rotation: at 0 degrees dx = dy = offset, and at 90 degrees dx =
        // offset and dy = -offset.
        float dx = (float) (offset * Math.cos(a) + offset * Math.sin(a));
        float dy = (float) (offset * Math.cos(a) - offset * Math.sin(a));
        shadowPaint.setShadowLayer(radius, dx, dy, color);

        // The shadow layer is drawn from the alpha channel alone, so its shape matches the image's
        // opaque pixels.
        Bitmap extractAlpha = originBitmap.extractAlpha();
        canvas.drawBitmap(extractAlpha, 0, 0, shadowPaint);
        extractAlpha.recycle();

        // The original image is drawn over its shadow.
        canvas.drawBitmap(originBitmap, 0, 0, bitmapPaint);
        return shadowBitmap;
    }

    /**
     * Draws the frame decoration outside a clip, rotated by a weakened camera rotation and the
     * frame's own transform.
     */
    protected void drawFrame(final Canvas canvas, final Matrix currentMatrix,
                             final Matrix initMatrix, final PointF savedScale) {

        if (this.frameDrawable != null && this.isInClip() == false) {
            this.frameDrawable.setTargetRect(getDisplayRect());
            this.frameDrawable.setAngle(getRotationDegrees());

            float rotationFactor = 1.0F;
            // Maps x = 0 through the frame transform, and the further the mapped x is from 0, the
            // weaker the camera rotation: (1 - |x|)^8, so x = 0.1 gives about 0.43.
            if (this.isRotated() && this.frameDrawable.getTransform() != null) {
                tmpPoint[0] = 0.0F;
                this.frameDrawable.getTransform().mapPoints(tmpPoint);
                rotationFactor = (float) Math.pow(1 - Math.abs(tmpPoint[0]), 8);
            }
            this.applyRotation(canvas, rotationFactor);

            int saved = 0;
            // The canvas is saved only when a transform is applied, and restoreToCount then undoes
            // exactly that concat.
            if (this.frameDrawable.getTransform() != null) {
                saved = canvas.save();
                canvas.concat(this.frameDrawable.getTransform());
            }

            this.frameDrawable.drawDecoration(canvas, currentMatrix, initMatrix, savedScale);
            if (this.frameDrawable.getTransform() != null) {
                canvas.restoreToCount(saved);
            }
        }
    }

    /**
     * In rotate-by-touch mode a drag turns the image about its X and Y axes and returns true;
     * otherwise the base drag handling runs.
     */
    @Override
    public boolean onDrag(float dx, float dy, MotionEvent e, Matrix initMatrix) {
        if (rotateByTouch) {
            // Rotates the drag delta by minus the sticker rotation, so the drag direction is taken
            // relative to the sticker's own axes.
            double angle = -Math.toRadians(getRotationDegrees());
            float nx = (float) (dx * Math.sin(angle)) + (float) (dy * Math.cos(angle));
            float ny = (float) (dy * Math.sin(angle)) - (float) (Math.cos(angle) * dx);
            // A drag across the whole display height turns the image 180 degrees about X, and one
            // across the whole width turns it 180 degrees about Y.
            float xStep = 180f / getDisplayRect().height();
            float yStep = 180f / getDisplayRect().width();

            float resultDX = -xStep * nx;
            float resultDY = -yStep * ny;

            // A new down time starts a new gesture and resets the limits; a null event continues
            // the current gesture.
            if (e != null && lastDownTime != e.getDownTime()) {
                lastDownTime = e.getDownTime();
                startRotateX = resultDX;
                startRotateY = resultDY;
                touchLimits.setEmpty();
            } else {
                // Clamps the new accumulated angle into [largest - 180, smallest + 180] of this
                // gesture, so one gesture never spans more than 180 degrees on either axis.
                resultDX -= Math.min(startRotateX + resultDX + 180f - touchLimits.right,
                        Math.max(startRotateX + resultDX - 180f - touchLimits.left, 0f));
                resultDY -= Math.min(startRotateY + resultDY + 180f - touchLimits.bottom,
                        Math.max(startRotateY + resultDY - 180f - touchLimits.top, 0f));

                startRotateX += resultDX;
                startRotateY += resultDY;
            }
            // Grows the gesture's limits to include the new accumulated angle.
            touchLimits.union(startRotateX, startRotateY);

            this.addRotation(resultDX, resultDY, 0f);
            return true;
        }
        return super.onDrag(dx, dy, e, initMatrix);
    }

    /**
     * Pushes X or Y angles near edge-on (around 90 or 270 degrees) out to a readable angle; when
     * neither needs it, the base snap is used.
     */
    @Override
    public ValueAnimator animateSnap() {
        final float rotX = getRotateX();
        final float rotY = getRotateY();

        float snapAngleX = getSnapAngle(rotX);
        float snapAngleY = getSnapAngle(rotY);

        ValueAnimator animator;
        if (snapAngleX == 0F && snapAngleY == 0F) {
            animator = super.animateSnap();
        } else {
            // An axis with no snap target keeps its current angle, so only the other axis moves.
            if (snapAngleX == 0F) {
                snapAngleX = rotX;
            }
            if (snapAngleY == 0F) {
                snapAngleY = rotY;
            }

            final float tgX = snapAngleX;
            final float tgY = snapAngleY;

            animator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("x", rotX, tgX),
                    PropertyValuesHolder.ofFloat("y", rotY, tgY)
            );
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    ImageStickerDrawable.this.setRotateX((Float) animation.getAnimatedValue("x"));
                    ImageStickerDrawable.this.setRotateY((Float) animation.getAnimatedValue("y"));
                }
            });
            // A cancelled snap jumps to the targets; a finished one already ends on them through
            // the last update.
            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationCancel(final Animator animation) {
                    ImageStickerDrawable.this.setRotateX(tgX);
                    ImageStickerDrawable.this.setRotateY(tgY);
                }
            });
            animator.setInterpolator(ImageStickerDrawable.DECELERATE);
            animator.setDuration(500L);
        }

        return animator;
    }

    /**
     * Returns the nearer edge of a band around 90 or 270 degrees, and 0 for no snap: 80 gives 65,
     * 100 gives 115, 90 gives 115 and 250 gives 245.
     */
    private static float getSnapAngle(float angle) {
        float item;
        if (angle > 65 && angle < 115) {
            item = angle < 90 ? 65 : 115;
        } else if (angle > 245 && angle < 295) {
            item = angle < 270 ? 245 : 295;
        } else {
            item = 0;
        }
        return item;
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    /**
     * Writes the keys that the Bundle constructor reads back; angles are stored already normalized
     * to [0,360).
     */
    @Override
    public Bundle saveState() {
        final Bundle bundle = super.saveState();
        bundle.putParcelable("image_uri", uri);
        bundle.putInt("image_alpha", alpha);
        bundle.putFloat("camera_rotate_x", rotateX);
        bundle.putFloat("camera_rotate_y", rotateY);
        bundle.putFloat("camera_rotate_z", rotateZ);
        if (this.frameDrawable != null) {
            bundle.putParcelable("frame", this.frameDrawable.getFrame());
        }
        return bundle;
    }

    /**
     * Fractions of the bitmap's width and height to crop in updateShadowCache; null here means the
     * whole bitmap is drawn.
     */
    protected RectF getCropFraction() {
        return null;
    }
}
