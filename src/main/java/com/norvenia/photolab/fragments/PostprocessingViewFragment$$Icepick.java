/*
 * Saves and restores the fragment's mResultInfo field as a Parcelable in a Bundle through the
 * shared helper H. save writes it after the superclass has saved. restore reads it before calling
 * the superclass, and does nothing at all when the Bundle is null.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.norvenia.photolab.models.ResultInfo;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PostprocessingViewFragment$$Icepick<T extends PostprocessingViewFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.PostprocessingViewFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mResultInfo = H.getParcelable(state, "mResultInfo");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mResultInfo", target.mResultInfo);
  }
}
