/*
 * Base for loaders that run a subclass's load with a fixed parameter in the background and wrap
 * the outcome, value or exception, in a Response. The last response is cached and delivered again
 * on each start. A content observer on the given URI forces a reload whenever that URI changes.
 */
package com.norvenia.neuro.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

public abstract class RetrofitLoader<D, R> extends AsyncTaskLoader<Response<D>> {

    private ForceLoadContentObserver forceLoadObserver;
    private final R param;
    private final Uri uri;
    private Response<D> lastResponse;

    public RetrofitLoader(Context context, R param, Uri uri) {
        super(context);
        this.uri = uri;
        this.param = param;
    }

    @Override
    public Response<D> loadInBackground() {
        try {
            lastResponse = Response.ofData(load(param));
        } catch (Exception e) {
            lastResponse = Response.ofError(e);
        }
        return lastResponse;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (forceLoadObserver == null) {
            forceLoadObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(uri, true, forceLoadObserver);
        }

        // Delivers the cached response again at once, and a reload may follow with a newer one.
        if (lastResponse != null) {
            deliverResult(lastResponse);
        }

        // forceLoad() runs when nothing is cached or when takeContentChanged() returns true.
        if (takeContentChanged() || lastResponse == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        if (forceLoadObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(forceLoadObserver);
        }

        super.onReset();
        // Cleared after super.onReset(), so the next onStartLoading() has nothing cached to hand out.
        lastResponse = null;
    }

    /**
     * Lets load build on the previous successful data. Returns null after an error or a reset.
     */
    protected D getResult() {
        if (lastResponse != null && !lastResponse.hasError()) {
            return lastResponse.getData();
        }
        return null;
    }

    public abstract D load(R param) throws Exception;
}
