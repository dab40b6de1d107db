/*
 * Holds one input image for a processing call: the source uris, an optional crop rect, rotation
 * and flip, plus a face index that the constructor leaves null.
 */
package com.norvenia.photo.opeapi;

import android.graphics.RectF;
import android.net.Uri;
import android.webkit.URLUtil;

import com.norvenia.photolab.utils.Utils;

public class ImageProcessModel {
    public final Uri uri;
    public final Uri imageUri;
    public final RectF cropRect;
    public Integer rotation;
    public int flip;
    public Integer faceIndex;

    public ImageProcessModel(Uri uri, Uri imageUri, RectF rectf, Integer rotation, int flip) {
        // A non-empty imageUri must be a valid URL; the error message cuts it to 100 characters
        // plus "...".
        if (!Utils.isEmptyUri(imageUri)
                && !URLUtil.isValidUrl(imageUri.toString())) {
            String imageUrl = imageUri.toString();
            if (imageUrl.length() > 100) {
                imageUrl = imageUrl.substring(0, 100) + "...";
            }
            throw new IllegalArgumentException("'" + imageUrl + "' is not a valid uri");
        }

        this.uri = uri;
        this.imageUri = imageUri;
        this.cropRect = rectf;
        this.rotation = rotation;
        this.flip = flip;
    }
}
