/*
 * Collects Glide helpers: restarting GIF drawables once a view shows them, a blocking download of
 * an image into a downscaled JPEG file, a file-date cache signature, and a request builder that
 * reads MediaStore micro thumbnails. The thumbnail path chains three private types. The model
 * loader turns a content Uri into a fetcher, the fetcher asks MediaStore for the thumbnail bitmap,
 * and the decoder wraps that bitmap for Glide's pool. downloadToFile uses FitCenterOnlyDownscale
 * to shrink large images while leaving small ones untouched.
 */
package com.norvenia.photolab.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.signature.StringSignature;
import com.norvenia.stickers.controls.StickersImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import pl.droidsonroids.gif.GifDrawable;

public class GlideUtils {

    /**
     * Returns its argument unchanged, so callers get the same Uri back.
     */
    public static Uri resolveUri(Context context, Uri uri) {
        return uri;
    }

    /**
     * After 200 ms, restarts the GIF only if the view still shows the same drawable and
     * ViewCompat.isAttachedToWindow passes. Setting the callback makes each frame invalidate this
     * view. Errors are only logged.
     */
    public static void startGifAnimation(final ImageView image) {
        final Drawable drawable = image.getDrawable();
        if(drawable != null && drawable instanceof GifDrawable) {
            //start after 200ms if the view still shows the same drawable
            image.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (image.getDrawable() == drawable && ViewCompat.isAttachedToWindow(image)) {
                            drawable.setVisible(true, true);
                            drawable.setCallback(image);
                            image.invalidate();
                        }
                    }catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
            }, 200);
        }
    }

    /**
     * Same delayed restart as the ImageView overload, but it reads getImageDrawable() both for the
     * first check and for the later comparison.
     */
    public static void startGifAnimation(final StickersImageView image) {
        final Drawable drawable = image.getImageDrawable();
        if(drawable != null && drawable instanceof GifDrawable) {
            //start after 200ms if the view still shows the same drawable
            image.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(image.getImageDrawable() == drawable && ViewCompat.isAttachedToWindow(image)) {
                            drawable.setVisible(true, true);
                            drawable.setCallback(image);
                            image.invalidate();
                        }
                    }catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
            }, 200);
        }
    }

    public static void downloadToFile(Context context, Uri uri, File output, DiskCacheStrategy diskStrategy)
            throws IOException, InterruptedException, ExecutionException {

        final int maxHeight;
        {
            // Sets the bound for both sides of the square target. With a max bitmap size of 2048,
            // maxHeight is 2048 * 16 / 9 = 3640 in integer math. A result of zero or less falls
            // back to getMaxImageSize.
            final int max = Utils.getMaxBitmapSize(context);
            if (max <= 0) {
                maxHeight = Utils.getMaxImageSize(context);
            } else {
                maxHeight = max * 16 / 9;
            }
        }

        // The image is decoded as a bitmap, scaled by FitCenterOnlyDownscale to fit within
        // maxHeight by maxHeight, and re-encoded as JPEG at quality 75. skipMemoryCache keeps this
        // result out of the memory cache.
        FutureTarget<byte[]> futureTarget = Glide.with(context).load(uri)
                .asBitmap()
                .toBytes(Bitmap.CompressFormat.JPEG, 75)
                .diskCacheStrategy(diskStrategy)
                .skipMemoryCache(true)
                .transform(new BitmapTransformation[]{new FitCenterOnlyDownscale(context)})
                .into(maxHeight, maxHeight);
        FileOutputStream fos = null;
        // The finally closes the stream and calls futureTarget.clear() even when get() or the write
        // throws. A failed write can leave a partial file.
        try {
            // get() blocks the calling thread until Glide finishes and rethrows load failures as
            // ExecutionException.
            byte[] bytes = futureTarget.get();
            fos = new FileOutputStream(output);
            fos.write(bytes);
            fos.flush();
        } finally {
            Utils.closeQuietly(fos);
            futureTarget.clear();
        }
    }

    /**
     * Returns a signature that changes when the modified date of a file changes.
     */
    public static StringSignature getFileSignature(File file) {
        return new StringSignature(String.valueOf(file.lastModified()));
    }

    /**
     * Builds a Bitmap-to-Bitmap pipeline for content Uris. The loader fetches a MediaStore
     * MICRO_KIND thumbnail, which is passed on without any transformation or animation.
     * DiskCacheStrategy.NONE keeps these thumbnails out of Glide's disk cache.
     */
    public static GenericRequestBuilder<Uri, ?, ?, Bitmap> createMicroThumbnailRequest(Context context) {
        return Glide.with(context)
                .using(new MicroThumbnailBitmapModelLoader(context), Bitmap.class).from(Uri.class).as(Bitmap.class)
                .decoder(new PoolingResourceDecoder(context))
                .encoder(new BitmapEncoder(Bitmap.CompressFormat.JPEG, 75))
                .cacheDecoder(new FileToStreamDecoder(new StreamBitmapDecoder(context)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontTransform().dontAnimate();
    }

    /**
     * Passes the fetched bitmap through unchanged and ignores the requested width and height.
     * BitmapResource.obtain ties the bitmap to the pool so Glide can recycle it there on release,
     * and a null thumbnail yields a null resource.
     */
    private static class PoolingResourceDecoder implements ResourceDecoder<Bitmap, Bitmap> {
        private final BitmapPool bitmapPool;

        public PoolingResourceDecoder(Context context) {
            bitmapPool = Glide.get(context).getBitmapPool();
        }

        @Override
        public Resource<Bitmap> decode(Bitmap source, int width, int height) {
            return BitmapResource.obtain(source, bitmapPool);
        }

        @Override
        public String getId() {
            // The class name serves as this decoder's part of the cache key. It is the same for
            // every instance.
            return getClass().getName();
        }
    }

    /**
     * Ignores the requested size and always asks for MICRO_KIND, so every thumbnail comes back at
     * the same MediaStore size.
     */
    private static class MicroThumbnailBitmapModelLoader implements ModelLoader<Uri, Bitmap> {
        final Context context;

        public MicroThumbnailBitmapModelLoader(Context context) {
            this.context = context;
        }

        @Override
        public DataFetcher<Bitmap> getResourceFetcher(Uri model, int width, int height) {
            return new MicroThumbnailDataFetcher(context, model, MediaStore.Images.Thumbnails.MICRO_KIND);
        }
    }

    private static class MicroThumbnailDataFetcher implements DataFetcher<Bitmap> {

        private final Context context;
        private final Uri uri;
        private int kind;

        public MicroThumbnailDataFetcher(Context context, Uri uri, int kind) {
            this.context = context;
            this.uri = uri;
            this.kind = kind;
        }

        @Override
        public Bitmap loadData(Priority priority) {
            return loadThumbnail(priority);
        }

        /**
         * Runs synchronously on the thread Glide loads on. The result is null when MediaStore has
         * no thumbnail for the id.
         */
        public Bitmap loadThumbnail(Priority priority) {
            ContentResolver contentResolver = context.getContentResolver();
            // The Uri must end in a numeric row id, so .../images/media/42 gives 42. A non-numeric
            // last segment makes parseId throw.
            long id = ContentUris.parseId(uri);
            return MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id,
                    kind, null);
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public String getId() {
            return uri.toString() + "+" + getKindName(kind);
        }

        /** returns human readable kind name for passed value */
        private String getKindName(int kind) {
            switch (kind) {
                case MediaStore.Images.Thumbnails.MINI_KIND:
                    return "MINI_KIND";
                case MediaStore.Images.Thumbnails.MICRO_KIND:
                    return "MICRO_KIND";
                default:
                    return "UNKNOWN_KIND(" + kind + ")";
            }
        }
    }

    /**
     * A {@link FitCenter} implementation that won't upscale image if it fits into target size.
     */
    public static class FitCenterOnlyDownscale extends FitCenter {

        public FitCenterOnlyDownscale(Context context) { super(context); }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap transformation;
            // Both sides must fit. For example, an 800x600 bitmap with a 3640x3640 target is
            // returned as it is, while a 4000x3000 one is scaled by fitCenter to 3640x2730.
            if (toTransform.getWidth() <= outWidth && toTransform.getHeight() <= outHeight) {
                transformation = toTransform;
                if (Log.isLoggable("FitCenterDownscale", Log.VERBOSE)) {
                    Log.v("FitCenterDownscale", "requested target size more or matches input, returning input");
                }
            } else {
                transformation = TransformationUtils.fitCenter(toTransform, pool, outWidth, outHeight);
            }
            return transformation;
        }

        @Override
        public String getId() {
            // A fixed id, so results cached under this transformation match across instances.
            // Changing the string makes Glide treat older entries as different.
            return "FitCenterOnlyDownscale.com.norvenia.photolab.utils";
        }
    }
}
