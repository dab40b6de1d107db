/*
 * Exception type whose code and description go unchanged to the OpeApiException constructor.
 */
package com.norvenia.photo.opeapi.exceptions;

public class NoSuchTemplate extends OpeApiException {
    public NoSuchTemplate(String code, String description) {
        super(code, description);
    }
}
