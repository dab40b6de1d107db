/*
 * Checked exception holding a code and a description; its message combines whichever of the two is
 * non-empty.
 */
package com.norvenia.photo.opeapi.exceptions;

import com.norvenia.photolab.utils.Utils;

public class OpeApiException extends Exception {

    public final String code;
    public final String description;

    public OpeApiException(String code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        // For example, code "E1" with description "bad" gives "E1 : bad"; if the description is
        // empty, the result is only the code.
        return Utils.isEmptyText(description) ? code :
                Utils.isEmptyText(code) ? description : code + " : " + description;
    }
}
