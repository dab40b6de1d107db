/*
 * IllegalStateException whose message is the error text ErrorHandler builds from a Retrofit
 * response.
 */
package com.norvenia.neuro.exceptions;

import com.norvenia.neuro.utils.ErrorHandler;

import retrofit2.Response;

public class ErrorServerResponse extends IllegalStateException {

    public ErrorServerResponse(Response<?> response) {
        super(ErrorHandler.getErrorText(response));
    }
}
