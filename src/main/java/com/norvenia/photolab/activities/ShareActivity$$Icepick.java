/*
 * Copies seven ShareActivity fields into an Android Bundle and back, using Icepick's Injector
 * helper. save writes the parent's state first and then these fields. restore reads these fields
 * first and then hands off to the parent. The key strings must match one for one between the two
 * methods.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ShareActivity$$Icepick<T extends ShareActivity> extends Injector.Object<T> {
  /**
   * No custom Bundler is registered in this class, so the map stays empty and the helper uses its
   * built-in typed put and get calls.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  /**
   * The helper joins this class-name prefix to each field key, so these entries are kept apart
   * from keys that other classes write into the same Bundle.
   */
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.ShareActivity$$Icepick.", BUNDLERS);

  public ShareActivity$$Icepick() {
  }

  @Override public void restore(T target, Bundle state) {
    // A null Bundle, as on a first launch, leaves every field at its current value and skips the
    // parent's restore too.
    if (state == null) return;
    target.mWatermarkRemoved = H.getBoolean(state, "mWatermarkRemoved");
    // The session id is stored as a double, so it keeps the same precision as the id values that
    // the events carry.
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mLocalWithStickersUri = H.getParcelable(state, "mLocalWithStickersUri");
    target.mLocalVideoWithStickersUri = H.getParcelable(state, "mLocalVideoWithStickersUri");
    target.mSecondSaveToDevice = H.getBoolean(state, "mSecondSaveToDevice");
    target.mEmotionClosed = H.getBoolean(state, "mEmotionClosed");
    target.mEmotion = H.getParcelable(state, "mEmotion");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelable(state, "mLocalWithStickersUri", target.mLocalWithStickersUri);
    H.putParcelable(state, "mLocalVideoWithStickersUri", target.mLocalVideoWithStickersUri);
    H.putBoolean(state, "mSecondSaveToDevice", target.mSecondSaveToDevice);
    H.putBoolean(state, "mEmotionClosed", target.mEmotionClosed);
    H.putParcelable(state, "mEmotion", target.mEmotion);
  }
}
