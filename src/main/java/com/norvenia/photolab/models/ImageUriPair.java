/*
 * Holds a local image uri together with an optional remote uri and preview uri, and passes all
 * three between components as a Parcelable. The local uri is fixed and must be non-empty when
 * built from code, while remote and preview are plain fields that callers may reassign.
 * getLocalIdentifier derives a content hash from the local uri and keeps it on the instance.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.norvenia.photolab.utils.Utils;

public class ImageUriPair implements Parcelable {
    public static final String LOG_TAG = Utils.getClassTag(ImageUriPair.class);
    public static final String logTag = LOG_TAG;
    public static final String ARRAY_TAG = LOG_TAG + "_array";
    public final Uri localUri;
    public Uri remoteUri;
    public Uri previewUri;

    public ImageUriPair(Uri local, Uri remote, Uri preview) {
        // Rejects an empty local uri before any field is assigned, so an instance built this way
        // always has the uri that getLocalIdentifier hashes.
        if (Utils.isEmptyUri(local)) {
            throw new IllegalArgumentException("Empty local uri!");
        }
        localUri = local;
        remoteUri = remote;
        previewUri = preview;
    }

    private String cachedName;
    /**
     * The identifier is the MD5 of the local content, computed once per instance. A null result is
     * not cached and gets recomputed. The cache is not parcelled.
     */
    public String getLocalIdentifier(Context context) {
        if (cachedName != null) {
            return cachedName;
        }
        String md5 = Utils.getUriMd5(context, localUri);
        cachedName = md5;
        return md5;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The uris are written in the fixed order local, remote, preview, and the parcel
        // constructor reads them back in that same order; writeParcelable also accepts a null
        // remote or preview uri.
        out.writeParcelable(localUri, flags);
        out.writeParcelable(remoteUri, flags);
        out.writeParcelable(previewUri, flags);
    }

    public ImageUriPair(Parcel in, ClassLoader classLoader) {
        localUri = in.readParcelable(classLoader);
        remoteUri = in.readParcelable(classLoader);
        previewUri = in.readParcelable(classLoader);
    }

    public static final Parcelable.Creator<ImageUriPair> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<ImageUriPair>() {
        @Override
        public ImageUriPair createFromParcel(Parcel in, ClassLoader loader) {
            return new ImageUriPair(in, loader);
        }

        @Override
        public ImageUriPair[] newArray(int size) {
            return new ImageUriPair[size];
        }
    });
}
