package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Helper;

/**
 * An ad slot of a content list: the ad network ("facebook"), its placement, and for feeds the
 * position of the first ad and the number of items between ads. Read from the config item that
 * the database keeps in the extras column.
 */
public class AdModel extends TypedContent {
    public final String provider;
    public final String placementId;
    public final int interval;
    public final int firstPosition;

    public AdModel(long id, String provider, String placementId, int interval, int firstPosition) {
        super(id, "ads");
        this.provider = provider;
        this.placementId = placementId;
        this.interval = interval;
        this.firstPosition = firstPosition;
    }

    public AdModel(Content.Ads ads) {
        this(ads.id, ads.provider, ads.placementId, ads.interval, ads.firstPosition);
    }

    public AdModel(Context context, Cursor c, ColumnIndex.Ads columnIndex) {
        this(c.getLong(columnIndex.idColumn), readAds(c, columnIndex));
    }

    private AdModel(long id, Content.Ads ads) {
        this(id, ads.provider, ads.placementId, ads.interval, ads.firstPosition);
    }

    /**
     * The ad item of the extras column; an empty one when the column is missing or unreadable.
     */
    static Content.Ads readAds(Cursor c, ColumnIndex.Ads columnIndex) {
        Content.Ads ads = null;
        try {
            String extras = columnIndex.extrasColumn < 0 ? null : c.getString(columnIndex.extrasColumn);
            if (extras != null) {
                ads = Helper.getGson().fromJson(extras, Content.Ads.class);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ads != null ? ads : new Content.Ads();
    }
}
