/*
 * Connects a Callback to a LoaderManager: the loader comes from the callback, and each finished
 * Response goes to either onError or onSuccess.
 */
package com.norvenia.neuro.loader;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public class RetrofitLoaderManager {
    public static <D> void loadWithCallback(LoaderManager loaderManager, int id, final Callback<D> callback) {
        // initLoader reuses an existing loader with this id, so the callback's createLoader runs
        // only when no such loader exists yet.
        loaderManager.initLoader(id, Bundle.EMPTY, new LoaderManager.LoaderCallbacks<Response<D>>() {
            @Override
            public Loader<Response<D>> onCreateLoader(int id, Bundle args) {
                return callback.createLoader();
            }

            @Override
            public void onLoadFinished(Loader<Response<D>> loader, Response<D> data) {
                // The error is handed to the callback first and only then printed.
                if (data.hasError()) {
                    callback.onError(data.getError());
                    data.getError().printStackTrace();
                } else {
                    callback.onSuccess(data.getData());
                }
            }

            @Override
            public void onLoaderReset(Loader<Response<D>> loader) {

            }
        });
    }
}
