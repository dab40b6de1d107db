/*
 * Builds a square, blurred backdrop from sticker drawables supplied by a StickersProvider and
 * paints it stretched over this drawable's bounds. Every draw calls refresh, which asks the
 * provider whether to rebuild. If so, it fetches stickers and lets layoutStickers possibly reduce
 * them to one full-frame sticker. It then draws them into a reused bitmap through a matrix scaled
 * for the provider's aspect ratio and blurs the result. The blur radius is state shared with the
 * providers: setAdjustment changes it, and the provider is asked about it on each refresh. Two
 * providers are included, one over a fixed sticker list and one over a collage view's current
 * stickers.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;

import com.norvenia.stickers.models.Adjustable;
import com.norvenia.stickers.models.Clip;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.RectClip;
import com.norvenia.stickers.utils.BlurHelper;
import com.norvenia.stickers.utils.IAsyncImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StickersBackground extends BitmapDrawable implements Adjustable {
    /**
     * Edge length in pixels of the square backing bitmap and of both intrinsic dimensions.
     */
    private final int size;
    /**
     * Created once in the constructor and applied to every sticker's clip just before it is drawn.
     */
    final ClipParams clipParams;
    private StickersProvider provider;
    /**
     * Created lazily on the first rebuild and then reused; refresh rebuilds when it is null or
     * recycled.
     */
    private Bitmap bitmap;
    /**
     * Blur strength in the units setAdjustment takes; getBlurRadiusPx converts it to pixels
     * relative to size.
     */
    private float blurRadius = 12.0f;

    /**
     * Reused by draw so no Rect is allocated per frame.
     */
    private final Rect tempRect = new Rect();

    /**
     * Unit rectangle covering the whole frame, given to a sticker that is shown alone.
     */
    private RectClip clip = new RectClip(new RectF(0, 0, 1, 1));

    public StickersBackground(StickersProvider provider, int size) {
        this.size = size;
        clipParams = new ClipParams(0.0f, 0.0f, 0.0f, 0.5f, 0.0f, false, false, false, false, false);
        setProvider(provider);
    }

    @Override
    public void setAdjustment(float blurRadius) {
        // Float.MIN_VALUE acts as a reset and restores the default 12. Nothing is redrawn here;
        // the next refresh hands the new value to the provider.
        this.blurRadius = blurRadius == Float.MIN_VALUE ? 12.0f : blurRadius;
    }

    public void setProvider(StickersProvider provider) {
        this.provider = provider;
    }

    public void refresh() {
        // Skips work when there is no provider, or when the provider reports no rebuild and a
        // usable bitmap already exists. With ListStickersProvider, which never asks for a rebuild,
        // the bitmap is built once and kept.
        if (provider == null || !provider.needsRebuild(blurRadius) && bitmap != null && !bitmap.isRecycled()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        List<StickerDrawable> list = provider.getStickers(blurRadius);
        // May shrink the list in place to a single sticker before drawing.
        layoutStickers(list);

        final long cloneTime = System.currentTimeMillis();

        if (list != null) {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }
            // Clears what the previous build left to a fixed color before the stickers are
            // redrawn.
            bitmap.eraseColor(0xff1E1F24);
            // The canvas y-scale becomes the provider ratio while the matrix y-scale is height
            // divided by it, so unit coordinates still span the whole bitmap. Example: size 100
            // and ratio 2 give a canvas scale of (1, 2) and a matrix scale of (100, 50); y = 1
            // maps to 50 canvas units, which are 100 pixels.
            float ratio = 1.0f / provider.getRatio();
            float sx = 1.0f / 1.0f;
            float sy = 1.0f / sx / ratio;
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(sx, sy);

            float scaleX = canvas.getWidth() * 1.0f;
            float scaleY = canvas.getHeight() * ratio;

            Matrix locationMatrix = new Matrix();
            locationMatrix.postScale(scaleX, scaleY);
            drawStickers(canvas, list, locationMatrix);

            final long drawTime = System.currentTimeMillis();

            // Blurs the freshly drawn bitmap; the log below splits the build time into clone, draw
            // and blur phases.
            BlurHelper.blur(bitmap, getBlurRadiusPx());

            Log.d("CombineBackground", "Time total: " + (System.currentTimeMillis() - startTime)
                    + "; clone: " + (cloneTime - startTime)
                    + "; draw: " + (drawTime - cloneTime)
                    + "; blur: " + (System.currentTimeMillis() - drawTime));
        }
    }

    /**
     * Scales the radius with the bitmap size and never goes below 2 pixels. Example: radius 12
     * with size 400 gives 24; with size 20, 1.2 truncates to 1 and is raised to 2.
     */
    private int getBlurRadiusPx() {
        return Math.max(2, (int) (blurRadius * size / 200.0f));
    }

    private void applyClip(StickerDrawable stickerDrawable) {
        stickerDrawable.setClip(clip);
    }

    // Samples a 10x10 grid; if some cell is covered by no clip, keeps only the sticker covering the most cells.
    private void layoutStickers(List<StickerDrawable> list) {
        // A lone sticker always gets the full-frame clip, replacing its own.
        if (list.size() == 1) {
            applyClip(list.get(0));
        } else {
            List<Clip> clipList = new ArrayList<>();
            for (StickerDrawable stickerDrawable : list) {
                clipList.add(stickerDrawable.getClip());
            }
            if (clipList.size() > 0) {
                int[] store = new int[clipList.size()];
                // clipMap[i] holds the index of the only clip covering grid cell i, or -1 if none
                // or several cover it; store[k] counts every cell clip k covers, overlaps
                // included.
                int[] clipMap = new int[100];

                boolean hasEmpty = false;
                for (int i = 0; i < clipMap.length; i++) {
                    // Rows and columns run 0 to 9 and are divided by 9, so the samples include
                    // both edges, 0 and 1, of the unit square.
                    float row = (float) Math.floor(i / 10);
                    float col = i % 10;
                    clipMap[i] = -1;
                    boolean isOverlapping = false;
                    for (int k = 0; k < clipList.size(); k++) {
                        Clip clip = clipList.get(k);
                        if (clip.contains(col / 9.0f, row / 9.0f, 0.01f)) {
                            // A second covering clip makes the cell shared, so its owner is
                            // cleared back to -1.
                            if (isOverlapping) {
                                clipMap[i] = -1;
                            } else {
                                clipMap[i] = k;
                            }
                            isOverlapping = true;
                            store[k]++;
                        }
                    }
                    if (!isOverlapping) {
                        hasEmpty = true;
                    }
                }
                if (hasEmpty) {
                    int countMax = 0;
                    int index = -1;
                    for (int j = 0; j < store.length; j++) {
                        if (store[j] > countMax) {
                            countMax = store[j];
                            index = j;
                        } else if (store[j] == countMax) {
                            for (int k = 0; k < clipMap.length; k++) {
                                if (clipMap[k] == index || clipMap[k] == j) {
                                    if (clipMap[k] == j) {
                                        index = j;
                                        countMax = store[j];
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // index stays -1 only when no clip covers any cell, and then the list is left
                    // untouched.
                    if (index != -1) {
                        StickerDrawable stickerDrawable = list.get(index);
                        // The caller's list is cut down to the winner, which then receives the
                        // full-frame clip.
                        list.clear();
                        list.add(stickerDrawable);
                        applyClip(stickerDrawable);
                    }
                    Log.d("ClipMapLog", Arrays.toString(store));
                }

            }
        }
    }

    /**
     * The inverse of locationMatrix is computed once and passed with it to every sticker.
     */
    public void drawStickers(Canvas canvas, List<StickerDrawable> list, Matrix locationMatrix) {
        Matrix invertedLocationMatrix = new Matrix();
        locationMatrix.invert(invertedLocationMatrix);

        if (list != null && list.size() > 0) {
            for (StickerDrawable stickerDrawable : list) {
                Clip clip = stickerDrawable.getClip();
                // clipParams is applied on every build, including to the shared full-frame clip
                // when that one is in use.
                clip.applyParams(clipParams);
                stickerDrawable.draw(canvas, locationMatrix, invertedLocationMatrix);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        // Each draw triggers refresh, so the rebuild check runs per frame, and the costly path
        // runs only when the provider or a missing bitmap demands it.
        refresh();
        if (bitmap != null) {
            final Paint paint = getPaint();
            final Rect bounds = getBounds();
            // Gravity.FILL makes the target the full bounds, so the square bitmap is stretched and
            // distorted when the bounds are not square.
            Gravity.apply(Gravity.FILL, bitmap.getWidth(), bitmap.getHeight(), bounds, tempRect);
            canvas.drawBitmap(bitmap, null, tempRect, paint);
        }
    }


    /**
     * Provider over a fixed list of stickers that never requests a rebuild; the ratio is whatever
     * the constructor received.
     */
    public static class ListStickersProvider implements StickersProvider {
        private Context context;
        private List<StickerDrawable> stickers;
        private float ratio;

        public ListStickersProvider(Context context, List<StickerDrawable> stickers, float ratio) {
            this.context = context;
            this.stickers = stickers;
            this.ratio = ratio;
        }

        @Override
        public boolean needsRebuild(float blurRadius) {
            return false;
        }

        @Override
        public List<StickerDrawable> getStickers(float blurRadius) {
            // Only CroppedImageStickerDrawable entries that are valid and have an image source are
            // included; other types are dropped.
            List<StickerDrawable> sticked = new ArrayList<>();
            for (StickerDrawable stickerDrawable : stickers) {
                if (stickerDrawable instanceof CroppedImageStickerDrawable) {
                    final CroppedImageStickerDrawable croppedImageStickerDrawable = (CroppedImageStickerDrawable) stickerDrawable;
                    if (croppedImageStickerDrawable.isValid() && croppedImageStickerDrawable.getImageSource() != null) {
                        final Bitmap bitmap = croppedImageStickerDrawable.getBitmap();
                        // Instead of loading from the Uri, the rebuilt sticker is handed the
                        // original's bitmap, captured when getStickers runs.
                        final IAsyncImageLoader asyncImageLoader = new IAsyncImageLoader() {
                            @Override
                            public void load(Uri uri, StickerDrawable stickerDrawable, OnLoaded onLoaded) {
                                onLoaded.onLoaded(bitmap);
                            }
                        };
                        // Each kept sticker is rebuilt from its saved state through
                        // StickerDrawable.fromBundle.
                        sticked.add(StickerDrawable.fromBundle(context, stickerDrawable.saveState(), asyncImageLoader));
                    }
                }
            }

            return sticked;
        }

        @Override
        public float getRatio() {
            return ratio;
        }
    }

    public static abstract class CollageStickersProvider implements StickersProvider {
        /**
         * Starts at -1, so the first needsRebuild call with any other radius reports true.
         */
        private float lastBlurRadius = -1;

        @Override
        public boolean needsRebuild(float blurRadius) {
            // A new radius forces a rebuild even if no sticker changed.
            if (lastBlurRadius != blurRadius) {
                return true;
            }
            CollageView collageView = getCollageView();
            if (collageView != null) {
                Iterator<StickerDrawable> stickersIterator = collageView.getStickersIterator();
                while (stickersIterator.hasNext()) {
                    StickerDrawable stickerDrawable = stickersIterator.next();
                    if (stickerDrawable instanceof CroppedImageStickerDrawable) {
                        final CroppedImageStickerDrawable croppedImageStickerDrawable = (CroppedImageStickerDrawable) stickerDrawable;
                        // hasChanged is queried with Integer.MAX_VALUE; one matching sticker is
                        // enough to rebuild.
                        if (croppedImageStickerDrawable.isValid() && croppedImageStickerDrawable.getImageSource() != null && croppedImageStickerDrawable.hasChanged(Integer.MAX_VALUE)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public List<StickerDrawable> getStickers(float blurRadius) {
            // Remembered here so needsRebuild can detect the next radius change.
            lastBlurRadius = blurRadius;
            List<StickerDrawable> sticked = new ArrayList<>();
            CollageView collageView = getCollageView();
            if (collageView != null) {
                Iterator<StickerDrawable> stickersIterator = collageView.getStickersIterator();
                while (stickersIterator.hasNext()) {
                    StickerDrawable stickerDrawable = stickersIterator.next();
                    if (stickerDrawable instanceof CroppedImageStickerDrawable) {
                        final CroppedImageStickerDrawable croppedImageStickerDrawable = (CroppedImageStickerDrawable) stickerDrawable;
                        if (croppedImageStickerDrawable.isValid() && croppedImageStickerDrawable.getImageSource() != null) {
                            // Stickers are rebuilt with the collage view's own image loader.
                            sticked.add((CroppedImageStickerDrawable) StickerDrawable.fromBundle(collageView.getContext(), croppedImageStickerDrawable.saveState(), collageView.imageLoader));
                        }
                    }
                }
            }

            return sticked;
        }

        @Override
        public float getRatio() {
            // Falls back to 1 when there is no collage view or its ratio is not positive, which
            // keeps refresh's division by the ratio finite.
            float ratio = -1;
            CollageView collageView = getCollageView();
            if (collageView != null) {
                ratio = collageView.getRatio();
            }

            return ratio > 0 ? ratio : 1.0f;
        }

        /**
         * May return null; the methods here then treat the collage as having no stickers.
         */
        public abstract CollageView getCollageView();
    }

    /**
     * Contract used by refresh: needsRebuild is consulted first, then getStickers supplies the
     * list to lay out and draw, and getRatio sets the vertical scale, which refresh divides 1 by.
     */
    public interface StickersProvider {
        boolean needsRebuild(float blurRadius);

        List<StickerDrawable> getStickers(float blurRadius);

        float getRatio();
    }
}
