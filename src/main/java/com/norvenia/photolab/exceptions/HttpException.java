/*
 * IOException that carries an HTTP status code and an optional description. Both message getters
 * return the code, followed by the description when there is one.
 */
package com.norvenia.photolab.exceptions;

import com.norvenia.photolab.utils.Utils;

import java.io.IOException;

public class HttpException extends IOException {
    public final int code;
    public final String description;

    public HttpException(int code, String description) {
        super();
        this.code = code;
        this.description = description;
    }

    @Override
    public String getMessage() {
        // Delegates so that both getters give the same text.
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        final String message =  Integer.toString(code);
        // For code 404 and description "Not Found", this returns "404 Not Found". When
        // Utils.isEmptyText reports the description as empty, it returns just "404".
        return !Utils.isEmptyText(description) ? message + " " + description : message;
    }
}
