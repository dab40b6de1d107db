/*
 * Renders a collage described by an intent's extras into an output file and reports progress,
 * completion and failure as sticky EventBus events that carry the original extras. onHandleIntent
 * reads the output path and the size strategy, and processPath attaches a callback that posts the
 * events. renderResult rebuilds the collage: its layout from the strategy and memory class, a
 * sticker image loader, the frame, the clip params and the ordered drawables. It then hands them
 * to ProcessorWrapper.processCollage. An interrupt that reaches renderResult as
 * InterruptedException deletes the partial file and posts no result or error.
 */
package com.norvenia.stickers.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.norvenia.stickers.controls.CroppedImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.events.ResultErrorEvent;
import com.norvenia.stickers.events.ResultEvent;
import com.norvenia.stickers.events.ResultProgressEvent;
import com.norvenia.stickers.frames.CollageFrame;
import com.norvenia.stickers.frames.FrameSource;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.ExifData;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TargetSizeStrategy;
import com.norvenia.stickers.processor.ProcessorWrapper;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.PicassoHelper;
import com.norvenia.stickers.utils.TileDrawable;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ResultProcessorService extends InterruptibleIntentService {

    public ResultProcessorService() {
        super("ResultProcessorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
           Log.wtf("ResultProcessor", "intent is null");
           return;
        }
        Utils.setIntentClassLoader(this, intent);
        String path = intent.getStringExtra("com.norvenia.stickers.service.ResultProcessorService.path");
        Bundle extras = intent.getExtras();
        TargetSizeStrategy targetSizeStrategy;
        // A strategy sent in the extras overrides TargetSizeStrategy.DEFAULT.
        if (extras.containsKey("com.norvenia.stickers.service.ResultProcessorService.target_size_strategy")) {
            targetSizeStrategy =  extras.getParcelable("com.norvenia.stickers.service.ResultProcessorService.target_size_strategy");
        } else {
            targetSizeStrategy = TargetSizeStrategy.DEFAULT;
        }
        // A null or empty path is reported as an error event and nothing is rendered.
        if (path != null && path.length() > 0) {
            processPath(extras, path, targetSizeStrategy);
        } else {
            Log.e("ResultProcessor", "Process failed: path=" + path);
            postError(extras, new IllegalStateException("Can't find two images object"));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void processPath(final Bundle extras, final String path, TargetSizeStrategy strategy) {
        // The collage description sits in a nested bundle under "EXTRA_COLLAGE"; the outer extras
        // are passed unchanged into each posted event.
        Bundle collageBundle = extras.getBundle("EXTRA_COLLAGE");
        renderResult(getApplicationContext(), collageBundle,  path, strategy, new ProgressCallback() {
            @Override
            public void onProgress(Collage collage, int progress) {
                postProgress(extras, progress, null, path);
            }

            @Override
            public void onComplete(Collage collage, String path, ExifData exifData) {
                postResult(extras, path, null);
            }

            @Override
            public void onError(Collage collage, Throwable error) {
                postError(extras, error);
            }
        });
    }

    public static void renderResult(final Context context, Bundle collageBundle, final String path, TargetSizeStrategy computeStrategy, final ProgressCallback callback) {
        Collage collage = new Collage();
        try {
            // A flag already set on the worker thread ends the job here, before any loading
            // starts.
            checkInterrupted();
            // Stays -1 if the ActivityManager lookup fails; this value goes to both the layout
            // strategy and ProcessorWrapper.
            int memoryClass = -1;
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                memoryClass = am.getMemoryClass();
            } catch (Exception ignored) {
            }
            Uri imageUri = collageBundle.getParcelable("image_uri");
            Layout layout = computeStrategy.computeLayout(context, imageUri, memoryClass);
            collage.setLayout(layout);
            collage.setUri(imageUri);

            // Only Image, CroppedImage and Watermark stickers are counted for getMaxBitmapSide. A
            // bundle whose kind cannot be read is logged and left out of the count.
            int stickersSize = 0;
            ArrayList<Bundle> stickers = collageBundle.getParcelableArrayList("stickers");
            if (stickers != null) {
                for (Bundle bundle : stickers) {
                    try {
                        StickerKind kind = bundle.getParcelable(StickerKind.EXTRA);
                        if (kind == StickerKind.Image || kind == StickerKind.CroppedImage
                                || kind == StickerKind.Watermark) {
                            stickersSize++;
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            }

            IAsyncImageLoader stickerImageLoader = null;
            // When the count is zero the loader stays null, and CollageFrame and
            // StickerDrawable.fromBundle receive null.
            if (stickersSize > 0) {
                // Takes the larger of half the screen's longer side and the memory-based limit,
                // capped at 3840. On a 1920 screen that is at least 960: a limit of 2048 gives
                // 2048, and a limit of 5000 is cut to 3840.
                final int maxSide = Math.min(3120 + 720,
                        Math.max(DisplayDimension.longerSide / 2, BitmapUtils.getMaxBitmapSide(memoryClass, stickersSize)));
                stickerImageLoader = new IAsyncImageLoader() {
                    @Override
                    public void load(Uri uri, StickerDrawable stickerDrawable, OnLoaded onLoaded) {
                        if (stickerDrawable instanceof WatermarkStickerDrawable) {
                            // The no-watermark sticker has no image to load, so it is skipped.
                            if (((WatermarkStickerDrawable) stickerDrawable).isNoWatermark()) {
                                return;
                            }
                        }
                        // Pattern and colour URIs become tile drawables rather than bitmaps; any
                        // failure is rethrown as a RuntimeException whose message is the URI.
                        if (UriHelper.isPatternsUri(uri) || UriHelper.isColorUri(uri)) {
                            try {
                                onLoaded.onLoaded(TileDrawable.create(context, uri, Layout.DEFAULT));
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new RuntimeException(uri.toString());
                            }
                        } else if (FrameSource.isFrameSourceUri(uri)) {
                            try {
                                // Frame images are fetched at their original size, without the
                                // maxSide limit, and delivered through onFrameLoaded.
                                Bitmap bitmap = Glide.with(context).load(uri).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                                onLoaded.onFrameLoaded(uri, bitmap);
                                Log.d("TestQuality", "Saving: Load src maxSide=" + maxSide
                                        + "; loaded:" + bitmap.getWidth() + "x" + bitmap.getHeight());
                            } catch (Exception e) {
                                // An interrupted load returns quietly without calling the
                                // callback; any other error is rethrown with the URI as its
                                // message.
                                if (!(e instanceof InterruptedException)) {
                                    e.printStackTrace();
                                    throw new RuntimeException(uri.toString());
                                }
                            }
                        } else {
                            try {
                                Uri resolvedUri = UriHelper.resolveUri(context, uri);
                                // All other URIs are resolved first and then decoded scaled to
                                // maxSide.
                                Bitmap bitmap = PicassoHelper.loadScaledBitmap(context, resolvedUri, maxSide);
                                onLoaded.onLoaded(bitmap);
                                Log.d("TestQuality", "Saving: Load src maxSide=" + maxSide
                                        + "; loaded:" + bitmap.getWidth() + "x" + bitmap.getHeight());
                            } catch (Exception e) {
                                if (!(e instanceof InterruptedException)) {
                                    e.printStackTrace();
                                    throw new RuntimeException(uri.toString());
                                }
                            }
                        }
                    }
                };
            }

            CollageFrame collageFrame = null;
            if (collageBundle.containsKey("collage_frame")) {
                String name = collageBundle.getString("collage_frame");
                collageFrame = new CollageFrame(context, name, stickerImageLoader);
                // The frame is created only when the bundle names one; a missing adjustment reads
                // as 0 from the Bundle.
                collageFrame.setAdjustment(collageBundle.getFloat("collage_frame_adjust"));
                collage.setFrame(collageFrame);
            }

            final ClipParams clip;
            if (collageBundle.containsKey("clip_params")) {
                clip = collageBundle.getParcelable("clip_params");
            } else {
                // Without saved clip params a default ClipParams is used. That one object is set
                // on the layout and on every drawable.
                clip = new ClipParams();
            }

            collage.setOpacity(collageBundle.getFloat("image_adjust"));
            collage.getLayout().setClipParams(clip);

            ArrayList<StickerDrawable> drawableToRender = new ArrayList<>();
            if (stickers != null) {
                for (Bundle bundle : stickers) {
                    // Checked for each sticker, so a cancel stops drawable creation before the
                    // next bundle.
                    checkInterrupted();
                    StickerDrawable drawable = StickerDrawable.fromBundle(context, bundle, stickerImageLoader);
                    if (drawable instanceof WatermarkStickerDrawable) {
                        Uri uri = ((WatermarkStickerDrawable) drawable).getUri();
                        // Watermarks with the no-watermark URI are left out of the render
                        // entirely; the others have their adopt panel hidden.
                        if (WatermarkStickerDrawable.NO_WATERMARK_URI.equals(uri)) {
                            continue;
                        }
                        ((WatermarkStickerDrawable) drawable).setAdoptPanelHidden(true);
                    }
                    // Every rendered drawable is made non-rotatable and shares the collage's clip
                    // params.
                    drawable.setRotatable(false);
                    drawable.setClipParams(clip);
                    // cropped images go first so they are drawn beneath the other stickers
                    if (drawable instanceof CroppedImageStickerDrawable) {
                        // Inserting at index 0 puts cropped images first but in reverse order:
                        // cropped images A then B end up as B, A, followed by the other stickers
                        // in input order.
                        drawableToRender.add(0, drawable);
                    } else {
                        drawableToRender.add(drawable);
                    }
                }
            }
            long start = System.currentTimeMillis();
            // Does the actual encoding; everything above only assembles its inputs.
            ExifData exifData = ProcessorWrapper.processCollage(context, memoryClass, path, collage, callback,
                    drawableToRender);
            collage.setName(path);
            // A collage that already has a revision is bumped by one; otherwise the current time
            // in milliseconds becomes its first revision.
            if (collage.getRevision() > 0L) {
                collage.incrementRevision();
            } else {
                collage.setRevision(System.currentTimeMillis());
            }
            // Called before the analytics step, whose failures are ignored, so the result is
            // posted even if measuring the file fails.
            callback.onComplete(collage, path, exifData);
            try {
                Size size = BitmapUtils.getImageSize(path);
                // Megapixels are computed from the written file and formatted with one decimal in
                // the US locale, so 4000 by 3000 gives "12.0 MP". The measured time covers
                // processCollage and onComplete.
                float megapixels = size.height * size.width / 1000000F;
                long value = System.currentTimeMillis() - start;
                AnalyticsHelper.trackProcessingTime(String.format(Locale.US, "%.1f MP", megapixels), value);
            } catch (Exception ignored) {
            }
        } catch (InterruptedException e) {
            // Cancellation only deletes the output file; progress events that were already posted
            // stay sticky.
            new File(path).delete();
        } catch (Throwable tr) {
            tr.printStackTrace();
            // Any other failure, including RuntimeExceptions thrown by the image loader, is passed
            // to onError.
            callback.onError(collage, tr);
        }
    }

    private void postResult(Bundle extras, String path, Uri uri) {
        // Removes the sticky progress event so that subscribers registering later see only the
        // result.
        EventBus.getDefault().removeStickyEvent(ResultProgressEvent.class);
        EventBus.getDefault().postSticky(new ResultEvent(extras, path, uri));
    }

    private void postError(Bundle extras, Throwable tr) {
        EventBus.getDefault().postSticky(new ResultErrorEvent(extras, tr));
    }

    private void postProgress(Bundle extras, int progress, String vkId, String path) {
        // Each new progress event replaces the previous sticky one of the same class; vkId is
        // always null from processPath.
        EventBus.getDefault().postSticky(new ResultProgressEvent(extras, progress, vkId, path));
    }
}
