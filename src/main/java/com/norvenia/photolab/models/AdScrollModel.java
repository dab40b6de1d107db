/*
 * Builds an "ads_scroll" list item from a database row. The id comes from the id column, and the
 * network and placement come from the JSON in the extras column, parsed by AdModel.readAds.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Content;

/**
 * A horizontally scrolling row of ads of one placement.
 */
public class AdScrollModel extends TypedContent {
    public final String provider;
    public final String placementId;

    public AdScrollModel(Context context, Cursor c, ColumnIndex.Ads columnIndex) {
        super(c.getLong(columnIndex.idColumn), "ads_scroll");
        // A missing or unreadable extras column gives an empty Ads item, so provider and
        // placementId end up null instead of throwing.
        Content.Ads ads = AdModel.readAds(c, columnIndex);
        this.provider = ads.provider;
        this.placementId = ads.placementId;
    }
}
