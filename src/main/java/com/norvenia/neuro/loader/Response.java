/*
 * Holds the outcome of one background load, either data or an exception, built through ofData or
 * ofError. Callers check hasError to decide which of the two to read.
 */
package com.norvenia.neuro.loader;

class Response<D> {

    static <D> Response<D> ofData(D data) {
        Response<D> response = new Response<>();
        response.data = data;
        return response;
    }

    static <D> Response<D> ofError(Exception exception) {
        Response<D> response = new Response<>();
        response.error = exception;
        return response;
    }

    private Exception error;
    private D data;

    public boolean hasError() {
        return error != null;
    }

    public Exception getError() {
        return error;
    }

    public D getData() {
        return data;
    }
}
