/*
 * Copies HomeActivity's three saved-state fields into and out of a Bundle under fixed keys through
 * an Injector.Helper, so they survive activity recreation. save writes the parent's state first
 * and then these keys. restore returns at once on a null bundle, otherwise reads the same keys
 * back and then hands the bundle to the parent.
 */
package com.norvenia.emoselfie;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity$$Icepick<T extends HomeActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap();

  /**
   * The helper is given this class's name as a prefix string together with the bundler map, which
   * is left empty.
   */
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.emoselfie.HomeActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no earlier instance, so the fields keep their defaults.
    if (state == null) {
      return;
    }
    // Each key here must match the key written in save, or the field comes back with the helper's
    // default.
    target.mPendingSelectedUris = H.getParcelableArrayList(state, "mPendingSelectedUris");
    target.mPendingSelectedSource = H.getString(state, "mPendingSelectedSource");
    target.mHasCurrentPermissionsRequest = H.getBoolean(state, "mHasCurrentPermissionsRequest");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelableArrayList(state, "mPendingSelectedUris", target.mPendingSelectedUris);
    H.putString(state, "mPendingSelectedSource", target.mPendingSelectedSource);
    H.putBoolean(state, "mHasCurrentPermissionsRequest", target.mHasCurrentPermissionsRequest);
  }
}
