/*
 * An ActivityNotFoundException subtype with no extra state, so callers can catch it separately.
 */
package com.norvenia.photolab.exceptions;

import android.content.ActivityNotFoundException;

public class CameraAppNotFoundException extends ActivityNotFoundException {
}
