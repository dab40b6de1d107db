package com.norvenia.neuro.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs load(param) and caches the outcome as a Response, so exceptions travel to callbacks as data
 * instead of propagating.
 */
public abstract class RetrofitLoader<D, R> extends AsyncTaskLoader<Response<D>> {

    private ForceLoadContentObserver forceLoadObserver;
    private final R param;
    private final Uri uri;
    private Response<D> lastResponse;

    public RetrofitLoader(Context context, R param, Uri authority) {
        super(context);
        this.uri = authority;
        this.param = param;
    }

    @Override
    public Response<D> d() {
        try {
            // Any exception is kept in lastResponse, and getResult() then returns null.
            lastResponse = Response.ofData(load(param));
        } catch (Exception e) {
            lastResponse = Response.ofError(e);
        }
        return lastResponse;
    }

    @Override
    protected void n() {
        super.n();
        if (forceLoadObserver == null) {
            forceLoadObserver = new ForceLoadContentObserver();
            h().getContentResolver().registerContentObserver(uri, true, forceLoadObserver);
        }

        if (lastResponse != null) {
            b(lastResponse);
        }

        // p() runs when nothing is cached or when w() returns true.
        if (w() || lastResponse == null) {
            p();
        }
    }

    @Override
    protected void v() {
        if (forceLoadObserver != null) {
            h().getContentResolver().unregisterContentObserver(forceLoadObserver);
        }

        super.v();
        // Cleared after super.v(), so the next n() has nothing cached to hand out.
        lastResponse = null;
    }

    /**
     * Null when nothing has loaded yet or when the last load failed.
     */
    protected D getResult() {
        if (lastResponse != null && !lastResponse.hasError()) {
            return lastResponse.getData();
        }
        return null;
    }

    public abstract D load(R param);
}
