/*
 * Saves and restores the fragment's mResultInfo field as a parcelable in a Bundle, using the
 * shared helper and keys prefixed with the injector's class name. restore does nothing for a null
 * state, reads the field and then calls the parent injector; save calls the parent first and then
 * writes the field.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.norvenia.photolab.models.ResultInfo;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PostprocessingListFragment$$Icepick<T extends com.norvenia.photolab.fragments.PostprocessingListFragment> extends Injector.Object<T> {

  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.PostprocessingListFragment$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mResultInfo = (ResultInfo) H.getParcelable(state, "mResultInfo");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mResultInfo", target.mResultInfo);
  }
}
