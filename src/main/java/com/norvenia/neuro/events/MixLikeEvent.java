/*
 * Immutable event holding a mix id together with its like count and liked flag, all set once in
 * the constructor.
 */
package com.norvenia.neuro.events;

import com.norvenia.photolab.utils.Utils;

public class MixLikeEvent {
    public static final String TAG = Utils.getClassTag(MixLikeEvent.class);

    public final long mixId;
    public final int likes;
    public final boolean liked;

    public MixLikeEvent(long mixId, int likes, boolean liked) {
        this.mixId = mixId;
        this.likes = likes;
        this.liked = liked;
    }
}
