/*
 * An IOException subtype with no extra state, so callers can catch it separately.
 */
package com.norvenia.photolab.exceptions;

import java.io.IOException;

public class InvalidImageException extends IOException {
}
