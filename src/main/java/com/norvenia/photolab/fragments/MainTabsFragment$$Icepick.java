/*
 * Saves and restores the fragment's two tab-id fields in a Bundle under fixed keys, through
 * Icepick's helper. Save lets the parent write its entries first, then adds the two ints. Restore
 * reads the two ints first, then hands off to the parent.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MainTabsFragment$$Icepick<T extends MainTabsFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final String TARGET_TAB_ID_KEY = "mTargetTabId";
  private static final String LAST_TAB_ID_KEY = "mLastTabId";
  private static final Injector.Helper helper = new Injector.Helper("com.norvenia.photolab.fragments.MainTabsFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle keeps the current field values and also skips the parent's restore.
    if (null == state) return;
    target.mTargetTabId = helper.getInt(state, TARGET_TAB_ID_KEY);
    target.mLastTabId = helper.getInt(state, LAST_TAB_ID_KEY);
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putInt(state, TARGET_TAB_ID_KEY, target.mTargetTabId);
    helper.putInt(state, LAST_TAB_ID_KEY, target.mLastTabId);
  }
}
