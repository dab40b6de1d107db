/*
 * Saves an image into a public Pictures subfolder and shows progress through notifications and
 * toasts. onHandleIntent posts an ongoing notification and writes the file: sticker-free GIFs are
 * copied raw, and anything else goes through Share.downloadSource. It then starts a
 * MediaFileScanner and blocks on downloadCondition for up to 30 seconds. onFileScanned, acting as
 * the scanner's listener, builds a thumbnail and swaps in a finished notification that opens the
 * file, then signals the condition to release the waiting thread. notificationManager and
 * notificationId are fields shared by both methods.
 */
package com.norvenia.photolab.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.MediaFileScanner;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.controls.CollageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadToGallery extends BaseIntentService implements MediaFileScanner.ScanCompletedListener {
    private static final String TAG = Utils.getClassTag(DownloadToGallery.class);

    private NotificationManager notificationManager;
    private int notificationId;
    /**
     * Entries are only ever added here, so a given sticker-free URI is handled at most once for
     * the lifetime of this service instance.
     */
    private final HashSet<String> handledUris = new HashSet<>();
    /**
     * This lock and condition pair lets onHandleIntent wait until onFileScanned reports that the
     * saved file was scanned.
     */
    private final Lock downloadLock = new ReentrantLock();
    private final Condition downloadCondition = downloadLock.newCondition();
    /**
     * Bound to the looper of the thread that constructs the service; it is used to show errors.
     */
    private Handler handler = new Handler();

    public DownloadToGallery() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MediaFileScanner scanner = null;
        // The intent must carry a data URI, because it is dereferenced before the try block.
        final Uri uri = intent.getData();
        final String uriString = uri.toString();

        Bundle collage = intent.getBundleExtra("EXTRA_COLLAGE");
        boolean hasSticker = CollageView.hasStickers(collage);

        // Requests with stickers always go ahead. Any other request is skipped when its URI string
        // was already added to the set.
        if (!hasSticker && !handledUris.add(uriString)) {
            Log.w(TAG, "uri exists" + uriString);
            return;
        }

        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // One constant id is used, so the finished notification replaces the progress one and
            // successive downloads share a single slot.
            notificationId = 1954869360;
            String title = getString(R.string.downloading_title);
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(title).setContentText("")
                    .setTicker(title)
                    .setProgress(100, 0, true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                    .setSmallIcon(R.drawable.ic_notification_download)
                    .setCategory("progress")
                    .setPriority(1)
                    .build();
            // The ongoing flag keeps the progress notification from being swiped away; on success
            // it is replaced by an auto-cancel notification.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(notificationId, notification);
            showToast(title);

            // This check comes after the notification is shown, so its failure reaches the catch,
            // which cancels the notification again.
            if (!Utils.isExternalStorageAvailable()) {
                throw new ExternalStorageAbsent();
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(uriString);
            if (TextUtils.isEmpty(extension)) extension = "jpg";

            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Emolfi");
            // mkdirs returns false when the folder already exists, so the isDirectory check
            // accepts an existing folder and fails only when none could be made.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new Exception(getString(R.string.error_local_file_not_created));
            }

            // A random UUID name keeps each save from overwriting an earlier one.
            File output = new File(dir, UUID.randomUUID().toString() + "." + extension);

            // A GIF without stickers is copied byte for byte from the content resolver. Every
            // other case is rendered by Share.downloadSource, using the sticker flag and the
            // collage.
            if (!hasSticker && "gif".equals(extension)) {
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(getContentResolver().openInputStream(uri));
                    Utils.copyStreamToFile(bis, output);
                } catch (FileNotFoundException ex) {
                    // A source that cannot be opened is reported as a local file that could not be
                    // created.
                    throw new Exception(getString(R.string.error_local_file_not_created));
                } finally {
                    Utils.closeQuietly(bis);
                }
            } else {
                Share.downloadSource(this, hasSticker, uri, collage, output, false);
            }

            // Passing this as the listener routes the scan result to onFileScanned.
            scanner = new MediaFileScanner(this, output.getPath(), this);

            // wait until the scanned file is reported back
            downloadLock.lock();
            try {
                // await returns on a signal or after 30 seconds. Its result is not checked, so a
                // timeout goes on to the finally block just as success does.
                downloadCondition.await(30, TimeUnit.SECONDS);
            } finally {
                downloadLock.unlock();
            }
        } catch (final Exception ex) {
            // Removes the progress notification so that only the error is shown.
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            // The error is shown by posting to the handler's looper rather than from the calling
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ErrorLocalization.showError(DownloadToGallery.this, TAG, ex);
                }
            });
        } finally {
            // The scanner is disconnected after the wait or after a failure; any error from
            // disconnect is only printed.
            if (scanner != null) {
                try {
                    scanner.disconnect();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFileScanned(String path, Uri uri) {
        Bitmap bitmap = null;
        try {
            // On Marshmallow and later, a GIF gets the MediaStore mini thumbnail, looked up by the
            // _ID of the scanned URI. Any other file is decoded by Glide at 300 by 300 with no
            // disk cache, and get() blocks until the bitmap is ready.
            if (Utils.hasMarshmallow() && (path != null && path.endsWith(".gif"))) {
                Cursor cursor = null;
                try {
                    ContentResolver contentResolver = getContentResolver();
                    cursor = contentResolver.query(uri, new String[]{MediaStore.Images.ImageColumns._ID}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, cursor.getInt(0),
                                MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                } finally {
                    Utils.closeCursorQuietly(cursor);
                }
            } else {
                bitmap = Glide.with(this)
                        .load(uri)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(300, 300)
                        .get();
            }
        } catch (Throwable ex) {
            // A thumbnail failure is only printed, and the notification is still posted without a
            // picture.
            ex.printStackTrace();
        }
        String title = getString(R.string.downloaded_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title).setTicker(title)
                .setContentText(getString(R.string.downloaded_text))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(Intent.ACTION_VIEW, uri), 0))
                .setSmallIcon(R.drawable.ic_notification_success)
                .setCategory("progress")
                .setPriority(1);

        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
            // bigLargeIcon(null) hides the large icon in the expanded view, so the picture is
            // shown on its own.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
        }

        Notification notification = builder.build();
        // The auto-cancel flag removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Reuses notificationId so that this notification replaces the progress one.
        notificationManager.notify(notificationId, notification);

        showToast(title);
        // The signal wakes the thread waiting in onHandleIntent, which then disconnects the
        // scanner.
        downloadLock.lock();
        try {
            downloadCondition.signal();
        } finally {
            downloadLock.unlock();
        }
    }

    /**
     * Posts to the main looper so that the toast can be requested from any thread; errors from
     * posting or from showing the toast are only printed.
     */
    public void showToast(final String text) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Utils.showToastText(DownloadToGallery.this.getApplicationContext(), text, Utils.ToastType.MESSAGE);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
