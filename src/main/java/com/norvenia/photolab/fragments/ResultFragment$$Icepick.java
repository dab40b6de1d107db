/*
 * Writes the fragment's two postprocessing flags into a saved-state Bundle and reads them back
 * under keys equal to the field names. The parent injector saves and restores the rest of the
 * state.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ResultFragment$$Icepick<T extends ResultFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.ResultFragment$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // With no saved state, neither flag nor the parent state is touched, so the fields keep
    // whatever values they already hold.
    if (state != null) {
      target.mHasPostprocessingGif = H.getBoolean(state, "mHasPostprocessingGif");
      target.mHasPostprocessingNeuro = H.getBoolean(state, "mHasPostprocessingNeuro");
      super.restore(target, state);
    }
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mHasPostprocessingGif", target.mHasPostprocessingGif);
    H.putBoolean(state, "mHasPostprocessingNeuro", target.mHasPostprocessingNeuro);
  }
}
