/*
 * Exception type whose code and description go unchanged to the OpeApiException constructor.
 */
package com.norvenia.photo.opeapi.exceptions;

public class InvalidRectangle extends OpeApiException {
    public InvalidRectangle(String code, String description) {
        super(code, description);
    }
}
