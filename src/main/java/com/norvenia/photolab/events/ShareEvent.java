/*
 * An immutable session event holding four references set once in the constructor: the uri to
 * share, an optional video uri, the share intent and the ResolveInfo of the chosen target.
 * Receivers read them through the getters, and nothing here checks any of them for null.
 */
package com.norvenia.photolab.events;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * The rendered file to share (and its video, when one was made) with the target the user chose.
 */
public class ShareEvent extends BaseEvent {
    private final Uri shareUri;
    private final Uri videoUri;
    private final Intent shareIntent;
    private final ResolveInfo resolveInfo;

    public ShareEvent(double sessionId, Uri shareUri, Uri videoUri, Intent shareIntent, ResolveInfo resolveInfo) {
        super(sessionId);
        this.shareUri = shareUri;
        this.videoUri = videoUri;
        this.shareIntent = shareIntent;
        this.resolveInfo = resolveInfo;
    }

    public Uri getShareUri() {
        return shareUri;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public Intent getShareIntent() {
        return shareIntent;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }
}
