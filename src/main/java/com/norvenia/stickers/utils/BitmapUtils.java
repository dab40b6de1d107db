/*
 * Reads image dimensions without decoding pixels, by setting inJustDecodeBounds, from files,
 * content URIs, assets and android.resource URIs. For files and content URIs, width and height are
 * swapped when the orientation is other than 0 or 180 degrees. Also turns a device memory class
 * into byte budgets and sizes a frame layout to fit one.
 */
package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.models.Size;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BitmapUtils {

    /**
     * Asks the content provider for the orientation column only.
     */
    private final static String[] ORIENTATION_PROJECTION = new String[]{"orientation"};

    /**
     * If the file cannot be decoded, BitmapFactory sets outWidth and outHeight to -1, and that is
     * returned as the size.
     */
    public static Size getImageSize(String filePath) {
        Size size;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        final int height = options.outHeight;
        final int width = options.outWidth;

        int orientation = getExifRotation(filePath);
        // 0 or 180 keeps the stored sides; 90 or 270 swaps them, so a 4000x3000 file tagged 90
        // gives Size(3000, 4000).
        if (orientation == 0 || orientation == 180) {
            size = new Size(width, height);
        } else {
            size = new Size(height, width);
        }

        return size;
    }

    /**
     * file URIs use the path and its EXIF tag; any other URI is read through the content resolver
     * and uses the provider's orientation column. openInputStream throws FileNotFoundException
     * when the content is missing.
     */
    public static Size getImageSizeFromUri(ContentResolver cr, Uri imageUri) throws FileNotFoundException {
        Size size;
        if (UriHelper.isFileUri(imageUri)) {
            size = getImageSize(imageUri.getPath());
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream input = null;
            try {
                input = cr.openInputStream(imageUri);
                BitmapFactory.decodeStream(input, null, options);
            } finally {
                Utils.closeQuietly(input);
            }
            final int width = options.outWidth;
            final int height = options.outHeight;

            // The provider reports degrees directly, and any value other than 0 or 180 swaps the
            // sides.
            int orientation = readExifOrientationFromUri(cr, imageUri);
            if (orientation == 0 || orientation == 180) {
                size = new Size(width, height);
            } else {
                size = new Size(height, width);
            }
        }
        return size;
    }

    public static Size getAssetImageSizeFromUri(Context context, Uri imageUri) {
        String path = imageUri.toString().replace("file:///android_asset/", "");
        return getAssetImageSize(context.getAssets(), path);
    }

    /**
     * Returns null when the asset cannot be opened, so callers must check for null.
     */
    public static Size getAssetImageSize(AssetManager assetManager, String path) {
        InputStream is = null;
        try {
            is = assetManager.open(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);

            final int width = options.outWidth;
            final int height = options.outHeight;
            return new Size(width, height);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(is);
        }
        return null;
    }

    public static Size getResourceImageSize(final Context context, final Uri imageUri) throws FileNotFoundException {
        final String packageName = imageUri.getAuthority();
        // The authority names the package whose resources hold the image.
        if (packageName == null) {
            throw new FileNotFoundException("No package provided: " + imageUri);
        }

        final Resources res;
        try {
            res = context.getPackageManager().getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException("Unable to obtain resources for package: " + imageUri);
        }

        // Create path components list
        final List<String> paths = imageUri.getPathSegments();
        if (paths == null || paths.isEmpty()) {
            throw new FileNotFoundException("No path segments: " + imageUri);
        }

        // We support both Uris of form
        // android.resource://<package-name>/<resource-id> and
        // android.resource://<package-name>/<resource-type>/<resource-name>.
        // We let the resources system figure out the int identifier from the
        // type and name if we're given one.
        final int id;
        if (paths.size() == 1) {
            try {
                id = Integer.parseInt(paths.get(0));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException("Last path segment is not a resource ID: " + imageUri);
            }
        } else if (paths.size() == 2) {
            final String type = paths.get(0);
            final String name = paths.get(1);
            // getIdentifier returns 0 when no resource matches the type and name.
            id = res.getIdentifier(name, type, packageName);
        } else {
            throw new FileNotFoundException("More than two path segments: " + imageUri);
        }


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Resource images get no orientation check, so their size is returned as stored.
        BitmapFactory.decodeResource(res, id, options);

        final int width = options.outWidth;
        final int height = options.outHeight;

        return new Size(width, height);
    }

    /**
     * Returns 0 when the query yields no cursor or no row, or throws a RuntimeException, for
     * example when the provider lacks the column.
     */
    public static int readExifOrientationFromUri(ContentResolver cr, Uri imageUri) {
        int degrees = 0;
        Cursor cursor = null;
        try {
            cursor = cr.query(
                    imageUri,
                    ORIENTATION_PROJECTION,
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                degrees = cursor.getInt(0);
            }
        } catch (RuntimeException ignore) {
            degrees = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return degrees;
    }

    /**
     * Maps the EXIF tag to degrees. Mirrored or transposed orientations and unknown values give 0,
     * as does an IOException while reading the file.
     */
    public static int getExifRotation(String imgPath) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * The budget in megabytes depends on the memory class: 6 up to 32, 18 up to 64, 50 up to 128,
     * and 100 above that. Dividing by 4 bytes per pixel and by count, then taking the square root,
     * gives the side of a square bitmap. For memory 64 and count 2, 18874368 / 4 / 2 = 2359296,
     * and its square root is 1536. count must be positive, because 0 makes the integer division
     * throw ArithmeticException.
     */
    public static int getMaxBitmapSide(int memory, int count) {
        int budget = 100;
        if (memory <= 32) {
            budget = 6;
        } else if (memory <= 64) {
            budget = 18;
        } else if (memory <= 128) {
            budget = 50;
        }
        return (int) Math.sqrt(((budget * 1024 * 1024) / 4 / count));
    }

    /**
     * Returns bytes: 3, 5, 8 or 12 MB for memory classes up to 32, up to 64, up to 128 and above.
     * Memory class 64 gives 5242880.
     */
    public static int getMemoryBudget(int memory) {
        int budget = 12;
        if (memory <= 32) {
            budget = 3;
        } else if (memory <= 64) {
            budget = 5;
        } else if (memory <= 128) {
            budget = 8;
        }

        return budget * 1024 * 1024;
    }

    // Fits a frame of the given aspect ratio into the memory budget
    public static Layout createLayout(int memoryClass, float aspectRatio, int fps) {
        // Chooses the height so that width times height is close to the budget value at the given
        // aspect ratio. Memory class 64 with ratio 1.5 gives sqrt(5242880 / 1.5) ≈ 1869.6, so
        // width 2804 and height 1869.
        float height = (float) Math.sqrt(getMemoryBudget(memoryClass) / (aspectRatio * 1.0F));
        int width = (int) (aspectRatio * height);
        return new Layout(width, (int) (height * 1.0F), fps);
    }
}
