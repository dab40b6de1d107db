/*
 * Supplies a loader to RetrofitLoaderManager and receives its data or error.
 */
package com.norvenia.neuro.loader;

public interface Callback<D> {
    RetrofitLoader<D, ?> createLoader();
    void onSuccess(D data);
    void onError(Exception e);
}
