/*
 * Loads the image behind a URI for a collage and hands the result to an OnLoaded listener,
 * choosing by URI kind: bundled patterns, solid colors, the default background, frames, animated
 * GIFs and other images. Pattern, frame, GIF and plain image loads run through Glide with
 * SimpleTarget callbacks, while color and default backgrounds are built at once. Pattern, color
 * and default results are sized to the display by fitDrawableToView and set on the collage view,
 * which is then invalidated. Subclasses supply the context and collage view and may override the
 * hooks for errors, success, cache keys, transformations and scales.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.PatternDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersBackground;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.frames.FrameSource;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

public abstract class SimpleAsyncImageLoader implements IAsyncImageLoader {

    /**
     * Computed once per process by getMaxImageSize and shared by every loader; null until the
     * first call.
     */
    private static Integer sMaxImageSize;
    /**
     * Targets of Glide requests that have not yet reported back; each target is added before its
     * request is started and removes itself in both onResourceReady and onLoadFailed.
     */
    private ArrayList<SimpleTarget> mPendingTargets = new ArrayList<>();

    @Override
    public void load(final Uri uri, final StickerDrawable drawable, final OnLoaded listener) {
        Context context = getContext();
        // Pattern URIs name a drawable resource through their host; the resource is decoded as a
        // bitmap and tiled in both directions.
        if (UriHelper.isPatternsUri(uri)) {
            final String host = uri.getHost();
            int resId = Utils.getDrawableId(context, host);
            SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    mPendingTargets.remove(this);
                    BitmapDrawable d = new BitmapDrawable(getContext().getResources(), resource);
                    d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    PatternDrawable pd = new PatternDrawable(host, d);
                    // The drawable is sized and set on the collage view before the listener sees
                    // it and before the view is invalidated.
                    fitDrawableToView(getCollageView(), pd, getPatternScale());
                    listener.onLoaded(pd);
                    getCollageView().invalidate();
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    mPendingTargets.remove(this);
                }
            };
            mPendingTargets.add(target);
            Glide.with(context).load(resId).asBitmap().into(target);
        } else if (UriHelper.isColorUri(uri)) {
            try {
                Drawable d = TileDrawable.create(context, uri);
                fitDrawableToView(getCollageView(), d, getPatternScale());
                listener.onLoaded(d);
                getCollageView().invalidate();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showResToastIfNew(context, R.string.error_no_image, 0);
            }
        } else if (UriHelper.defaultUri.equals(uri)) {
            StickersBackground bg = new StickersBackground(new StickersBackground.CollageStickersProvider() {
                @Override
                public CollageView getCollageView() {
                    return SimpleAsyncImageLoader.this.getCollageView();
                }
            }, getBackgroundColor());
            bg.setGravity(Gravity.FILL);
            fitDrawableToView(getCollageView(), bg, getPatternScale());
            listener.onLoaded(bg);
            getCollageView().invalidate();
        } else if (FrameSource.isFrameSourceUri(uri)) {
            try {
                SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource,
                                  GlideAnimation<? super Bitmap> glideAnimation) {
                        mPendingTargets.remove(this);

                        // Frames go straight to onFrameLoaded without resizing; the view is
                        // redrawn only when the listener returns true.
                        if (listener.onFrameLoaded(uri, resource)) {
                            getCollageView().invalidate();
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        mPendingTargets.remove(this);
                    }
                };
                mPendingTargets.add(target);
                Glide.with(context).load(uri).asBitmap().into(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // Only a URI ending in .gif with no existing sticker drawable is loaded as an animated
            // GifDrawable; a GIF URI that comes with a drawable takes the bitmap path below and
            // yields a still image.
            if (drawable == null && uri.toString().endsWith(".gif")) {
                Uri resolvedUri = null;
                try {
                    resolvedUri = UriHelper.resolveUri(context, uri);

                    final Uri ufUri = resolvedUri;
                    SimpleTarget<GifDrawable> target = new SimpleTarget<GifDrawable>() {
                        @Override
                        public void onResourceReady(GifDrawable resource, GlideAnimation<? super GifDrawable> glideAnimation) {
                            mPendingTargets.remove(this);

                            listener.onLoaded(resource);
                            getCollageView().invalidate();

                            // No sticker drawable exists on this path, so the success hook
                            // receives null.
                            SimpleAsyncImageLoader.this.onImageLoaded(ufUri, null);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            mPendingTargets.remove(this);

                            SimpleAsyncImageLoader.this.onLoadError(ufUri, e);
                        }
                    };

                    mPendingTargets.add(target);

                    // GIF results skip the disk cache, whereas still bitmaps below cache the
                    // decoded, transformed result.
                    GenericRequestBuilder r = GlideUtils.getGifRequestBuilder(context)
                            .load(ufUri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);

                    // A non-null key from getCacheKey becomes the request signature, so a changed
                    // key makes Glide load afresh instead of reusing a cached result.
                    Key key = getCacheKey(ufUri);
                    if (key != null) {
                        r.signature(key);
                    }

                    r.error(R.drawable.stckr_ic_image_corrupted).into(target);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If resolveUri itself threw, resolvedUri is still null and the error is
                    // reported against the original URI.
                    SimpleAsyncImageLoader.this.onLoadError(resolvedUri != null ? resolvedUri : uri, e);
                }
            } else {
                Uri resolvedUri = null;
                try {
                    resolvedUri = UriHelper.resolveUri(context, uri);

                    final Uri ufUri = resolvedUri;
                    SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            mPendingTargets.remove(this);

                            listener.onLoaded(resource);
                            getCollageView().invalidate();

                            SimpleAsyncImageLoader.this.onImageLoaded(ufUri, drawable);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            mPendingTargets.remove(this);

                            SimpleAsyncImageLoader.this.onLoadError(ufUri, e);
                        }
                    };

                    mPendingTargets.add(target);

                    // With atMost, Glide decodes the image no larger than maxImageSize on either
                    // side while keeping its aspect ratio.
                    int maxImageSize = getMaxImageSize(context);

                    BitmapRequestBuilder<Uri, Bitmap> r = Glide.with(context)
                            .load(ufUri)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .override(maxImageSize, maxImageSize)
                            .atMost();

                    // The default is a StubTransformation; a subclass returning null skips the
                    // transform step.
                    BitmapTransformation transformation = createTransformation(ufUri);
                    if (transformation != null) {
                        r.transform(transformation);
                    }

                    Key key = getCacheKey(ufUri);
                    if (key != null) {
                        r.signature(key);
                    }

                    // RGB_565 uses two bytes per pixel instead of four for ARGB_8888; the
                    // corrupted-image drawable is the error placeholder.
                    r.error(R.drawable.stckr_ic_image_corrupted).format(DecodeFormat.PREFER_RGB_565).into(target);
                } catch (Exception e) {
                    e.printStackTrace();
                    SimpleAsyncImageLoader.this.onLoadError(resolvedUri != null ? resolvedUri : uri, e);
                }
            }
        }
    }

    /**
     * The limit is min(1360 * memoryFactor, max(shorterSide, memoryFactor * longerSide)). With
     * factor 1 on a 1080x1920 display that is min(1360, 1920) = 1360; with factor 0.5 it is
     * min(680, max(1080, 960)) = 680. The first call fixes the value for the process.
     */
    public static int getMaxImageSize(Context context) {
        if (sMaxImageSize == null) {
            float memoryFactor = Utils.getMemoryFactor(context);
            sMaxImageSize = (int) Math.min(1360.0F * memoryFactor, Math.max(DisplayDimension.shorterSide, memoryFactor * DisplayDimension.longerSide));
        }

        return sMaxImageSize;
    }

    /**
     * No-op hooks for subclasses: onLoadError runs when a GIF or bitmap load fails or its setup
     * throws, onImageLoaded after one succeeds.
     */
    protected void onLoadError(Uri imageUri, Exception e) {
    }

    protected void onImageLoaded(Uri imageUri, StickerDrawable stickerDrawable) {
    }

    public int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

    /**
     * Fits the drawable into the display scaled by scaleFactor, at the width-to-height ratio from
     * getDefaultScale, then sets it on the view. For a portrait 1080x1920 display, scale 1 and
     * ratio 1, the height 1080 fits, giving 1080x1080; with ratio 0.5 the height 2160 exceeds
     * 1920, so width becomes 960 and the bounds are 960x1920. Returns the ratio used.
     */
    private float fitDrawableToView(StickersImageView view, Drawable pd, float scaleFactor) {

        final float aspectRatio = getDefaultScale();
        Context context = view.getContext();
        Resources res = context.getResources();

        int displayWidth;
        int displayHeight;

        // The landscape boolean resource decides which display side counts as the width.
        if (res.getBoolean(R.bool.landscape)) {
            displayWidth = DisplayDimension.longerSide;
            displayHeight = DisplayDimension.shorterSide;
        } else {
            displayWidth = DisplayDimension.shorterSide;
            displayHeight = DisplayDimension.longerSide;
        }

        int width = (int) (displayWidth * scaleFactor);
        int height = (int) (displayHeight * scaleFactor);

        int imageHeight = (int) (width / aspectRatio);
        if (imageHeight > height) {
            width = (int) (height * aspectRatio);
        } else {
            height = imageHeight;
        }

        pd.setBounds(0, 0, width, height);
        view.setImageDrawable(pd);

        return aspectRatio;
    }

    /**
     * Width-to-height ratio that fitDrawableToView keeps.
     */
    public float getDefaultScale() {
        return 1F;
    }

    /**
     * Fraction of the display that pattern, color and default backgrounds are sized to.
     */
    protected float getPatternScale() {
        return 1F;
    }

    public abstract CollageView getCollageView();

    public abstract Context getContext();

    protected BitmapTransformation createTransformation(Uri uri) {
        return new StubTransformation(getContext(), uri);
    }

    /**
     * Returning null leaves requests without a signature, so Glide uses its default cache key.
     */
    protected Key getCacheKey(Uri uri) {
        return null;
    }
}
