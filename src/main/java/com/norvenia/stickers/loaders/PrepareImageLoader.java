/*
 * Builds, on a background thread, one ReplacePicture per URI taken from the loader arguments,
 * recording each image's pixel size or the error that stopped it. buildPictures sorts each URI
 * through UriHelper. Special asset URIs and android.resource URIs are sized directly. Other
 * sticker URIs are read from a local file, which is first downloaded from the cloud URI when it is
 * missing or under 1000 bytes. Resolved sources are also handed to Glide's preload. The finished
 * list is cached in pictures, so onStartLoading can redeliver it without loading again, and
 * onReset clears it.
 */
package com.norvenia.stickers.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.norvenia.stickers.models.Retake;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Declared with the raw AsyncTaskLoader type, so results travel as Object and deliverResult casts
 * them back to the list.
 */
public class PrepareImageLoader extends AsyncTaskLoader {
    final String logTag = "ReplaceImageLoader";

    /**
     * Last delivered list; null means nothing is loaded yet, which makes onStartLoading force a
     * load.
     */
    private ArrayList<ReplacePicture> pictures;

    private ArrayList<Uri> uris;
    private Retake.ActionType actionType;
    private Retake.TargetType targetType;

    public static class NoInternetException extends Exception {}

    /**
     * The target and action types are read as enum ordinals under each enum's EXTRA key, and the
     * URI list under load_uri; with null args all three stay null.
     */
    public PrepareImageLoader(Context context, Bundle args) {
        super(context);
        if (args != null) {
            targetType = Retake.TargetType.fromInt(args.getInt(Retake.TargetType.EXTRA));
            actionType = Retake.ActionType.fromInt(args.getInt(Retake.ActionType.EXTRA));
            uris = args.getParcelableArrayList("load_uri");
        }
    }

    @Override
    public void deliverResult(Object data) {
        deliverPictures((ArrayList<ReplacePicture>) data);
    }

    @Override
    public Object loadInBackground() {
        return buildPictures();
    }

    /**
     * Stops at the first URI that is not a sticker URI or whose local file cannot be created, and
     * returns early when a download is needed without network. In those cases the failing picture
     * is already in the list with its error set, and later URIs get no entry. Other failures are
     * stored on their picture and the loop continues.
     */
    public ArrayList<ReplacePicture> buildPictures() {
        ArrayList<ReplacePicture> replacePictures = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            ReplacePicture picture = new ReplacePicture(uri, actionType, targetType);
            replacePictures.add(picture);
            if (!UriHelper.isStickerUri(uri)) {
                picture.error = new IOException("Unknown uri");
                break;
            } else if (UriHelper.isSpecialUri(uri)) {
                // Special URIs map to a bundled asset, so the size is read from the asset and
                // nothing is downloaded.
                picture.bitmapSize = BitmapUtils.getAssetImageSizeFromUri(getContext(), UriHelper.getFullAssetUri(uri));
                preloadUri(uri);
            } else {

                Uri resolvedUri = UriHelper.resolveUri(getContext(), uri);

                // A failed size read for a resource image is only printed, leaving bitmapSize null
                // and error unset.
                if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(resolvedUri.getScheme())) {
                    try {
                        picture.bitmapSize = BitmapUtils.getResourceImageSize(getContext(), resolvedUri);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    preloadUri(uri);
                } else if (!StickSettings.isDownloadAllowed(getContext())) {
                    picture.error = new IOException("Unknown uri");
                } else {
                    File file = UriHelper.getStickerFile(getContext(), uri);
                    if (file != null) {
                        try {
                            // A file under 1000 bytes is treated like a missing one and fetched
                            // again; for example, a 512-byte partial copy is overwritten.
                            if (!file.exists() || file.length() < 1000) {
                                if (!Utils.isNetworkAvailable(getContext())) {
                                    picture.error = new NoInternetException();
                                    return replacePictures;
                                }

                                Uri cloud = UriHelper.getCloudUri(uri);

                                URL url = new URL(cloud.toString());
                                // Reads through an 8 * 1024 = 8192 byte buffer.
                                Utils.copyStreamToFile(new BufferedInputStream(url.openStream(), 8 * 1024), file);
                                preloadUri(uri);
                            }
                            picture.bitmapSize = BitmapUtils.getImageSize(file.getAbsolutePath());
                            // A null size or any non-positive dimension is turned into an
                            // exception, so the catch below deletes the file and records the
                            // error.
                            if (picture.bitmapSize == null || !(picture.bitmapSize.width > 0 && picture.bitmapSize.height > 0)) {
                                throw new Exception("DecodeBitmapSize is negative");
                            }
                        } catch (Throwable e) {
                            // Deleting the file makes the next load download it again instead of
                            // reusing a broken copy.
                            Storage.deleteFiles(new File[]{file});
                            picture.error = e;
                        }
                    } else {
                        Log.d(logTag, "Error creating media file");
                        picture.error = new IOException("Error creating media file");
                        break;
                    }
                }
            }
        }
        return replacePictures;
    }

    /**
     * Failures are only printed, because preloading does not affect the size or error being
     * returned.
     */
    private void preloadUri(Uri uri) {
        final Uri load = UriHelper.resolveUri(getContext(), uri);
        try {
            Glide.with(getContext()).load(load).preload();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Per-URI result filled in while building; a null error does not by itself mean a size was
     * read.
     */
    public static class ReplacePicture {
        public final Uri uri;
        public Throwable error;
        public final Retake.ActionType actionType;
        public final Retake.TargetType targetType;
        public Size bitmapSize;

        private ReplacePicture(Uri uri, Retake.ActionType actionType, Retake.TargetType targetType) {
            this.uri = uri;
            this.actionType = actionType;
            this.targetType = targetType;
        }
    }

    /**
     * The list is cached even while the loader is stopped, so the next start can deliver it.
     */
    public void deliverPictures(ArrayList<ReplacePicture> pictures) {
        // Check if the Loader has been reset; if so, we don't need to report anything.
        if (isReset()) return;

        this.pictures = pictures;

        if (isStarted())
            super.deliverResult(pictures);
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered first, and a new load runs only when content changed or
        // nothing is cached.
        if (pictures != null) {
            deliverPictures(pictures);
        }
        if (takeContentChanged() || pictures == null) {
            forceLoad();
        }
    }

    /**
     * Left empty, so a load already running keeps going when the loader stops, and deliverPictures
     * still caches its result.
     */
    @Override
    protected void onStopLoading() {
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Dropping the cache makes the next start load again.
        pictures = null;
    }
}
