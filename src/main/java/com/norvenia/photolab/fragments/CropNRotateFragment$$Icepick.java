/*
 * Copies the two @State fields of CropNRotateFragment, activeIndex and
 * mEmailNotificationsSendList, into a Bundle on save and back onto the fragment on restore, using
 * the helper H. Restore returns at once for a null Bundle. Both directions also pass through the
 * superclass injector.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CropNRotateFragment$$Icepick<T extends CropNRotateFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.CropNRotateFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.activeIndex = H.getInt(state, "activeIndex");
    target.mEmailNotificationsSendList = H.getParcelableArrayList(state, "mEmailNotificationsSendList");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "activeIndex", target.activeIndex);
    H.putParcelableArrayList(state, "mEmailNotificationsSendList", target.mEmailNotificationsSendList);
  }
}
