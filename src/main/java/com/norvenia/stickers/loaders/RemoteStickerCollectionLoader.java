/*
 * Downloads each sticker file in a URI list to local storage in the background and reports
 * per-item progress through sticky EventBus events. collectStickers checks the network, then
 * resolves each URI's local file. A file that already exists with more than 1000 bytes is skipped;
 * otherwise the cloud URI's stream is copied into it. The loop stops early on cancel, reset, lost
 * network or a file that cannot be created. On every exit it refreshes StickerCollectionSource's
 * loaded state. The canceled flag is set by onStopLoading and cleared by onStartLoading, and the
 * last Result is cached for redelivery.
 */
package com.norvenia.stickers.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.events.StickLoadProgressEvent;
import com.norvenia.stickers.utils.ETagHelper;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class RemoteStickerCollectionLoader extends AsyncTaskLoader {
    final String logTag = "StickerGroupLoader";

    private Result result;
    private ArrayList<Uri> uris;
    private Uri selectedUri;
    /**
     * volatile because start and stop write it on the main thread while the worker loop reads it.
     */
    private volatile boolean canceled = false;

    /**
     * Carries the requested URIs and selection back unchanged; error stays null only when every
     * item was processed.
     */
    public static class Result {
        public final ArrayList<Uri> uris;
        public final Uri selectedUri;
        public Throwable error;

        private Result(ArrayList<Uri> uris, Uri selectedUri) {
            this.uris = uris;
            this.selectedUri = selectedUri;
        }
    }

    public RemoteStickerCollectionLoader(Context context, Bundle args) {
        super(context);
        if (args != null) {
            uris = args.getParcelableArrayList("load_uris");
            selectedUri = args.getParcelable("selected_uri");
        }
    }

    @Override
    public Object loadInBackground() {
        return collectStickers();
    }

    /**
     * Progress example: for 3 URIs, index 1 posts an event with values (3, 1) before its work and
     * (3, 2) after it, so a full run ends at (3, 3).
     */
    public Result collectStickers() {
        final Result out = new Result(uris, selectedUri);
        if (!Utils.isNetworkAvailable(getContext())) {
            out.error = new PrepareImageLoader.NoInternetException();
            return out;
        }
        try {
            for (int i = 0; i < uris.size(); i++) {
                // Cancel and reset are checked before each item and after each copy, so a stop is
                // noticed between items rather than during a copy.
                if (canceled || isReset()) {
                    Log.d(logTag, "Canceled or Reset");
                    out.error = new InterruptedException();
                    return out;
                }
                EventBus.getDefault().postSticky(new StickLoadProgressEvent(uris.size(), i));

                Uri uri = uris.get(i);
                File file = UriHelper.getStickerFile(getContext(), uri);
                if (file != null) {
                    // URIs that are not sticker URIs are not downloaded but still advance the
                    // progress events.
                    if (UriHelper.isStickerUri(uri)) {
                        if (!Utils.isNetworkAvailable(getContext())) {
                            Log.d(logTag, "Network Not Available");
                            out.error = new PrepareImageLoader.NoInternetException();
                            return out;
                        }
                        Uri cloud = UriHelper.getCloudUri(uri);
                        Log.d(logTag, "Next uri " + (i + 1) + " (" + uris.size() + ") :" + cloud);
                        // An existing file over 1000 bytes is skipped whatever the ETag check
                        // finds; the comparison only logs when the remote ETag matches the local
                        // MD5.
                        if (file.exists() && file.length() > 1000) {
                            final String localEtag = ETagHelper.computeMd5(file);
                            if (localEtag != null) {
                                final String remoteEtag = ETagHelper.fetchETag(cloud.toString());
                                if (remoteEtag != null && remoteEtag.equalsIgnoreCase(localEtag)) {
                                    Log.i(logTag, "ETag equals md5 of local file, skipping: " + cloud);
                                }
                            }
                            // Skipped items post their finished progress here, because continue
                            // bypasses the post at the end of the loop.
                            EventBus.getDefault().postSticky(new StickLoadProgressEvent(uris.size(), i + 1));
                            continue;
                        }
                        URL url = new URL(cloud.toString());
                        URLConnection connection = url.openConnection();
                        Utils.copyStreamToFile(new BufferedInputStream(connection.getInputStream(), 8 * 1024), file);
                    }
                    if (canceled || isReset()) {
                        Log.d(logTag, "Canceled or Reset");
                        out.error = new InterruptedException();
                        return out;
                    }
                    EventBus.getDefault().postSticky(new StickLoadProgressEvent(uris.size(), i + 1));
                } else {
                    Log.d(logTag, "Error creating media file");
                    out.error = new FileNotFoundException("Error creating media file");
                    return out;
                }
            }
        } catch (Throwable tr) {
            // Any exception from the network or the copy ends the loop with that error; files
            // already written stay on disk.
            Log.e(logTag, "Error: ", tr);
            out.error = tr;
        } finally {
            // Runs on every exit, early returns included, so the loaded state reflects whatever
            // files were written.
            new StickerCollectionSource(getContext()).refreshLoadedState(true);
        }

        return out;
    }

    @Override
    public void onCanceled(Object data) {
        finishDelivery((Result) data);
    }

    /**
     * Handles results of cancelled loads: base handling first, then the discard hook.
     */
    public void finishDelivery(Result out) {
        super.onCanceled(out);
        discardResult(out);
    }

    @Override
    public void deliverResult(Object data) {
        publishResult((Result) data);
    }

    /**
     * A new result replaces the cached one, and the old one is discarded only if it is a different
     * object. This way, redelivering the cached result from onStartLoading does not discard it.
     */
    public void publishResult(Result out) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            if (out != null) {
                discardResult(out);
            }
            return;
        }
        Result oldResult = this.result;
        this.result = out;

        if (isStarted()) {
            super.deliverResult(out);
        }

        if (oldResult != null && oldResult != out) {
            discardResult(oldResult);
        }
    }

    /**
     * Empty hook that subclasses can override to release a result that is no longer kept.
     */
    protected void discardResult(Result out) {

    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Cleared before any new load, so an earlier stop does not end the next loop.
        canceled = false;
        if (result != null) {
            publishResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Setting the flag as well as cancelling lets a loop that is already running notice the
        // stop at its next check.
        canceled = true;
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (result != null) {
            discardResult(result);
            result = null;
        }
    }
}
