/*
 * Builds a link item from the JSON stored in a database row's extras column: the id goes to the
 * base class, and preview, title, url and app bundle become fields. The JSON is parsed twice, once
 * in parseContentId because the id must reach super before the constructor body runs, and once
 * more for the other fields.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.utils.Utils;

import org.json.JSONObject;

public class LinkModel extends TypedContent {
    public static final String TAG = Utils.getClassTag(LinkModel.class);

    public final String previewUrl;
    public final String title;
    public final String linkUrl;
    public final String appBundle;

    public LinkModel(Context context, Cursor c, ColumnIndex.Ads columnIndex) {
        super(parseContentId(c, columnIndex), "link");
        String previewUrl = "";
        String title = "";
        String linkUrl = null;
        String appBundle = null;
        // On a parse failure the defaults stay: empty preview and title, null url and bundle.
        // Fields read before a missing required key keep their values, and optString gives an
        // empty string, not null, for an absent url or bundle.
        try {
            String extra = c.getString(columnIndex.extrasColumn);
            JSONObject json = new JSONObject(extra);
            previewUrl = json.getString("preview");
            title = json.getString("title");
            linkUrl = json.optString("url");
            appBundle = json.optString("app_bundle");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        this.previewUrl = previewUrl;
        this.title = title;
        this.linkUrl = linkUrl;
        this.appBundle = appBundle;
    }


    private static long parseContentId(Cursor c, ColumnIndex.Ads columnIndex) {
        long id = 0;
        try {
            String extra = c.getString(columnIndex.extrasColumn);
            JSONObject json = new JSONObject(extra);
            // A missing id yields 0, which makes isValid return false.
            id = json.optLong("id");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return id;
    }
}
