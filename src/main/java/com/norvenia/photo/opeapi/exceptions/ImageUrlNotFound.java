/*
 * Exception type whose code and description go unchanged to the OpeApiException constructor.
 */
package com.norvenia.photo.opeapi.exceptions;

public class ImageUrlNotFound extends OpeApiException {
    public ImageUrlNotFound(String code, String description) {
        super(code, description);
    }
}
