/*
 * IllegalStateException subtype with no message, which callers can catch separately.
 */
package com.norvenia.neuro.exceptions;

public class IllegalServerAnswer extends IllegalStateException {
}
