/*
 * Defines several looks for text stickers and draws text in them. The looks are a plain style, a
 * box behind the text, an outline, a blurred shadow, and a shadow combined with an outline. Text
 * is drawn either along a Path on the sticker canvas or as one line inside a rectangle for a
 * preview. Each look holds fixed colors, sizes, a typeface id and a bit set of style flags, plus
 * padding that its constructor derives from those sizes. drawOnPath and drawPreview lock on the
 * class, load a Drawer with the canvas and text, then call the virtual draw, so each subclass
 * picks which paints to draw and in what order. A static array of preset instances, addressed by a
 * 1-based index, backs the current-style selection, and every field including padding round-trips
 * through a Parcel.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.widget.TextView;

import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.Utils;

/**
 * Base text style. Preconfigured styles are available in {@link #styles}; instances can also be restored
 * from a {@link Parcel}.
 */
public abstract class TextStyle implements Parcelable {

    /**
     * Draws a shadow pass, then an outline and then the fill; color is the outline color and
     * altColor the shadow color. Flag 16 makes the shadow a copy of the text thickened by a stroke
     * of width radius and shifted by dx, dy. Flag 32 makes it a stroked copy with a blurred shadow
     * layer. With neither flag, it is a plain filled copy with a blurred shadow layer.
     */
    public static class ShadowOutline extends TextStyle {

        /**
         * A {@link TextPaint} object used to draw the shadow layer.
         */
        private TextPaint shadowPaint;

        /**
         * A {@link TextPaint} object that stores text main stroke properties.
         */
        private TextPaint strokePaint = textPaint;

        /**
         * Every size goes through Utils.dpToPxFloat before it is stored, so radius, offsets,
         * stroke width and padding are all held in converted units.
         */
        public ShadowOutline(int color, float strokeWidth, int altColor, float radius, float dx, float dy, int typefaceId,
                             int fillColor, int styleFlags) {
            super(altColor, color,
                    Utils.dpToPxFloat(radius), Utils.dpToPxFloat(dx), Utils.dpToPxFloat(dy),
                    Utils.dpToPxFloat(strokeWidth), typefaceId, fillColor, styleFlags);
            // set default padding to include shadow and stroke width

            float increasePadding = hasFlag(256) ? this.strokeWidth : 0;

            // Left and top pads are never positive and right and bottom pads never negative, and
            // each reaches at least strokeWidth past the text. For example, with converted dx=8,
            // dy=8, radius near zero, strokeWidth=2 and flag 256 clear: padLeft = min(0, min(8,
            // -2)) = -2 and padRight = max(0, max(8, 2)) = 8. Flag 256 adds one more strokeWidth
            // to the shadow extent.
            padLeft = Math.min(0, Math.min(this.dx - this.radius - increasePadding, -this.strokeWidth));
            padTop = Math.min(0, Math.min(this.dy - this.radius - increasePadding, -this.strokeWidth));
            padRight = Math.max(0, Math.max(this.dx + this.radius + increasePadding, this.strokeWidth));
            padBottom = Math.max(0, Math.max(this.dy + this.radius + increasePadding, this.strokeWidth));

        }

        public ShadowOutline(int color, float strokeWidth, int altColor, float radius, float dx, float dy, int typefaceId,
                             int fillColor) {
            // The shorter constructor uses styleFlags 1, so the main text keeps the caller's paint
            // color, which applyToDrawable and applyToView set from fillColor.
            this(color, strokeWidth, altColor, radius, dx, dy, typefaceId, fillColor, 1);
        }

        /**
         * Padding is read back from the parcel rather than recomputed from the sizes.
         */
        public ShadowOutline(Parcel source) {
            super(source);
        }

        /**
         * Configures text feature paints ({@link #shadowPaint} and {@link #strokePaint}) used for drawing and preview.
         */
        private void configurePaints(Paint paint, PointF scale, Drawer drawer) {
            // The shadow paint is created on first use and then reused by every later draw of this
            // instance.
            if (shadowPaint == null) {
                shadowPaint = new TextPaint();
            }

            // The outline takes the style color with its alpha capped by the paint's alpha, so
            // fading the text also fades the outline. Flag 8192 keeps the paint's RGB instead and
            // still takes the smaller alpha.
            int outlineColor = alphaBound(paint, color);
            if (hasFlag(8192)) {
                outlineColor = blendAlphaOpaque(paint, color);
            }

            // strokePaint is the same object as the inherited textPaint, because field
            // initializers run after the TextStyle constructor. Copying the caller's paint
            // overwrites textPaint's whole state on each draw, so the outline gets the same
            // typeface, size and text settings as the main text.
            strokePaint.set(paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(scaleForDisplay(strokeWidth, scale));
            strokePaint.setColor(outlineColor);

            // The shadow color follows the same rule as the outline, using altColor, with flag
            // 4096 in place of flag 8192.
            int shadowColor = alphaBound(paint, altColor);
            if (hasFlag(4096)) {
                shadowColor = blendAlphaOpaque(paint, altColor);
            }

            shadowPaint.set(paint);
            shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            shadowPaint.setColor(shadowColor);
            // Flag 16 adds no blur. FILL_AND_STROKE with stroke width radius thickens each glyph
            // by half of radius on every side, and draw applies the dx, dy shift by translating
            // the canvas instead of through a shadow layer.
            if (hasFlag(16)) {
                shadowPaint.setStrokeWidth(scaleForDisplay(radius, scale)); // radius is stroke width used as padding
            } else if (hasFlag(32)) {
                shadowPaint.setStyle(Paint.Style.STROKE);
                shadowPaint.setStrokeWidth(scaleForDisplay(strokeWidth, scale));

                // The blur radius is limited by clampSize, while the offsets go through
                // scaleForPaint, which also weighs in the text size and which drawer is used.
                shadowPaint.setShadowLayer(
                        clampSize(scaleForDisplay(radius, scale))
                        , scaleForPaint(dx, scale, paint, drawer)
                        , scaleForPaint(dy, scale, paint, drawer)
                        , shadowColor); // radius is shadow radius

            } else {
                // Clears any stroke width copied from the caller's paint, so only the fill and its
                // shadow layer are drawn.
                shadowPaint.setStrokeWidth(0);
                shadowPaint.setShadowLayer(
                        clampSize(scaleForDisplay(radius, scale))
                        , scaleForPaint(dx, scale, paint, drawer)
                        , scaleForPaint(dy, scale, paint, drawer)
                        , shadowColor); // radius is shadow radius
            }
        }

        @Override
        public void draw(Canvas canvas, Drawer drawer, Paint paint, PointF scale) {
            configurePaints(paint, scale, drawer);

            // The save/restore pair keeps the flag-16 translation to the shadow pass; the outline
            // and fill drawn after restore are not shifted.
            canvas.save();

            // drawing shadow
            if (hasFlag(16)) {
                // matrix is this instance's shared field; setTranslate replaces its contents, so
                // no earlier rotation carries over.
                matrix.setTranslate(scaleForDisplay(dx, scale), scaleForDisplay(dy, scale));
                canvas.concat(matrix);
            }

            if (hasFlag(256)) {
                // With flag 256 the outline is also drawn inside the shifted pass, under the
                // shadow paint.
                drawer.draw(strokePaint);
            }

            drawer.draw(shadowPaint);
            canvas.restore();

            // drawing outline
            drawer.draw(strokePaint);

            // drawing main text
            if (hasFlag(1)) {
                drawer.draw(paint);
            } else {
                // The caller's paint color is saved and put back after the fill, because that
                // paint belongs to the caller and is reused for later passes.
                int originalPaintColor = paint.getColor();

                int fillColor = this.fillColor;

                // Flag 16384 draws with the paint's RGB under the alpha cap instead of fillColor's
                // RGB. For example, preset fillColor 0x334B2A1A with paint 0xFF336699 gives
                // 0x33336699.
                if (hasFlag(16384)) {
                    fillColor = blendAlphaOpaque(paint, this.fillColor);
                }

                paint.setColor(alphaBound(paint, fillColor));
                drawer.draw(paint);
                paint.setColor(originalPaintColor);
            }
            // Reset comes only after the last pass, since both drawers drop their canvas on reset
            // and a later draw call would have nothing to draw on.
            drawer.reset();
        }

        /**
         * Each subclass has its own CREATOR, and writeToParcel writes no class marker, so a reader
         * must use the CREATOR of the subclass that was written.
         */
        public static final Parcelable.Creator<TextStyle.ShadowOutline> CREATOR = new Parcelable.Creator<TextStyle.ShadowOutline>() {
            @Override
            public TextStyle.ShadowOutline createFromParcel(Parcel source) {
                return new TextStyle.ShadowOutline(source);
            }

            @Override
            public TextStyle.ShadowOutline[] newArray(int size) {
                return new TextStyle.ShadowOutline[size];
            }
        };

    }

    /**
     * Paints a box behind the text from prepareGradient rather than from draw. The text itself is
     * then drawn by the base draw.
     */
    public static class Background extends TextStyle {
        /**
         * Utils.dpToPx gives a value that is stored as a float. This field initializer runs after
         * super() and before the constructor body reads it.
         */
        private final float padding = Utils.dpToPx(10);
        /**
         * fillPaint is the inherited textPaint object itself.
         */
        private TextPaint fillPaint = textPaint;

        public Background(int color, float strokeWidth, int typefaceId, int fillColor, int styleFlags) {
            super(0, color, 0, 0, 0, Utils.dpToPxFloat(strokeWidth), typefaceId, fillColor, styleFlags);
            // The box reaches the same padding past the text on all four sides.
            padLeft = -padding;
            padTop = -padding;
            padRight = padding;
            padBottom = padding;
        }

        public Background(int color, int typefaceId, int fillColor) {
            this(color, 0, typefaceId, fillColor, 1);
        }

        public Background(Parcel source) {
            super(source);
        }

        private void configurePaint(Paint paint, PointF scale) {
            // Only style, width and color are set. The caller's paint is not copied in, so other
            // settings stay as textPaint's last use left them. A positive strokeWidth draws an
            // outlined box, and zero draws a filled one.
            fillPaint.setStyle(strokeWidth > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
            fillPaint.setStrokeWidth(scaleForDisplay(strokeWidth, scale));

            int backgroundColor = alphaBound(paint, color);
            if (hasFlag(8192)) {
                backgroundColor = blendAlphaOpaque(paint, color);
            }

            fillPaint.setColor(backgroundColor);
        }

        /**
         * Overrides the gradient step to paint the box, so drawPreview draws the box before the
         * text. The base gradient is never built for this style.
         */
        @Override
        public void prepareGradient(Canvas canvas, RectF bounds, float angle, Paint paint, PointF scale) {
            configurePaint(paint, scale);

            // The caller's rect is copied into this instance's own rect, so the inset below leaves
            // the caller's rect unchanged.
            this.bounds.set(bounds);
            // A negative inset grows the rect. The growth is the padding less the stroke width,
            // scaled; with zero stroke the full padding applies.
            float expand = scaleForDisplay(padding - strokeWidth, scale);
            this.bounds.inset(-expand, -expand);

            // An angle of zero draws directly and skips the save, rotate and restore steps.
            if (angle == 0) {
                canvas.drawRect(this.bounds, fillPaint);
                return;
            }

            canvas.save();

            Matrix matrix = this.matrix;
            // Rotates by angle degrees about the box's center, so the box turns in place with
            // rotated text.
            matrix.setRotate(angle, this.bounds.centerX(), this.bounds.centerY());
            canvas.concat(matrix);
            canvas.drawRect(this.bounds, fillPaint);

            canvas.restore();
        }

        public static final Parcelable.Creator<Background> CREATOR = new Parcelable.Creator<Background>() {
            @Override
            public Background createFromParcel(Parcel source) {
                return new Background(source);
            }

            @Override
            public Background[] newArray(int size) {
                return new Background[size];
            }
        };
    }

    /**
     * Strokes the text in the style color, then draws the fill on top of it unless flag 512 is
     * set.
     */
    public static class Outline extends TextStyle {
        private TextPaint strokePaint = textPaint;

        public Outline(int color, float strokeWidth, int typefaceId, int fillColor, int styleFlags) {
            super(0, color, 0, 0, 0, Utils.dpToPxFloat(strokeWidth), typefaceId, fillColor, styleFlags);
            // Padding is one full strokeWidth on each side, with left and top as negative offsets.
            padLeft = -this.strokeWidth;
            padTop = -this.strokeWidth;
            padRight = this.strokeWidth;
            padBottom = this.strokeWidth;
        }

        public Outline(int color, float strokeWidth, int typefaceId, int fillColor) {
            this(color, strokeWidth, typefaceId, fillColor, 1);
        }

        public Outline(Parcel source) {
            super(source);
        }

        /**
         * When set, only the outline is drawn, using the paint's own color.
         */
        public boolean isStrokeOnly() {
            return hasFlag(512);
        }

        private void configurePaint(Paint paint, PointF scale) {
            // Copying the caller's paint gives the stroke the same typeface and size as the text
            // it outlines.
            strokePaint.set(paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(scaleForDisplay(strokeWidth, scale));

            int strokeColor = alphaBound(paint, color);
            if (isStrokeOnly()) {
                strokeColor = paint.getColor();
            }
            strokePaint.setColor(strokeColor);

        }

        @Override
        public void draw(Canvas canvas, Drawer drawer, Paint paint, PointF scale) {
            configurePaint(paint, scale);
            // The outline is drawn before the fill, so the fill covers the inner half of the
            // centered stroke.
            drawer.draw(strokePaint);

            if (!isStrokeOnly()) {
                drawer.draw(paint);
            }

            drawer.reset();
        }

        public static final Parcelable.Creator<Outline> CREATOR = new Parcelable.Creator<Outline>() {
            @Override
            public Outline createFromParcel(Parcel source) {
                return new Outline(source);
            }

            @Override
            public Outline[] newArray(int size) {
                return new Outline[size];
            }
        };

    }

    /**
     * Draws the text once with a blurred shadow layer in the style color, offset by dx and dy.
     */
    public static class Shadow extends TextStyle {
        public Shadow(Parcel source) {
            super(source);
        }

        public Shadow(float radius, float dx, float dy, int color, int typefaceId, int fillColor) {
            this(radius, dx, dy, color, typefaceId, fillColor, 1);
        }

        public Shadow(float radius, float dx, float dy, int color, int typefaceId, int fillColor, int styleFlags) {
            super(0, color, Utils.dpToPxFloat(radius), Utils.dpToPxFloat(dx), Utils.dpToPxFloat(dy), 0, typefaceId, fillColor, styleFlags);
            // set default padding to include shadow offset and radius
            padLeft = Math.min(0, this.dx - this.radius);
            // Each pad covers the shadow only on the side it falls. For example, with converted
            // dx=-8, dy=4 and radius near zero: padLeft=-8, padTop=0, padRight=0 and padBottom=4.
            padTop = Math.min(0, this.dy - this.radius);
            padRight = Math.max(0, this.dx + this.radius);
            padBottom = Math.max(0, this.dy + this.radius);
        }

        private void applyShadow(Paint paint, PointF scale, Drawer drawer) {
            int shadowColor = color;

            if (hasFlag(4096)) {
                // paint's RGB with the style color's alpha
                shadowColor = (paint.getColor() | 0xFF_00_00_00) & (color | 0x00_FF_FF_FF);
            }
            // Worked case with flag 4096: paint 0x80336699 and color 0x4CFFFFFF give 0x4C336699.
            // alphaBound then keeps alpha 0x4C, because 0x4C is below 0x80.
            shadowColor = alphaBound(paint, shadowColor);
            paint.setShadowLayer(
                    clampSize(scaleForDisplay(radius, scale))
                    , scaleForPaint(dx, scale, paint, drawer)
                    , scaleForPaint(dy, scale, paint, drawer)
                    , shadowColor);
        }

        @Override
        public void draw(Canvas canvas, Drawer drawer, Paint paint, PointF scale) {
            // The shadow layer is set on a copy in textPaint, so the caller's paint never carries
            // it.
            textPaint.set(paint);
            applyShadow(textPaint, scale, drawer);
            drawer.draw(textPaint);
            drawer.reset();
        }

        public static final Parcelable.Creator<Shadow> CREATOR = new Parcelable.Creator<Shadow>() {
            @Override
            public Shadow createFromParcel(Parcel source) {
                return new Shadow(source);
            }

            @Override
            public Shadow[] newArray(int size) {
                return new Shadow[size];
            }
        };

    }

    /**
     * Adds no effect of its own and draws through the base draw, so the gradient flag 128 takes
     * effect here.
     */
    public static class Original extends TextStyle {
        public Original(int typefaceId, int fillColor) {
            this(typefaceId, fillColor, 1);
        }

        public Original(int typefaceId, int fillColor, int styleFlags) {
            super(0, 0, 0, 0, 0, 0, typefaceId, fillColor, styleFlags);
            // This padBottom is a raw 50 that does not go through dpToPxFloat, and the other pads
            // stay zero.
            if (hasFlag(64)) {
                // extra bottom padding for the underline drawn with this flag
                padBottom = 50;
            }
        }

        public Original(Parcel source) {
            super(source);
        }

        public static final Parcelable.Creator<Original> CREATOR = new Parcelable.Creator<Original>() {
            @Override
            public Original createFromParcel(Parcel source) {
                return new Original(source);
            }

            @Override
            public Original[] newArray(int size) {
                return new Original[size];
            }
        };

    }

    /**
     * Lets a style make any number of passes with different paints without knowing whether the
     * target is a path or a preview rectangle. Calling reset drops the canvas and text, so prepare
     * must come first again.
     */
    private interface Drawer {
        void draw(Paint paint);

        void reset();
    }

    /**
     * offsetX and offsetY are passed to drawTextOnPath as the horizontal and vertical offsets
     * along the path.
     */
    private class MainDrawer implements Drawer {
        private Canvas canvas;
        private String text;
        private Path path;
        private float offsetX;
        private float offsetY;

        private void prepare(Canvas canvas, String text, Path path, float offsetX, float offsetY) {
            this.canvas = canvas;
            this.text = text;
            this.path = path;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public void draw(Paint paint) {
            canvas.drawTextOnPath(text, path, offsetX, offsetY, paint);
        }

        /**
         * The offsets are not cleared here; the next prepare overwrites them.
         */
        public void reset() {
            canvas = null;
            text = null;
            path = null;
        }

    }

    /**
     * Draws plain text starting at the left edge of bounds, with the baseline on its bottom edge.
     */
    private class PreviewDrawer implements Drawer {
        private Canvas canvas;
        private String text;
        private RectF bounds;

        /**
         * A per-character width buffer kept between calls; it only grows, to fit the longest text
         * seen.
         */
        private float[] charWidths;

        private void prepare(Canvas canvas, String text, RectF bounds) {
            this.canvas = canvas;
            this.text = text;
            this.bounds = bounds;
        }

        public void draw(Paint paint) {
            // For a placeholder-colored paint, each character is drawn on its own, cycling through
            // highlightColors. For example, "abcd" draws a, b and c in the three colors and d in
            // the first color again.
            if (isPlaceholderColor(paint)) {
                if (charWidths == null || charWidths.length < text.length()) {
                    charWidths = new float[text.length()];
                }
                // Fills the first text.length() entries; any extra entries left from longer text
                // are not read.
                paint.getTextWidths(text, charWidths);

                final int originalColor = paint.getColor();
                float x = 0;
                for (int i = 0, hi = 0; i < text.length(); i++, hi++) {
                    // x is the sum of the widths of the preceding characters, so each character
                    // lands where it would sit in the whole string.
                    x += i == 0 ? 0 : charWidths[i - 1]; // `continue` will break this sum
                    String charText = text.substring(i, i + 1);

                    paint.setColor(highlightColors[hi % highlightColors.length]);
                    canvas.drawText(charText, bounds.left + x, bounds.bottom, paint);
                }

                paint.setColor(originalColor);
            } else {
                canvas.drawText(text, bounds.left, bounds.bottom, paint);
            }
        }

        public void reset() {
            canvas = null;
            text = null;
            bounds = null;
        }

    }

    public static final int[] highlightColors = new int[]{
            0xFF_F28B08,
            0xFF_CC1D16,
            0xFF_00B0AB,
    };

    /**
     * Alternative color: text color when flag 2 is set, shadow color of {@link ShadowOutline}.
     */
    protected final int altColor;

    /**
     * Style color: shadow, outline or background color depending on the style.
     */
    protected final int color;
    /**
     * Shadow radius
     */
    protected final float radius;
    /**
     * Shadow offset
     */
    protected final float dx, dy;
    /**
     * TextPaint stroke width
     */
    protected final float strokeWidth;
    /**
     * Typeface to use on stickers
     */
    protected final int typefaceId;
    /**
     * Text fill color
     */
    protected final int fillColor;
    /**
     * Bit set tested with hasFlag. The shorter subclass constructors set it to 1.
     */
    protected final int styleFlags;

    /**
     * Room the effect needs around the text, in unscaled units: left and top as negative offsets,
     * right and bottom as positive ones.
     */
    protected float padLeft, padTop, padRight, padBottom;
    /**
     * Scratch rect that Background fills and draws during prepareGradient.
     */
    protected RectF bounds = new RectF();
    /**
     * Per-instance scratch paint, which subclasses also use as strokePaint or fillPaint.
     */
    protected TextPaint textPaint = new TextPaint();

    /**
     * These drawers are reused across calls; drawOnPath and drawPreview hold the class lock while
     * using them.
     */
    private PreviewDrawer previewDrawer = new PreviewDrawer();
    private MainDrawer mainDrawer = new MainDrawer();
    /**
     * Set by prepareGradient and kept until its next call. drawOnPath does not rebuild it, so it
     * uses whatever gradient the last prepareGradient left here.
     */
    private LinearGradient gradient;
    private Paint gradientPaint;

    protected final Matrix matrix = new Matrix();
    /**
     * A single static point shared by all instances, touched only inside drawPreview's class lock.
     */
    private static final PointF scratchPoint = new PointF();

    /**
     * Presets that getIndex and getByIndex address by 1-based position. Several shadow radii of
     * 1e-05f are raised to 1 by clampSize when drawn.
     */
    public static TextStyle[] styles = {
            new TextStyle.Original(10, 0xFFFFFFFF),
            new TextStyle.Background(0x66000000, 13, 0xFFECD4BC),
            new TextStyle.Shadow(1e-05f, 18, 0, 0x4CFFFFFF, 5, 0xFFFFFFFF, 4097),
            new TextStyle.Shadow(1e-05f, -8, 4, 0x66000000, 21, 0xFFFFFFFF),
            new TextStyle.Outline(0xFFD8A372, 2, 16, 0xFF6B42AA),
            new TextStyle.Background(0x6664CDC8, 15, 0xFFFFFFFF),
            new TextStyle.Shadow(2, 0, 6, 0x66000000, 34, 0xFFCC1D16),
            new TextStyle.Background(0x66FFFFFF, 17, 0xFF000000),
            new TextStyle.ShadowOutline(0xFF000000, 2, 0xFF000000, 1e-05f, 8, 8, 20, 0xFFE7558C),
            new TextStyle.Shadow(1e-05f, 7, 9, 0xB2485D64, 1, 0xFF9EB9B2),
            new TextStyle.Shadow(1e-05f, 4, 0, 0xBFFFFFFF, 30, 0xFF000000),
            new TextStyle.ShadowOutline(0xFFF93958, 1, 0xB2F93958, 6, 0, 0, 35, 0, 12324),
            new TextStyle.ShadowOutline(0xFF4B2A1A, 1.5f, 0xFF2B1417, 1e-05f, 0, 0, 23, 0x334B2A1A, 24612),
            new TextStyle.Original(9, 0xB2FFFFFF, 129),
            new TextStyle.Shadow(1e-05f, 9, 0, 0x7F1B9C85, 7, 0x99CC1D16),
            new TextStyle.Shadow(6, 0, 0, 0xFFAC3032, 18, 0xFFFAC35C),
            new TextStyle.Outline(0xFFFFFFFF, 2, 32, 0xFF000000),
            new TextStyle.Original(24, 0xFF012345),
            new TextStyle.Background(0xE5CC1D16, 33, 0xFFFFFFFF),
            new TextStyle.ShadowOutline(0xFF000000, 0.5f, 0xFF1B9C85, 1e-05f, -6, 3, 36, 0xFF033564),
            new TextStyle.Shadow(4, 0, 0, 0xBF000000, 6, 0xFF1B9C85),
            new TextStyle.ShadowOutline(0xFF000000, 1.5f, 0xFFAC3032, 0, 6, 0, 14, 0xFFFAC35C, 273),
            new TextStyle.Outline(0xFF000000, 2, 11, 0, 516),
            new TextStyle.Background(0xFFAAD47B, 4, 26, 0xFFAAD47B, 8193),
            new TextStyle.ShadowOutline(0xFFAC3032, 3, 0xC5F93958, 1e-05f, 6, 9, 29, 0xFFFBEABA),
            new TextStyle.Original(31, 0xFFFFFFFF, 65),
            new TextStyle.ShadowOutline(0xFF2B1417, 1.5f, 0xFF2B1417, 1e-05f, 6, 8, 2, 0xFFFBB9A3),
            new TextStyle.Shadow(1e-05f, -12, 0, 0x7FF28B08, 12, 0xB2AAD47B),
    };

    /**
     * A 0-based position, unlike the 1-based index used by getIndex and getByIndex.
     */
    private static int currentIndex = 0;

    public static TextStyle getCurrent() {
        return styles[currentIndex];
    }

    public static void setCurrent(int index) {
        // An out-of-range index leaves the selection unchanged; for example,
        // setCurrent(styles.length) does nothing.
        currentIndex = index < 0 || index >= styles.length ? currentIndex : index;
    }

    /**
     * Linear search using equals, which ignores padding, so a copy restored from a parcel still
     * matches its preset. A style equal to no preset also yields 1, the same as the first preset.
     */
    public int getIndex() {
        for (int i = 0; i < styles.length; i++) {
            if (styles[i].equals(this)) {
                return i + 1;
            }
        }

        return 1;
    }

    public static TextStyle getByIndex(int i) {
        // Converts to 0-based. getByIndex(1) returns styles[0], while 0, negative or past-end
        // values fall back to styles[currentIndex].
        int index = i - 1;
        if (index < 0 || index >= styles.length) {
            index = currentIndex;
        }
        return styles[index];
    }

    /**
     * Stores values unchanged and leaves padding at zero; the subclass constructors convert dp
     * before this call and set padding afterwards.
     */
    public TextStyle(int altColor, int color, float radius, float dx, float dy, float strokeWidth, int typefaceId, int fillColor, int styleFlags) {
        this.altColor = altColor;
        this.color = color;
        this.radius = radius;
        this.dx = dx;
        this.dy = dy;
        this.strokeWidth = strokeWidth;
        this.typefaceId = typefaceId;
        this.fillColor = fillColor;
        this.styleFlags = styleFlags;
    }

    /**
     * The read order must match writeToParcel field for field, or every later value is read into
     * the wrong field.
     */
    public TextStyle(Parcel source) {
        this.altColor = source.readInt();
        this.color = source.readInt();
        this.radius = source.readFloat();
        this.dx = source.readFloat();
        this.dy = source.readFloat();
        this.strokeWidth = source.readFloat();
        this.typefaceId = source.readInt();
        this.fillColor = source.readInt();
        styleFlags = source.readInt();

        padLeft = source.readFloat();
        padTop = source.readFloat();
        padRight = source.readFloat();
        padBottom = source.readFloat();

    }

    protected boolean hasFlag(int flag) {
        // All bits of flag must be set. For example, styleFlags 4097 passes hasFlag(4096) and
        // hasFlag(1), but fails hasFlag(4098).
        return (styleFlags & flag) == flag;
    }

    protected int resolveColor() {
        // Flag 1 wins over flag 2, and with neither flag the style color is used. For example,
        // 12324 has neither bit set, so it returns color.
        if (hasFlag(1)) {
            return fillColor;
        } else if (hasFlag(2)) {
            return altColor;
        }

        return color;
    }

    public void applyToDrawable(TextStickerDrawable drawable) {
        drawable.setTypefaceId(typefaceId);
        drawable.setColor(resolveColor());
    }

    public void applyToView(TextView view) {
        // Loads the typeface through AssetTypefaceManager using the view's context. Both the
        // view's text color and its paint's color are set.
        Typeface typeface = AssetTypefaceManager.getTypeface(view.getContext(), typefaceId);
        view.setTypeface(typeface);
        view.setTextColor(resolveColor());
        view.getPaint().setColor(resolveColor());
    }

    public void drawOnPath(Canvas canvas, String text, Path path, float x, float y, Paint paint, PointF scale, int stickerTypefaceId) {
        // The presets are static instances shared by all callers, and their drawers, gradient,
        // matrix and scratchPoint are mutable. One class-wide lock therefore covers every drawing
        // call.
        synchronized (TextStyle.class) {
            mainDrawer.prepare(canvas, text, path, x, y);
            // draw is virtual, so the subclass passes run here. draw also resets the drawer, which
            // is why the underline pass calls prepare again.
            draw(canvas, mainDrawer, paint, scale);
            // Flag 64 adds a second pass made of underscores, skipped when the sticker typeface id
            // is 24.
            if (hasFlag(64) && stickerTypefaceId != 24) {
                // underline made of underscores matching the text width
                int sizeCount = Math.round(paint.measureText(text) / paint.measureText("_"));

                // For example, text 300 wide with an underscore 30 wide gives sizeCount 10, so the
                // first 10 underscores are used. The count is capped at the literal's length, and
                // a count of 0 gives an empty string.
                text = "____________________________________________________________________________________________________".substring(0, Math.min("____________________________________________________________________________________________________".length(), sizeCount));

                // Smaller text moves the underline further from the baseline. textSize 80 adds
                // (200-80)/30 = 4 to the vertical path offset, while textSize 230 adds -1.
                y += (200 - paint.getTextSize()) / 30f;

                mainDrawer.prepare(canvas, text, path, x, y);
                draw(canvas, mainDrawer, paint, scale);
            }
        }
    }

    public void drawPreview(Context context, Canvas canvas, String text, RectF bounds, Paint paint) {
        synchronized (TextStyle.class) {
            PointF outScale = scratchPoint;
            // The larger component is x = 2/shorterSide, so scaleForPaint's base factor works out
            // to multiplier/2.
            outScale.x = 2f / DisplayDimension.shorterSide;
            outScale.y = 2f / DisplayDimension.longerSide;
            // Uses angle 0. For Background this call draws the box before the text.
            prepareGradient(canvas, bounds, 0, paint, outScale);
            previewDrawer.prepare(canvas, text, bounds);
            draw(canvas, previewDrawer, paint, outScale);

            // The preview underline is always four underscores, and unlike drawOnPath it is not
            // skipped for stickerTypefaceId 24.
            if (hasFlag(64)) {
                // The preview underline uses the same drawer, which must be prepared again because
                // the previous draw reset it.
                previewDrawer.prepare(canvas, "____", bounds);
                draw(canvas, previewDrawer, paint, outScale);
            }
        }
    }

    public void prepareGradient(Canvas canvas, RectF bounds, float angle, Paint paint, PointF outScale) {
        // Without flag 128 this returns without touching gradient, so an older gradient may
        // remain; draw checks the flag again before using it.
        if (!hasFlag(128)) {
            return;
        }

        // linear gradient from left to right
        float x0 = bounds.left;
        float y0 = bounds.centerY();
        float x1 = bounds.right;
        float y1 = bounds.centerY();

        // A nonzero angle rotates both endpoints by that many degrees about the center; 90 degrees
        // turns the horizontal line into a vertical one.
        if (angle != 0) {
            Matrix matrix = this.matrix;
            matrix.setRotate(angle, bounds.centerX(), bounds.centerY());
            float[] values = new float[]{x0, y0, x1, y1};
            matrix.mapPoints(values);
            x0 = values[0];
            y0 = values[1];
            x1 = values[2];
            y1 = values[3];
        }

        boolean isPlaceholder = isPlaceholderColor(paint);

        // Placeholder paints get a fixed start color. Otherwise the start color is the paint's RGB
        // with alpha min(paint alpha, 0xB2); for example, paint 0xFF336699 gives 0xB2336699.
        int color = isPlaceholder ? 0xB2_FF_FF_FF : blendAlphaOpaque(paint, 0xB2_FF_FF_FF);

        // the gradient ends in a fully transparent color
        int mirrorColor = paint.getColor();
        if (isPlaceholder) {
            mirrorColor = 0x00_FF_FF_FF;
        }
        // Clearing the alpha makes the end color transparent but keeps its RGB, so the fade does
        // not change hue.
        mirrorColor &= 0x00_FF_FF_FF;

        int[] colors = {color, color, mirrorColor};

        // The gradient is solid for the first 70% of the span and fades to transparent at the
        // right end. MIRROR reflects it past both ends.
        float[] positions = new float[]{0f, .7f, 1f};

        // A new shader is built on every call that has the flag.
        gradient = new LinearGradient(
                x0, y0, // start
                x1, y1, // end
                colors,
                positions,
                Shader.TileMode.MIRROR
        );
    }

    /**
     * If the gradient flag is set, a gradient shader is used to draw on canvas.
     *
     * @param canvas   canvas to draw on
     * @param drawer   drawer holding the text to draw
     * @param paint    text paint
     * @param outScale scale of {@code canvas} if it has been already changed
     */
    public void draw(Canvas canvas, Drawer drawer, Paint paint, PointF outScale) {
        Paint source;

        // The gradient is used only when the flag is set and prepareGradient has built one. The
        // shader goes on a copy, so the caller's paint never carries it.
        if (hasFlag(128) && gradient != null) {
            if (gradientPaint == null) {
                gradientPaint = new Paint(paint);
            } else {
                gradientPaint.set(paint);
            }

            gradientPaint.setShader(gradient);
            source = gradientPaint;
        } else {
            source = paint;
        }

        drawer.draw(source);
        drawer.reset();
    }

    /**
     * Expands the given bounds by the padding of this style, scaled for display.
     *
     * @param bounds   bounds to expand
     * @param outScale scale previously applied to canvas
     */
    public void expandBounds(RectF bounds, PointF outScale) {
        // Pads are scaled with scaleForDisplay before use. The constructors keep padRight and
        // padBottom at zero or above, so the right and bottom edges move outward.
        bounds.set(
                bounds.left - TextStyle.scaleForDisplay(padLeft, outScale),
                bounds.top - TextStyle.scaleForDisplay(padTop, outScale),
                bounds.right + TextStyle.scaleForDisplay(padRight, outScale),
                bounds.bottom + TextStyle.scaleForDisplay(padBottom, outScale)
        );
    }

    protected static int alphaBound(Paint paint, int drawColor) {
        // bind opacity to ceiling paint value
        int paintAlpha = paint.getColor() >>> 24;
        int drawAlpha = drawColor >>> 24;
        int cappedAlpha = Math.min(paintAlpha, drawAlpha);
        // Keeps drawColor's RGB. The alpha byte is the smaller of the two alphas.
        // For example, paint 0xFF336699 with drawColor 0x66000000 gives 0x66000000, and paint
        // alpha 0x80 with drawColor 0xFF112233 gives 0x80112233.
        return (cappedAlpha << 24) | (drawColor & 0x00_FF_FF_FF);
    }

    protected static int blendAlphaOpaque(Paint paint, int drawColor) {
        // paint's RGB with the alpha capped by both colors
        int cappedAlpha = Math.min(paint.getColor() >>> 24, drawColor >>> 24);
        // For example, paint 0xFF336699 with drawColor 0x66000000 gives alpha 0x66 and result
        // 0x66336699. alphaBound on the same inputs gives 0x66000000.
        return (cappedAlpha << 24 | 0x00_FF_FF_FF) & (paint.getColor() | 0xFF_000000);
    }


    protected static float scaleForDisplay(float value, PointF outScale) {
        // Passing no paint or drawer skips the text-size factor, leaving only the display scale.
        return TextStyle.scaleForPaint(value, outScale, null, null);
    }

    /**
     * Transforms a value to be scaled for the current view size.
     *
     * @param value    thing to scale in grid size
     * @param outScale scale previously applied to canvas
     * @return scaled value
     */
    protected static float scaleForPaint(float value, PointF outScale, Paint paint, Drawer drawer) {
        // A null or zero scale returns the value unscaled and avoids dividing by zero below.
        if (outScale == null || outScale.x == 0 || outScale.y == 0) {
            return value;
        }

        float multiplier = DisplayDimension.diagonalInches > 6.5f ? 1.5f : 1;
        // In a preview, scale is multiplier/2, so a value of 10 becomes 5, or 7.5 when the
        // diagonal exceeds 6.5 inches. With a paint and drawer, the value is also multiplied by 6
        // (preview) or 3 (path) times the larger scale component times the text size, limited to
        // between 0.05 and 1. For example, a shorterSide of 1080 and textSize 90 give about 1.0
        // for the preview and 0.5 for the path.
        float scale = multiplier / (Math.max(outScale.x, outScale.y) * DisplayDimension.shorterSide);

        // clamped to 0.05 for thinnest draw render depending on view scale
        return value * ((paint != null && drawer != null && paint.getTextSize() > 0)
                ? Math.max(0.05f, Math.min(1, (drawer instanceof PreviewDrawer
                ? 6
                : 3) * Math.max(outScale.x, outScale.y) * paint.getTextSize())) * scale
                : scale);
    }

    protected static float clampSize(float radiusPx) {
        // Keeps the blur between 1 and 25 pixels; for example, 0.3 becomes 1 and 40 becomes 25. A
        // zero radius would clear the shadow layer.
        return Math.max(1, Math.min(25, radiusPx));
    }

    protected static boolean isPlaceholderColor(Paint paint) {
        // Compares only the RGB and ignores alpha. The preset Original fill 0xFF012345 matches
        // this test.
        return (paint.getColor() & 0x00_FF_FF_FF) == 0x01_23_45;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextStyle)) return false;
        // An exact class match is required, so a Shadow never equals an Outline with the same
        // fields. Padding is not compared.
        if (o.getClass() != this.getClass()) return false;

        TextStyle that = (TextStyle) o;

        if (altColor != that.altColor) return false;
        if (color != that.color) return false;
        if (typefaceId != that.typefaceId) return false;
        if (fillColor != that.fillColor) return false;
        if (styleFlags != that.styleFlags) return false;
        if (Float.compare(that.radius, radius) != 0) return false;
        if (Float.compare(that.dx, dx) != 0) return false;
        if (Float.compare(that.dy, dy) != 0) return false;
        return Float.compare(that.strokeWidth, strokeWidth) == 0;
    }

    @Override
    public int hashCode() {
        int result = altColor;
        result = 31 * result + color;
        result = 31 * result + typefaceId;
        result = 31 * result + fillColor;
        result = 31 * result + styleFlags;
        // Zero and negative zero both hash to 0, while equals tells them apart with Float.compare;
        // equal objects still get equal hashes.
        result = 31 * result + (radius != +0.0f ? Float.floatToIntBits(radius) : 0);
        result = 31 * result + (dx != +0.0f ? Float.floatToIntBits(dx) : 0);
        result = 31 * result + (dy != +0.0f ? Float.floatToIntBits(dy) : 0);
        result = 31 * result + (strokeWidth != +0.0f ? Float.floatToIntBits(strokeWidth) : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads.
        dest.writeInt(this.altColor);
        dest.writeInt(this.color);
        dest.writeFloat(this.radius);
        dest.writeFloat(this.dx);
        dest.writeFloat(this.dy);
        dest.writeFloat(this.strokeWidth);
        dest.writeInt(this.typefaceId);
        dest.writeInt(this.fillColor);
        dest.writeInt(this.styleFlags);

        // Padding is written last, after the nine configuration values.
        dest.writeFloat(padLeft);
        dest.writeFloat(padTop);
        dest.writeFloat(padRight);
        dest.writeFloat(padBottom);
    }

}
