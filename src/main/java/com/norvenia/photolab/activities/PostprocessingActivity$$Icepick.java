/*
 * Saves and restores the four @State fields of PostprocessingActivity in a Bundle, so the result
 * info, collage bundle, session id and cached effect results survive recreation. save writes the
 * superclass state first and then each field under its own field name. restore reads the same keys
 * back and then hands off to the superclass injector. Both go through one helper, built with a
 * class-name string and the shared bundler map.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.models.ResultInfo;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PostprocessingActivity$$Icepick<T extends com.norvenia.photolab.activities.PostprocessingActivity>
        extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
    private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.PostprocessingActivity$$Icepick.", BUNDLERS);

    @Override public void restore(T target, Bundle state) {
        // A null state means a fresh start, so every field keeps its initializer value; for
        // example, mPostprocessingResults stays an empty map.
        if (state == null) {
            return;
        }
        target.mResultInfo = (ResultInfo) H.getParcelable(state, "mResultInfo");
        target.mCollageBundle = H.getBundle(state, "mCollageBundle");
        target.mSessionId = H.getDouble(state, "mSessionId");
        // Unchecked cast; it holds because save stores this same HashMap under this key.
        target.mPostprocessingResults = ((java.util.HashMap<java.lang.String, com.norvenia.photolab.events.ProcessingResultEvent>) H.getSerializable(state, "mPostprocessingResults"));
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        H.putParcelable(state, "mResultInfo", target.mResultInfo);
        H.putBundle(state, "mCollageBundle", target.mCollageBundle);
        H.putDouble(state, "mSessionId", target.mSessionId);
        H.putSerializable(state, "mPostprocessingResults", target.mPostprocessingResults);
    }
}
