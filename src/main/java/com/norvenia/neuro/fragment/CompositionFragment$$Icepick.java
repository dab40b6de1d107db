/*
 * Saves and restores CompositionFragment's mPage in a Bundle as a Serializable, under a key
 * prefixed with this class's name, and chains to the parent injector for inherited state.
 */
package com.norvenia.neuro.fragment;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CompositionFragment$$Icepick<T extends CompositionFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.neuro.fragment.CompositionFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle leaves mPage at its field default, sPage.
    if (state == null) return;
    target.mPage = (FeedFragment.FeedType) H.getSerializable(state, "mPage");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mPage", target.mPage);
  }
}
