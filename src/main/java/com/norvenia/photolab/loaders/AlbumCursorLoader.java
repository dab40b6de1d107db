package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The albums of the device's photos, newest first, for the album picker. Columns: 0 cover image
 * path, 1 album name, 2 album (bucket) id, 3 cover image id in the media store, 4 number of
 * photos. The first row is the special "all photos" item, named "MAGIC_ALL_NAME".
 */
public class AlbumCursorLoader extends CursorLoader {
    private static final String[] COLUMNS = {"_data", "bucket_display_name", "bucket_id", "_id", "count"};
    private static final long SPECIAL_ID = -1;

    private final ForceLoadContentObserver observer;

    public AlbumCursorLoader(Context context) {
        super(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        observer = new ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor images = super.loadInBackground();
        MatrixCursor albums = new MatrixCursor(COLUMNS);
        if (images == null) {
            return albums;
        }
        try {
            Map<Long, Object[]> buckets = new LinkedHashMap<>();
            Object[] all = null;
            int count = 0;
            while (images.moveToNext()) {
                long id = images.getLong(0);
                String path = images.getString(1);
                long bucketId = images.getLong(2);
                if (all == null) {
                    all = new Object[]{path, "MAGIC_ALL_NAME", SPECIAL_ID, id, 0};
                }
                count++;
                Object[] bucket = buckets.get(bucketId);
                if (bucket == null) {
                    bucket = new Object[]{path, images.getString(3), bucketId, id, 0};
                    buckets.put(bucketId, bucket);
                }
                bucket[4] = (Integer) bucket[4] + 1;
            }
            if (all != null) {
                all[4] = count;
                albums.addRow(all);
            }
            for (Object[] bucket : buckets.values()) {
                albums.addRow(bucket);
            }
        } finally {
            images.close();
        }
        albums.setNotificationUri(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        albums.registerContentObserver(observer);
        return albums;
    }

    /**
     * The "all photos" row.
     */
    public static boolean isSpecialItem(Cursor cursor) {
        return cursor.getLong(2) == SPECIAL_ID;
    }

    /**
     * A row whose cover is a file path only, without an image in the media store.
     */
    public static boolean isFileItem(Cursor cursor) {
        return cursor.isNull(3) || cursor.getLong(3) <= 0;
    }
}
