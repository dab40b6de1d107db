/*
 * Prepares an image for sharing in a background service and reports the outcome through sticky
 * EventBus events. startShare packs the result uri, an optional ready local file, the collage
 * bundle, the target file name, the session id, the video flag and the chosen share target into
 * extras, and handleShare reads them back. When no local file is given, downloadSource copies the
 * result into the cache directory and, if the collage has stickers, renders it through
 * ResultProcessorService via processImage. A GIF can then be converted to MP4, and a ShareEvent or
 * ShareErrorEvent carrying the session id is posted.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.events.ShareEvent;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.gif.GifToMp4Converter;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.ExifData;
import com.norvenia.stickers.models.TargetSizeStrategy;
import com.norvenia.stickers.service.ProgressCallback;
import com.norvenia.stickers.service.ResultProcessorService;

import java.io.BufferedInputStream;
import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class Share extends BaseIntentService {
    public static final String logTag = Utils.getClassTag(Share.class);

    public static void startShare(Context context, Uri resultUri, Uri localShareUri,
                                  Bundle collageBundle, String name,
                                  double sessionId, boolean isNeedVideo,
                                  Intent shareIntent, ResolveInfo shareResolveInfo) {
        // The extra keys written here must match the ones read in handleShare; share_intent and
        // share_resolve_info are passed through unchanged into the ShareEvent.
        Intent serviceIntent = new Intent(context, Share.class);

        serviceIntent.putExtra("result_uri", resultUri);
        serviceIntent.putExtra("local_share_uri", localShareUri);
        serviceIntent.putExtra("EXTRA_COLLAGE", collageBundle);
        serviceIntent.putExtra("file_name", name);
        serviceIntent.putExtra("session_id", sessionId);
        serviceIntent.putExtra("is_need_video", isNeedVideo);
        serviceIntent.putExtra("share_intent", shareIntent);
        serviceIntent.putExtra("share_resolve_info", shareResolveInfo);


        context.startService(serviceIntent);
    }

    public Share() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with no extras is only logged, and no event is posted, so a subscriber waiting
        // on this session gets neither a success nor an error.
        if (intent.getExtras() == null) {
            Log.e(logTag, "Extras must not be null!");
        } else {
            handleShare(intent);
        }
    }

    private void handleShare(Intent intent) {
        Bundle extras = intent.getExtras();
        double sessionId = extras.getDouble("session_id");
        Uri resultUri = extras.getParcelable("result_uri");
        Uri localShareUri = extras.getParcelable("local_share_uri");
        String fileName = extras.getString("file_name");
        boolean isNeedVideo = extras.getBoolean("is_need_video");

        // Every failure below, including the argument checks, becomes a ShareErrorEvent instead of
        // an exception leaving the service.
        try {
            if (Utils.isEmptyUri(resultUri))
                throw new IllegalArgumentException("Invalid result uri");
            if (TextUtils.isEmpty(fileName)) throw new IllegalArgumentException("Invalid file name");

            // A non-empty local share uri means the file already exists, so download and rendering
            // are skipped.
            if(Utils.isEmptyUri(localShareUri)) {
                final File shareFile = new File(Utils.getCacheDirectory(this), fileName);
                Bundle collageBundle = intent.getBundleExtra("EXTRA_COLLAGE");

                // Rendering through a temporary copy happens only when the collage has stickers;
                // otherwise the result is downloaded straight into shareFile.
                downloadSource(this, CollageView.hasStickers(collageBundle), resultUri,
                        collageBundle, shareFile, true);

                localShareUri = Uri.fromFile(shareFile);
            }

            Uri mp4Uri = null;
            if(isNeedVideo) {
                try {
                    // Every occurrence of gif in the name is replaced, so a.gif becomes a.mp4 in
                    // the same cache directory.
                    File file = new File(Utils.getCacheDirectory(this), fileName.replace("gif", "mp4"));
                    new GifToMp4Converter().convert(getApplicationContext(), localShareUri, file.toString());
                    mp4Uri = Uri.fromFile(file);
                } catch (Throwable e) {
                    Log.e(logTag, "Converting gif to video failed, use gif", e);
                    mp4Uri = localShareUri;
                }
            }

            // Sticky posting keeps the last event available to a subscriber that registers after
            // this background work has finished.
            EventBus.getDefault().postSticky(new ShareEvent(sessionId, localShareUri, mp4Uri,
                    intent.getParcelableExtra("share_intent"),
                    intent.getParcelableExtra("share_resolve_info")));
        } catch (Throwable e) {
            EventBus.getDefault().postSticky(new ShareErrorEvent(sessionId, e));
        }
    }

    public static void downloadSource(Context context, boolean storeInCache, Uri resultUri, Bundle collageBundle, File file, boolean share) {
        try {
            // The extension is taken from the uri text, and a uri without one is treated as jpg.
            String ext = MimeTypeMap.getFileExtensionFromUrl(resultUri.toString());
            if (TextUtils.isEmpty(ext)) ext = "jpg";

            // With storeInCache, the download goes to a fixed temp name in the cache, separate for
            // share and download callers, and the final file is produced by rendering; without it,
            // the download itself is the final file.
            File tempDownloadedFile = storeInCache ?
                    new File(Utils.getCacheDirectory(context) + File.separator + (share ? "share_src_temp." + ext : "download_src_temp." + ext))
                    : file;

            // GIFs are copied byte for byte from the content resolver stream instead of going
            // through Glide.
            if ("gif".equals(ext)) {
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(context.getContentResolver().openInputStream(resultUri));
                    Utils.copyStreamToFile(bis, tempDownloadedFile);
                } finally {
                    Utils.closeQuietly(bis);
                }
            } else {
                GlideUtils.downloadToFile(context, resultUri, tempDownloadedFile, DiskCacheStrategy.NONE);
            }
            // Without rendering, the downloaded file is already the result.
            if (!storeInCache) return;
            processImage(context, tempDownloadedFile, collageBundle, file);
        } catch (Throwable e) {
            // rethrow passes the original throwable on unchanged, so checked exceptions from the
            // download reach handleShare without being wrapped.
            throw rethrow(e);
        }
    }

    public static void processImage(final Context context, final File tempDownloadedFile, Bundle collageBundle, File file) {
        // The temp file's uri is written into the caller's bundle under image_uri, so this call
        // changes the bundle, and the renderer reads its source image from it.
        collageBundle.putParcelable("image_uri", Uri.fromFile(tempDownloadedFile));
        ResultProcessorService.renderResult(context,
                collageBundle, file.toString(), TargetSizeStrategy.RESULT_FILE,
                new ProgressCallback() {
                    @Override
                    public void onProgress(Collage collage, int percent) {
                    }

                    @Override
                    public void onComplete(Collage collage, String resultFilePath, ExifData exifData) {
                        Log.d(logTag, "Processing result: Success");
                    }

                    @Override
                    public void onError(Collage collage, Throwable exception) {
                        Log.e(logTag, "Processing result: Error", exception);
                        // The rendering error is replaced by a RuntimeException carrying the
                        // localised no-image message.
                        throw new RuntimeException(context.getString(R.string.error_no_image));
                    }
                }
        );
        // The temp copy is deleted once renderResult returns, whatever the rendering outcome.
        tempDownloadedFile.delete();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so nothing is checked and the throwable leaves
        // unchanged; the RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
