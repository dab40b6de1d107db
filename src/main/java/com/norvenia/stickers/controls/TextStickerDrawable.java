/*
 * Draws a multi-line text sticker in one of two ways. On a hardware-accelerated canvas it renders
 * all lines once into an offscreen bitmap and draws that bitmap through a matrix. Otherwise it
 * draws each line straight onto the canvas along its own two-point path. Text, color, typeface id
 * and style come either from a Bundle, checked key by key, or from constructor arguments, and
 * saveState writes the same keys back. The setters only set flags (needsLayout, needsRedraw,
 * typefaceChanged). drawContent reads these flags, together with the base class dirty flags, to
 * decide whether to refit the font size, re-center the text rect, rebuild the line paths or
 * re-render the bitmap.
 */
package com.norvenia.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.DisplayDimension;

public class TextStickerDrawable extends StickerDrawable {

    public static final String LOG_TAG = TextStickerDrawable.class.getSimpleName();
    public static final String SIMPLE_NAME = TextStickerDrawable.class.getSimpleName();
    public static final StickerKind STICKER_KIND = StickerKind.Text;

	/**
	 * Primary paint used to measure text bounds.
	 */
	private TextPaint textPaint;
	
	/**
	 * Default for the String constructor path; the Bundle constructor replaces it with the saved
	 * style after checking its type.
	 */
	private TextStyle style = TextStyle.getCurrent();
	/**
	 * Trimmed, non-empty lines; setText throws rather than leave this empty, so lines[0] can
	 * always be read.
	 */
	private String lines[];
	/**
	 * ARGB color; in drawLines its alpha byte is also used as a mask on the palette colors.
	 */
	private int color = 0xffffffff;
	/**
	 * Space the style needs around the text, rebuilt by updatePadding; renderBitmap multiplies it
	 * by bitmapScale in place.
	 */
	private RectF padding = new RectF();
	
	/**
	 * Starts at -1 so the first applyTypefaceId call with any valid id takes effect.
	 */
	private int typefaceId = -1;

    /**
     * Main matrix at the last layout; null means nothing has been laid out yet. It is compared
     * with the current matrix to detect zoom and pan.
     */
    private Matrix cachedMatrix;
	/**
	 * One path per line; text is drawn along it, so a rotated path rotates that line.
	 */
	private Path linePaths[];
	private Path measurePath = new Path();
	
	/**
	 * Start offset of each line along its path.
	 */
	private float lineOffsets[];
	private RectF lineBounds[];
	/**
	 * Per-character advance widths, filled by layoutLines and read by drawLines in rainbow mode.
	 */
	private float charWidths[][];

    // for HA mode
    private Bitmap textBitmap;
    /**
     * Factor of 1 or less by which text is shrunk so the bitmap stays within getMaxArea.
     */
    private float bitmapScale = 1f;
    private Matrix rotateMatrix = new Matrix();
    private RectF textRect = new RectF();

	/**
	 * targetRect mapped through the main matrix, then clamped by maxSize; line paths are relative
	 * to its top-left corner.
	 */
	private final RectF drawRect = new RectF();
	private final Matrix bitmapMatrix = new Matrix();
    private final RectF bitmapRect = new RectF(0, 0, 0, 0);

	private boolean needsLayout = false;
    private boolean needsRedraw = false;
    private boolean typefaceChanged = false;
	private final Paint.Align alignment = Paint.Align.CENTER;
	
	// Palette for per-character colored text
	public static final int[] TEXT_COLORS = {

			0xFFFFFFFF, 0xFF979797, 0xFF000000, 0xFFFBEABA, 0xFFFAC35C, 
			0xFFF28B08, 0xFFCC1D16, 0xFFAC3032, 0xFFF93958, 0xFFE7558C, 
            0xFFFBB9A3, 0xFFECD4BC, 0xFFD8A372, 0xFF4B2A1A, 0xFF8B4A55, 
            0xFF5A2754, 0xFF9C5C9B, 0xFF6B42AA, 0xFF033564, 0xFF125688,
            0xFF3E74C2, 0xFFD2E9FA, 0xFF485D64, 0xFF9EB9B2, 0xFF60C3BD, 
            0xFF00B0AB, 0xFF1B9C85, 0xFF19B38B, 0xFF6FB280, 0xFF3BA055, 
            0xFFAAD47B, 0xFFDEE7BA,
	};

    /**
     * Rebuilds a sticker from a Bundle in the format written by saveState. Each missing or
     * mistyped key throws IllegalArgumentException. textPaint does not exist until setupPaint, so
     * setColor only stores the color and applyTypefaceId only stores the id; setupPaint applies
     * both afterwards.
     */
    public TextStickerDrawable(Context context, Bundle state) {
		super(context, state);

		// checking bundle correctness
		final Object objKind = state.get(StickerKind.EXTRA);
		if (!(objKind instanceof StickerKind)) {
			throw new IllegalArgumentException(StickerKind.EXTRA);
		}
		if (!STICKER_KIND.equals(objKind)) {
			throw new IllegalArgumentException("Illegal sticker kind!");
		}

		final Object objText = state.get("text");
		if (!(objText instanceof String)) {
			throw new IllegalArgumentException("text");
		}
		setText((String) objText);

		final Object objColor = state.get("text_color");
		if (!(objColor instanceof Integer)) {
			throw new IllegalArgumentException("text_color");
		}
		setColor((Integer) objColor);

		final Object objAssetTypefaceId = state.get("assets_typeface_id");
		if (!(objAssetTypefaceId instanceof Integer)) {
			throw new IllegalArgumentException("assets_typeface_id");
		}
		applyTypefaceId((Integer) objAssetTypefaceId);

		final Object objStyle = state.get("text_style");
		if (!(objStyle instanceof TextStyle)) {
			throw new IllegalArgumentException("text_style");
		}
		// Assigned directly rather than through setStyle, so applyToDrawable and updatePadding are
		// not run here.
		style = (TextStyle) objStyle;

		setupPaint();
	}

	public TextStickerDrawable(Context context, String text, TextStyle textStyle) {
		super(context);

		setText(text);	
		// Runs before setupPaint, while textPaint is still null.
		setStyle(textStyle);
		
		setupPaint();
	}

	/**
	 * Starts in software, non-cache mode; draw switches both on each frame to match the canvas.
	 */
	private void setupPaint() {
		setHardwareMode(false);
		setCacheMode(false);

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		
		// Copies the base paint so its flags carry over. The 14dp size is only a starting value
		// that fitTextSize later rescales.
		textPaint = new TextPaint(super.getPaint());
		float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				14.0f, metrics);
		textPaint.setTextSize(fontSize);
		textPaint.setColor(color);

		updateTypeface();
	}

	/**
	 * Joins lines with "\n". This is not always the string given to setText, because trimming and
	 * dropped blank lines are lost: "a\n\n b " comes back as "a\nb".
	 */
	public String getText() {
		final int linesCount = lines.length;
		if (linesCount == 1) {
			return lines[0];
		}

		int resultLineLength = 0;
		for (String sub : lines) {
			resultLineLength += sub.length();
		}

		if (resultLineLength <= 0) {
			// we must avoid empty or line with only spaces!
			throw new IllegalStateException("Invalid text string!");
		}

		final StringBuilder builder = new StringBuilder(linesCount - 1
				+ resultLineLength);
		for (int i = 0, linesCountLess = linesCount - 1; i < linesCountLess; i++) {
			builder.append(lines[i]).append("\n");
		}
		builder.append(lines[linesCount - 1]);

		return builder.toString();
	}

	/**
	 * Removes characters of type OTHER_SYMBOL and SURROGATE, splits on "\n", trims each piece and
	 * keeps only non-empty ones. Null text fails at text.length(). Line arrays are reallocated
	 * only when the line count changes; entries of lineBounds and charWidths are created later by
	 * layoutLines.
	 */
	public void setText(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, length = text.length(); i < length; i++) {
			char ch = text.charAt(i);
			switch (Character.getType(ch)) {
			// drop symbol and surrogate characters
			case Character.OTHER_SYMBOL:
			case Character.SURROGATE:
				continue;

			default:
				sb.append(ch);
				break;
			}			
		}
		
		String[] strings = sb.toString().split("\n");
		
		// trim all strings and get strings with length > 0
		int length = 0;
		for (int i = 0, stringcount = strings.length; i < stringcount; i++) {
			
			// trim also strips a trailing '\r', so "\r\n" input leaves no stray characters.
			strings[i] = strings[i].trim();
			
			if (strings[i].length() > 0) {
				length++;
			}
		}
		
		if (length <= 0) {
			throw new IllegalArgumentException("Empty text!");
		}
		
		// create allocate properly lines
		if (length != strings.length) {
			// Shorter array when blank lines were dropped; otherwise strings is reused and the
			// copy loop below writes each element onto itself.
			lines = new String[length];
		} else {
			lines = strings;
		}
		
		// copy all of the valid lines to this.lines strings
		int currentIndex = 0;
		for (int i = 0, stringcount = strings.length; i < stringcount; i++) {
			final String sub = strings[i];
			if (sub.length() > 0) {
				lines[currentIndex++] = sub;
			}
		}
		
		// create paths for each line of text
		if (linePaths == null || linePaths.length != length) {
			linePaths = new Path[length];
			for (int i = 0; i < length; i++) {
				linePaths[i] = new Path();
			}
		}
		
		// allocate arrays for each line of text
		if (lineOffsets == null || lineOffsets.length != length) {
			lineOffsets = new float[length];
		}
		if (lineBounds == null || lineBounds.length != length) {
			lineBounds = new RectF[length];
		}
		if (charWidths == null || charWidths.length != length) {
			charWidths = new float[length][];
		}

		// text has been changed
		needsLayout = true;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Safe to call before setupPaint: the color is kept and setupPaint copies it into the new
	 * paint.
	 */
	public void setColor(int color) {
		this.color = color;
		// color has been changed, bitmap should be redrawn
        needsRedraw = true;

        if (textPaint != null) {
			textPaint.setColor(this.color);
		}
	}
	
	public TextStyle getStyle() {
		return style;
	}

	public void setStyle(TextStyle style) {
		this.style = style;
		this.style.applyToDrawable(this);

        // Padding depends on the style, so it is rebuilt now.
        updatePadding();
		
		// style has been changed, so bitmap needs to be redrawn
        needsRedraw = true;
	}

	public int getTypefaceId() {
		return typefaceId;
	}

	/**
	 * An unchanged id returns at once without validation. An invalid new id throws before any
	 * field changes.
	 */
	private void applyTypefaceId(int typefaceId) {
		if (this.typefaceId != typefaceId) {
			if (!AssetTypefaceManager.isValidIndex(mContext, typefaceId)) {
				throw new IllegalArgumentException("Invalid typeface id!");
			}

			this.typefaceId = typefaceId;

			updateTypeface();

			// typeface has been changed, layout needs to be recalculated
			needsLayout = true;
		}
	}

	public void setTypefaceId(int typefaceId) {
		// Must be computed before applyTypefaceId overwrites the id; layoutText reads and clears
		// this flag.
		typefaceChanged = this.typefaceId != typefaceId;
		applyTypefaceId(typefaceId);
	}

	private void updateTypeface() {
		if (textPaint != null) {
			Typeface typeface = AssetTypefaceManager.getTypeface(mContext, typefaceId);
			textPaint.setTypeface(typeface);
		}
	}

    /**
     * Always clears textPaint's shadow layer first. The radius and distance it derives are 5% and
     * 1.5% of the current text size, which is why fitTextSize re-runs it after each size change.
     */
    private void updateShadow() {
        textPaint.clearShadowLayer();
        if (shadowEnabled) {
            float radius = (float) (textPaint.getTextSize() * 0.05);
            float distance = (float) (textPaint.getTextSize() * 0.015);
            if (isMirrored()) {
                double angle = Math.toRadians(super.getRotationDegrees());
                float cos = (float) (distance * Math.cos(angle));
                float sin = (float) (Math.sin(angle) * distance);
                float dx = cos + sin;
                float dy = cos - sin;
            }
        }
    }

	/**
	 * Checks what kind of rendering used.
     *
	 */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void draw(Canvas canvas, Matrix mainMatrix, Matrix inverseMatrix) {

        // Decided on every frame from the canvas, so the same drawable can switch modes between
        // frames.
        final boolean hardwareMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && canvas.isHardwareAccelerated();
        setHardwareMode(hardwareMode);
        setCacheMode(hardwareMode);
        super.draw(canvas, mainMatrix, inverseMatrix);
    }

    @Override
	protected PointF updateBounds(Matrix mainMatrix, Matrix inverseMatrix) {
	    PointF pointF = super.updateBounds(mainMatrix, inverseMatrix);
        // Padding is scaled by super.drawScale, so it is recomputed after each bounds update.
        updatePadding();
        return pointF;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void drawContent(Canvas canvas, Matrix mainMatrix, Matrix inverseMatrix, PointF imageSize) {
        final boolean hardwareMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && canvas.isHardwareAccelerated();
        // True on a hardware frame with no bitmap yet, or on a software frame that still holds
        // one. Integer.MAX_VALUE sets every flag bit except the sign bit.
        boolean modeChanged = hardwareMode == (textBitmap == null);
        if (modeChanged) {
            super.markDirty(Integer.MAX_VALUE);
            updateShadow();
        }
        final float maxSize;

		if (hardwareMode) {
            // The bitmap's longer side is capped to the canvas's shorter side; 0 disables the cap
            // in software mode.
            maxSize = Math.min(canvas.getWidth(), canvas.getHeight());
        } else {
            maxSize = 0;
        }

        // Full layout, on the first frame or after a text or typeface change. The order matters:
        // the font is fitted to the target rect, then layoutText reshapes the rect around the
        // text, then the font is fitted again to the new rect and the bitmap cap, and only then
        // are the paths built. When nothing was resized, the current font size is kept so the rect
        // grows or shrinks with the text.
        if (needsLayout || cachedMatrix == null) {

            if (cachedMatrix == null) {
                cachedMatrix = new Matrix(mainMatrix);
                // fit text size into given area
                fitTextSize(mainMatrix, 0f);
            } else {
                cachedMatrix.set(mainMatrix);
                // fit text size into given area
                if (super.isDirty(FLAG_RESIZED)) {
                    fitTextSize(mainMatrix, 0f);
                }
            }
            // text positioning
            layoutText(inverseMatrix);
            // fit text size into the maximum bitmap size
            fitTextSize(mainMatrix, maxSize);
            // lines positioning
            layoutLines(mainMatrix, maxSize);

            // render bitmap in HA mode
            if (hardwareMode) {
                renderBitmap();
                // now it is possible to calculate bitmap position in HA mode
                updateBitmapMatrix();
            }
        } else if (super.isDirty(FLAG_RESIZED) || hasMatrixChanged(cachedMatrix, mainMatrix, hardwareMode)) {

            if (hardwareMode) {
                fitTextSize(mainMatrix, maxSize);
                layoutLines(mainMatrix, maxSize);
                renderBitmap();
                updateBitmapMatrix();
            } else {
                fitTextSize(mainMatrix, 0f);
                layoutLines(mainMatrix, 0f);
            }
            cachedMatrix.set(mainMatrix);
        } else {

            // lines positioning
            if (hardwareMode) {
                // needsRedraw covers color and style changes, which affect pixels but not layout.
                if (needsRedraw || super.isDirty(FLAG_CONTENT)) {
                    updateShadow();
                    renderBitmap();
                    updateBitmapMatrix();
                }
                if (super.isDirty(FLAG_MOVED | FLAG_CONTENT)) {
                    updateBitmapMatrix();
                }
            } else {
                // Content changes need new paths; a plain move only needs drawRect remapped.
                if (super.isDirty(FLAG_CONTENT)) {
                    layoutLines(mainMatrix, 0f);
                } else if (super.isDirty(FLAG_MOVED)) {
                    mapDrawRect(mainMatrix, 0f);
                }
            }
        }

		super.updateState();

        if (hardwareMode) {
            // using simple HA-mode: just draw bitmap
            canvas.drawBitmap(textBitmap, bitmapMatrix, super.getPaint());
        } else {
            // Frees the bitmap when leaving hardware mode; its absence is what modeChanged tests
            // on the next frame.
            if (textBitmap != null && !textBitmap.isRecycled()) {
                textBitmap.recycle();
                textBitmap = null;
            }

            canvas.save();
            // Paths and gradient rect are relative to drawRect, so drawing starts at its corner.
            // The gradient gets the rotation here, but renderBitmap passes 0.
            canvas.translate(drawRect.left, drawRect.top);
            textRect.set(drawRect);
            textRect.offsetTo(0, 0);
            style.prepareGradient(canvas, textRect, getRotationDegrees(), textPaint, super.drawScale);
            drawLines(canvas);
            canvas.restore();
        }
	}

    /**
     * Relies on layoutLines having filled linePaths, lineOffsets and charWidths. Example: color
     * 0x80012345 has the matching low 24 bits, so rainbow is on. alphaMask is 0x80FFFFFF, and
     * palette entry 0xFFF28B08 is drawn as 0x80F28B08.
     */
    private void drawLines(Canvas canvas) {
        final int lineCount = lines.length;

        // magic color value enables per-character colors
        final boolean rainbow = (color & 0xFFFFFF) == 0x00012345;
        final int alphaMask = color | 0x00FFFFFF;
        // palette index continues across lines
        int k = 0;
        for (int i = 0; i < lineCount; i++) {

            if (rainbow) {
                final int colCount = TEXT_COLORS.length;

                final int color = textPaint.getColor();

                // Each character is drawn separately, shifted by the sum of the widths before it.
                float offset = 0;
                for (int j = 0; j < lines[i].length(); j++) {
                    if (j != 0) {
                        offset += charWidths[i][j - 1];
                    }
                    final String substring = lines[i].substring(j, j + 1);
                    textPaint.setColor(TEXT_COLORS[k % colCount] & alphaMask);
                    style.drawOnPath(canvas, substring, linePaths[i], lineOffsets[i] + offset, 0, textPaint, super.drawScale, typefaceId);
                    // skip k if space
                    k += " ".equals(substring) ? 0 : 1;
                }

                // Restores the paint color changed by the per-character loop.
                textPaint.setColor(color);
            } else {
                style.drawOnPath(canvas, lines[i], linePaths[i], lineOffsets[i], 0, textPaint, super.drawScale, typefaceId);
            }
        }
    }

    private float[] matrixValues = new float[9];
    private float[] otherMatrixValues = new float[9];
	/**
	 * Compares only scaleX as a relative change, |a-b|/min(|a|,|b|). In hardware mode only a jump
	 * over 0.7 counts: scale 1 to 2 gives 1.0 and forces a re-render, while 1 to 1.5 gives 0.5 and
	 * keeps the bitmap. In software mode the absolute translation changes are added, so nearly any
	 * pan counts.
	 */
	private boolean hasMatrixChanged(Matrix matrix1, Matrix matrix2, boolean hardwareMode) {
		if (matrix1.equals(matrix2) || matrix1 == null || matrix2 == null) {
			return false;
		}

		//  checking if translation/scale vectors has been changed
		//
		// | scaleX skewX  transX |
		// | skewY  scaleY transY |
		// | perspX perspY perspW |

        matrix1.getValues(matrixValues);
        matrix2.getValues(otherMatrixValues);
        float delta = Math.abs(matrixValues[0] - otherMatrixValues[0])
                / Math.min(Math.abs(matrixValues[0]), Math.abs(otherMatrixValues[0]));

        if (hardwareMode) {
            return delta > 0.7f;
        }

		// checking scale and translation
		delta += Math.abs(matrixValues[2] - otherMatrixValues[2]) + Math.abs(matrixValues[5] - otherMatrixValues[5]);

		return delta > 0.0001;
	}

    private void updatePadding() {
        // Cleared first so the style's expansion does not pile up across calls.
        padding.setEmpty();
        style.expandBounds(padding, super.drawScale);
    }

    private void renderBitmap() {
        // получаем текущие размеры всего текста
        RectF textBounds = new RectF();
        measureTextBounds(textBounds);

        // Shrinks by the square root so the area shrinks by the full ratio. A 2000x1000 text with
        // a max area of 500000 gives sqrt(0.25) = 0.5, for 1000x500 pixels plus scaled padding.
        bitmapScale = (float) Math.sqrt(Math.min(1f, getMaxArea() / (textBounds.width() * textBounds.height())));

        updatePadding();
        padding.left *= bitmapScale;
        padding.top *= bitmapScale;
        padding.right *= bitmapScale;
        padding.bottom *= bitmapScale;

        int bitmapWidth = (int) Math.ceil(textBounds.width() * bitmapScale + padding.left + padding.right);
        int bitmapHeight = (int) Math.ceil(textBounds.height() * bitmapScale + padding.top + padding.bottom);

        // The bitmap is reused when its size matches and is cleared to transparent; otherwise it
        // is recycled and created again.
        if (textBitmap != null && !textBitmap.isRecycled() && (textBitmap.getWidth() != bitmapWidth || textBitmap.getHeight() != bitmapHeight)) {
            // размер не совпадает
            textBitmap.recycle();
            textBitmap = null;
        }

        if (textBitmap == null || textBitmap.isRecycled()) {
            textBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Log.i(LOG_TAG, "Text Bitmap created in size " + bitmapWidth + " x " + bitmapHeight);
        } else {
            textBitmap.eraseColor(0);
        }
        
        Canvas canvas = new Canvas(textBitmap);
        canvas.scale(bitmapScale, bitmapScale);
        canvas.translate(padding.left, padding.top);
        // Text area in unscaled units, with padding removed, for the gradient.
        textRect.set(0, 0, textBitmap.getWidth() / bitmapScale - padding.left - padding.right, textBitmap.getHeight() / bitmapScale - padding.top - padding.bottom);
        style.prepareGradient(canvas, textRect, 0f, textPaint, super.drawScale);
        drawLines(canvas);
        // Clears the flag that forces a re-render in the hardware branch of drawContent.
        needsRedraw = false;
    }

	private void updateBitmapMatrix() {
        // Requires textBitmap to exist. FILL stretches the text area without padding onto
        // targetRect, scaling each axis on its own.
        bitmapRect.set(padding.left, padding.top, textBitmap.getWidth() - padding.right, textBitmap.getHeight() - padding.bottom);

		// map bitmap content without padding onto the target rect
		bitmapMatrix.setRectToRect(bitmapRect, targetRect, Matrix.ScaleToFit.FILL);
	}

	/**
	 * Bounds come from the glyph outlines, measured from the baseline at y = 0, so top is usually
	 * negative. A zero width or height falls back to a 10x10 box so callers never divide by zero.
	 */
	public RectF measureText(String text, RectF rect) {
		measurePath.reset();
		textPaint.getTextPath(text, 0, text.length(), 0, 0, measurePath);
		measurePath.computeBounds(rect, true);
		
		if (rect.width() == 0 || rect.height() == 0) {
			rect.set(0.0f, 0.0f, 10.0f, 10.0f);
		}
		
		return rect;
	}

	// calculation bounds for all lines
	public float measureTextBounds(RectF rect) {
		float linesHeight = 0;
		measureText(lines[0], rect);
		final int linesDrawableCount = lines.length;
		if (linesDrawableCount > 1) {
			Paint.FontMetrics metrics = new Paint.FontMetrics();
			textPaint.getFontMetrics(metrics);
			float lineHeight = metrics.descent - metrics.ascent;
			float topLine = rect.top - metrics.ascent;
			float leftLine = rect.left, rightLine = rect.right, maxWidth = rect
					.width();

			for (int i = 1; i < linesDrawableCount; i++) {
				measureText(lines[i], rect);
				if (rect.width() > maxWidth) {
					maxWidth = rect.width();
					leftLine = rect.left;
					rightLine = rect.right;
				}
			}

			linesHeight = metrics.descent - rect.bottom + topLine;
			rect.left = leftLine;
			rect.right = rightLine;
			rect.top = 0;
			rect.bottom = linesDrawableCount * lineHeight - linesHeight;
		}

		return linesHeight;
	}

	/**
	 * Scales the font so the text fills targetRect as mapped to the canvas. The longer side of
	 * that area is first capped at maxSize when maxSize > 0. Example: 200x50 text at size 20 in a
	 * 300x150 area gives ratio 4 against 2, so it fits by width, 20 / 200 * 300 = 30. The size
	 * never exceeds DisplayDimension.longerSide.
	 */
	private void fitTextSize(Matrix mainMatrix, final float maxSize) {
		RectF textRect = new RectF();
		float linesHeight = measureTextBounds(textRect);

		final float textWidth = textRect.width();
		final float textHeigth = textRect.height();

		if (textWidth <= 0 || textHeigth <= 0) {
			return;
		}

		final float fullTextHeight = textHeigth + linesHeight;

		// getting current ratio of text without any transforms
		double textAreaRatio = textWidth / fullTextHeight;

        // Overwrites textRect with the mapped target area; the text measurements were copied out
        // above.
        mainMatrix.mapRect(textRect, targetRect);

        float maxWidth = textRect.width();
        float maxHeight = textRect.height();

        if (maxWidth <= 0 || maxHeight <= 0) {
            return;
        }

        // resize rect if text need to fill in specified area
        if (maxSize > 0 && (maxWidth > maxSize || maxHeight > maxSize)) {
            double k = maxSize / Math.max(maxWidth, maxHeight);
            maxWidth *= k;
            maxHeight *= k;
        }

		// calculate text dependency
		linesHeight = linesHeight * (maxHeight / fullTextHeight);
		maxHeight += linesHeight;

		// ratio of the mapped area
		double layerAreaRatio = maxWidth / maxHeight;

		float newTextSize;

		float currentFontSize = textPaint.getTextSize();
		if (textAreaRatio < layerAreaRatio) {
			// fit text factor by height
			newTextSize = maxHeight * (currentFontSize / fullTextHeight);
		} else {
			// fit text factor by width
			newTextSize = currentFontSize / textWidth * maxWidth;
		}

		textPaint.setTextSize(Math.min(newTextSize, DisplayDimension.longerSide));
        updateShadow();
	}

	// updates text CENTER position according to matrix
	private boolean layoutText(Matrix inverseMatrix) {
		RectF textRect = new RectF();
		measureTextBounds(textRect);

		inverseMatrix.mapRect(textRect);

        float correction = 1f;
        if (typefaceChanged) {
            // Try to apply typeface size differences
            correction = targetRect.width() / textRect.width();
            typefaceChanged = false;
        }

		float hWidth = correction * textRect.width() / 2.0f;
		float hHeight = correction * textRect.height() / 2.0f;

		float centerX = targetRect.centerX();
		float centerY = targetRect.centerY();

		textRect.left = centerX - hWidth;
		textRect.top = centerY - hHeight;
		textRect.right = centerX + hWidth;
		textRect.bottom = centerY + hHeight;

		// we have calculated new layer rectangle
		needsLayout = false;

		return super.applyRect(textRect, true) > 0;
	}

    /**
     * With maxSize > 0, shrinks the rect evenly around its center until the longer side equals
     * maxSize. Example: 2000x1000 with maxSize 1000 gives k = 0.5, dx = 500 and dy = 250, leaving
     * a centered 1000x500.
     */
    private void mapDrawRect(Matrix matrix, float maxSize) {
        // creating bounds of text lines on image
        matrix.mapRect(drawRect, targetRect);

        if (maxSize > 0) {
            float maxWidth = drawRect.width();
            float maxHeight = drawRect.height();
            if (Math.max(maxWidth, maxHeight) > maxSize) {
                double k = maxSize / Math.max(maxWidth, maxHeight);
                float dx = (float) ((maxWidth - k * maxWidth) / 2d);
                float dy = (float) ((maxHeight - k * maxHeight) / 2d);
                drawRect.left += dx;
                drawRect.right -= dx;
                drawRect.top += dy;
                drawRect.bottom -= dy;
            }
        }
    }

	/**
	 * Builds each line's path in drawRect-relative coordinates. Baselines are stacked downward
	 * from the top, and each path is optionally rotated about the mapped center. Line bounds and
	 * character widths are measured here for later use by drawLines.
	 */
	private void layoutLines(Matrix mainMatrix, final float maxSize) {
		// creating bounds of text lines on image
        mapDrawRect(mainMatrix, maxSize);

		// getting layer center
		float[] pts = new float[] { targetRect.centerX(), targetRect.centerY(), 0, 0 };

		mainMatrix.mapPoints(pts, 0, pts, 0, 2);
		final PointF startPt = new PointF(pts[0] - drawRect.left, 0);

		// rotation of the line paths, if any
		final Matrix matr;
		// Rotation is built into the paths only when the sticker is not mirrored.
		if (!isMirrored() && rotation != 0f) {
            rotateMatrix.reset();
            matr = rotateMatrix;
            matr.postRotate(rotation, startPt.x, pts[1] - drawRect.top);
        } else {
            matr = null;
        }

		// calculating font metrics
		Paint.FontMetrics metrics = new Paint.FontMetrics();
		textPaint.getFontMetrics(metrics);

		final int linesDrawableCount = lines.length;
		final float lineHeight = metrics.descent - metrics.ascent;
		// Float.MIN_VALUE marks "not set yet", so the first measured line sets both bounds.
		float maxLeft = Float.MIN_VALUE, maxRight = Float.MIN_VALUE;
		for (int i = 0; i < linesDrawableCount; i++) {

			if (lineBounds[i] == null) {
				lineBounds[i] = new RectF();
			}
			RectF rect = measureText(lines[i], lineBounds[i]);
			if (maxLeft != Float.MIN_VALUE && maxRight != Float.MIN_VALUE) {
				maxRight = Math.max(maxRight, rect.right - Math.max(0, rect.left - maxLeft));
				maxLeft = Math.max(maxLeft, rect.left);
			} else {
				maxLeft = rect.left;
				maxRight = rect.right;
			}

			// measuring characters for special colors
			if (charWidths[i] == null || charWidths[i].length < lines[i].length()) {
				charWidths[i] = new float[lines[i].length()];
			}
			textPaint.getTextWidths(lines[i], charWidths[i]);
		}

		// getting lines positions
		for (int i = 0; i < linesDrawableCount; i++) {

			final RectF textRect = lineBounds[i];
			final float textWidth = textRect.width();
			final float textHeight = textRect.height();
			
			// Moves the glyphs so their left ink edge lands at padding.left along the path.
			final float horizontalTextOffset = -textRect.left + padding.left;

			lineOffsets[i] = horizontalTextOffset;

			// expanding text to fil height of TextDrawable
			float realLineHeight = i > 0 ? lineHeight : textHeight - textRect.bottom;
			startPt.y += realLineHeight;
			pts[1] = startPt.y;
			pts[3] = pts[1];

            final float totalLineWidth = padding.right + textWidth + padding.left;

            switch (alignment) {
			case LEFT:
				pts[0] = 0.0f; 
				pts[2] = pts[0] + textWidth;
				break;

			case RIGHT:
				pts[2] = 0.0f;
				pts[0] = pts[2] - textWidth;
				break;

			default:
			case CENTER:
                // we calculate maxLeft and maxRight using given padding
				float centerMargin = Math.max(0f, (maxRight - maxLeft - textWidth) / 2f);
				pts[0] = centerMargin - padding.left;
				pts[2] = pts[0] + totalLineWidth;
				break;

			}
			
			// recalculate positions once again, taking rotation into account
			if (matr != null) {
			    // rotate path
				matr.mapPoints(pts);

                // not allow empty path for line
                if (pts[0] == pts[2]) {
                    // Keeps the divisor at the slope step below non-zero, and avoids zero-length
                    // paths.
                    pts[2] += 0.0001f;
                }
                if (pts[1] == pts[3]) {
                    pts[3] += 0.0001f;
                }

                final float mappedEndX = pts[2];

                // now we know exact path positions, change path length to `totalLineWidth`
                pts[2] = mappedEndX > pts[0] ? totalLineWidth + pts[0] : pts[0] - totalLineWidth;

                // recalculating current line Y position
                pts[3] = (pts[3] - pts[1]) * (pts[2] - pts[0]) / (mappedEndX - pts[0]) + pts[1];

                if (pts[0] == pts[2]) {
                    pts[2] += 0.0001f;
                }
                if (pts[1] == pts[3]) {
                    pts[3] += 0.0001f;
                }
			}

			linePaths[i].reset();
			linePaths[i].moveTo(pts[0], pts[1]);
			linePaths[i].lineTo(pts[2], pts[3]);
		}
	}

    @Override
    public StickerKind getKind() {
        return STICKER_KIND;
    }

    /**
     * Writes exactly the keys and types that the Bundle constructor checks; the text is rejoined
     * by getText.
     */
    @Override
    public Bundle saveState() {
        final Bundle state = super.saveState();
        state.putString("text", getText());
        state.putInt("text_color", color);
        state.putInt("assets_typeface_id", typefaceId);
        state.putParcelable("text_style", style);
        return state;
    }
}
