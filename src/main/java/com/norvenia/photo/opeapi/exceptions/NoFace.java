/*
 * Exception type whose code and description go unchanged to the OpeApiException constructor.
 */
package com.norvenia.photo.opeapi.exceptions;

public class NoFace extends OpeApiException {
    public NoFace(String code, String description) {
        super(code, description);
    }
}
