/*
 * Static helpers for saving and removing pictures: timestamped file names that stay distinct
 * within one second, deleting a MediaStore entry by path, measuring free space in the public
 * Pictures directory, and deleting files on the calling or a background thread. The name generator
 * is one shared instance whose counter persists across calls.
 */
package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Storage {

    private static final String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

    private static ImageFileNamer namer = new ImageFileNamer("'IMG'_yyyyMMdd_HHmmss");

    public static File getImageFile(File imageDir) {
        imageDir.mkdirs();

        return new File(imageDir, nextFileName());
    }

    public static String nextFileName() {
        return namer.nextName(System.currentTimeMillis()) + ".jpg";
    }

    public static String nextBaseName() {
        return namer.nextName(System.currentTimeMillis());
    }

    private static class ImageFileNamer {
        private SimpleDateFormat dateFormat;
        private long lastTime;
        private int counter;

        public ImageFileNamer(String format) {
            dateFormat = new SimpleDateFormat(format);
        }

        /**
         * Formats the time to whole seconds; a call in the same second as the last unsuffixed name
         * appends _1, the next _2 and so on, and a new second resets the counter. lastTime changes
         * only when a new second starts.
         */
        public String nextName(long time) {
            Date date = new Date(time);
            String result = dateFormat.format(date);
            if (time/1000 == lastTime/1000) {
                counter++;
                result += "_" + counter;
            } else {
                lastTime = time;
                counter = 0;
            }
            return result;
        }
    }

    /**
     * Removes MediaStore rows whose DATA column equals the path; any failure is logged and
     * ignored.
     */
    public static void deleteImage(ContentResolver resolver, String path) {
        try {
            resolver.delete(Media.EXTERNAL_CONTENT_URI, Media.DATA + "=?",
                    new String[] { path });
        } catch (Throwable th) {
            Log.e("CameraStorage", "Failed to delete image: " + path);
        }
    }

    /**
     * Returns free bytes in the Pictures directory, or -2 while the media is being checked, -3
     * when StatFs fails, and -1 when storage is not mounted or the directory is not a writable
     * directory. The long cast keeps block count times block size from overflowing int.
     */
    public static long getAvailableSpace() {
        String state = Environment.getExternalStorageState();
        Log.d("CameraStorage", "External storage state=" + state);
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return -2;
        }

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String dir = picturesDir;
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (dirFile.isDirectory() && dirFile.canWrite()) {
                try {
                    StatFs stat = new StatFs(dir);
                    return stat.getAvailableBlocks() * (long) stat.getBlockSize();
                } catch (Exception e) {
                    Log.i("CameraStorage", "Fail to access external storage", e);
                    return -3;
                }
            }
        }

        return -1;
    }

    /**
     * Deletes on a new thread so the caller does not wait; null or empty input starts no thread.
     */
    public static void deleteAsync(final File... files) {
        if(files == null || files.length == 0) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteFiles(files);
            }
        }).start();
    }

    public static void deleteFiles(File... files) {
        if(files == null || files.length == 0) return;

        // Each file has its own try, so one failure does not stop the rest.
        for (File file : files) {
            try {
                file.delete();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
