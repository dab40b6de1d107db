/*
 * Adds one file to the media database and reports its content Uri. Construction connects to the
 * media scanner at once. The connection callback then starts the scan of the single path. On
 * completion the scanner disconnects, starts face finding on the resulting Uri and then notifies
 * the optional listener.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.photolab.services.FaceFinderService;

public class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    public interface ScanCompletedListener {

        void onFileScanned(String path, Uri uri);
    }

    private final Context appContext;
    private final String filePath;
    private final ScanCompletedListener listener;
    private final MediaScannerConnection scannerConnection;

    /**
     * Rejects a null or empty path before connecting. The application context is kept so the
     * scanner does not hold on to the caller's context.
     */
    public MediaFileScanner(Context context, String filePath, ScanCompletedListener listener) {
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("Invalid file path!");
        }
        appContext = context.getApplicationContext();
        this.filePath = filePath;
        this.listener = listener;
        scannerConnection = new MediaScannerConnection(appContext, this);
        scannerConnection.connect();
    }

    /**
     * Called when the connection to the media scanner is established.
     */
    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file.
        scannerConnection.scanFile(filePath, null);
    }

    /**
     * Called when scanning completed.
     *
     * @param path scanned file's path
     * @param uri  content uri of the scanned file
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The disconnect happens before the callbacks, so the connection is already closed even if
        // the face finder start or the listener throws.
        disconnectIfConnected();
        FaceFinderService.startFaceFinder(appContext, uri);
        if (listener != null) {
            listener.onFileScanned(path, uri);
        }
    }

    /**
     * Disconnects from the media scanner.
     */
    public void disconnect() {
        disconnectIfConnected();
    }

    /**
     * The isConnected check turns a repeated call, or a call after onScanCompleted, into a no-op.
     */
    private void disconnectIfConnected() {
        if (scannerConnection.isConnected()) {
            scannerConnection.disconnect();
        }
    }
}
