/*
 * An unchecked exception with no extra state, so methods that throw it need not declare it.
 */
package com.norvenia.photolab.exceptions;

public class NoPhotoUploadedException extends RuntimeException {
}
